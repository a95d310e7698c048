/*
 * Adds function MANAGE_SESSION_VIEW to t_funclist as a child of MANAGE_SESSION under DEFAULT_SYS,
 * then grants it to role ADMINS in t_role_func. The grant comes second because it refers to the
 * function id the first insert creates; an SQLException from either insert is logged and returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 添加监控功能,升级至2.2.9版本    
 * @sql 添加监控会话的功能菜单与权限配置,权限默认赋给管理员。
 * @version 2.2.9
 */
public class UpgradeTask_2_2_8 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_8.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep;
		
		//添加监控会话
		try {
			prep =  conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "MANAGE_SESSION_VIEW");
			// Name, alias and description all use the text for key "MonitorSession".
			prep.setString(2, getProperty("MonitorSession"));
			prep.setString(3, getProperty("MonitorSession"));
			prep.setString(4, getProperty("MonitorSession"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_SESSION");
			prep.executeUpdate();
			prep.close();
			
			// The first statement is closed above, so prep can be reused for the role grant.
			prep =  conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_SESSION_VIEW");
			prep.executeUpdate();
			prep.close();	
			
			return true;
		} catch (SQLException e) {
			log.error("Error",e);
			return false;
		}
		
	}

	@Override
	public String getNewVersion() {
		return "2.2.9";
	}

}
