/*
 * Sets c_orgid to ROOT on the t_group row whose c_groupid is DEPARTMENT, using one prepared
 * update; other rows are untouched. If no such row exists, the update changes nothing and the
 * method still returns true. An SQLException is logged and gives false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 将t_group表中c_groupid为DEPARTMENT的组织根节点的c_orgid改为ROOT<br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_34 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_34.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = "UPDATE t_group SET c_orgid = ? WHERE c_groupid = ?";
		try {
			prep = conn.prepareStatement(sql);
			prep.setString(1, "ROOT");//新的组织id
			prep.setString(2, "DEPARTMENT");//组织根节点的组id
			prep.execute();
			prep.close();
			// Nulling prep after the close keeps the finally block from closing it a second time.
			prep=null;
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}finally{
			try {
				if(prep!=null)
					prep.close();
			} catch (SQLException e) {
			}
		}
	}

	public String getNewVersion() {
		return "0.0.35";
	}
}
