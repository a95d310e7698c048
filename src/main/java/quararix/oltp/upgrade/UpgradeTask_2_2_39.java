/*
 * Renames the audit view and the audit report in t_restree, t_report and t_bizview, then strips
 * the bold resource-audit header from the report's stored content. The content is read through
 * StringClobType, edited in memory and written back the same way, so the read has to finish before
 * the update. Each statement is closed right after use. A failure anywhere is logged and returns
 * false, and the finally block closes a statement an exception left open.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级
 * 版本号2.2.40.
 */
public class UpgradeTask_2_2_39 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_2_2_39.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {	
		PreparedStatement prep = null;
		try{		
			//更新审核视图和审核报表的名称，并去掉审核报表内容中的表头
			
			prep = conn.prepareStatement("update t_restree set c_resalias='查询审核视图' where c_resid='SYSTEM资源审核查询'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_resalias='查询审核报表' where c_resid='I2c9410a72d7d2295012d7d2295df0000'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_report set c_reportalias='查询审核报表' where c_reportid='I2c9410a72d7d2295012d7d2295df0000'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_bizview set c_viewalias='查询审核视图', c_viewdesc='查询审核视图' where c_viewid='SYSTEM资源审核查询'");
			prep.executeUpdate();
			prep.close();
			
			// The HTML-escaped header as it appears inside the stored content; replacing it leaves
			// an empty header value.
			String replaceStr = "\"header\":\"&lt;STRONG&gt;&lt;FONT size=2&gt;资源审核&lt;/FONT&gt;&lt;/STRONG&gt;\"";
	    	prep = conn.prepareStatement("select c_content from t_report where c_reportid='I2c9410a72d7d2295012d7d2295df0000'");
			ResultSet rs = prep.executeQuery();
			// If the report row is missing, c_content stays empty, and the update below writes it
			// nowhere because its WHERE clause matches no row.
			String c_content = "";
			StringClobType contentClobType = new StringClobType();
			if(rs.next()){
				String[] names = new String[]{"c_content"};
				c_content = (String) contentClobType.nullSafeGet(rs, names, null);
				// Content that does not contain this exact header string is written back
				// unchanged.
				if (c_content.indexOf(replaceStr) >= 0) {
					c_content = c_content.replace(replaceStr, "\"header\":\"\"");
				} 
			}
			rs.close();
			rs = null;
			prep.close();
		
			//更新c_content字段
			prep = conn.prepareStatement("update t_report set c_content=? where c_reportid='I2c9410a72d7d2295012d7d2295df0000'");
			// The edited text is bound through the same clob type at parameter index 1.
			contentClobType.nullSafeSet(prep, c_content, 1);
			prep.executeUpdate();
			prep.close();
			prep = null;
		} catch (SQLException e) {
			logger.error("Error", e);
			return false;
		} finally {
			try {
				if(prep!=null){
					prep.close();
				}
			} catch (SQLException e) {
				// ignore
			}
		}
		return true;
	}
	public String getNewVersion() {
		return "2.2.40";
	}
}
