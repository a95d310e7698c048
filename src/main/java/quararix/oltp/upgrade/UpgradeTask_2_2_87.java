/*
 * Deletes every t_role_func grant for MANAGE_TOOLKIT_SQLROOTAUTHORITY, then that function's row in
 * t_funclist, undoing what the 2.2.85 task inserted. Grants are removed first so that no role row
 * is left naming a function that is gone. Deleting absent rows changes nothing and still returns
 * true; an SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级至2.2.88版本
 * 删除SQL根权限功能权限控制
 */
public class UpgradeTask_2_2_87 extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_87.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		
		try {
			prep =  conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prep.setString(1, "MANAGE_TOOLKIT_SQLROOTAUTHORITY");
			prep.execute();
			prep.close();
			prep = null;
			
			// Runs only after the grant deletion succeeded; on failure there the function row
			// stays in place.
			prep =  conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prep.setString(1, "MANAGE_TOOLKIT_SQLROOTAUTHORITY");
			prep.execute();
			prep.close();
			prep = null;
						
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		} finally {			
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.88";
	}

}
