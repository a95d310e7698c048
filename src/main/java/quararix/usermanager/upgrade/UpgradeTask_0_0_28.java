/*
 * Removes function MANAGE_TOOLKIT_SETOPERATIONLOG, which the 0.0.26 task adds, from t_funclist,
 * and deletes every role grant for it from t_role_func. This brings the module to version 0.0.29.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 删除”设置操作日志“功能
 */
public class UpgradeTask_0_0_28 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;

		try {
			// The t_funclist row is deleted before its grants. If the second delete fails, the
			// task returns false after the first delete has already run.
			ps1 = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			ps1.setString(1, "MANAGE_TOOLKIT_SETOPERATIONLOG");
			ps1.executeUpdate();
			
			ps2 = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			ps2.setString(1, "MANAGE_TOOLKIT_SETOPERATIONLOG");
			ps2.executeUpdate();

			return true;

		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("Upgrade Fail.", e);
			return false;
		} finally {
			// Both statements are closed in finally on either path. Any close error is swallowed
			// so it cannot change the result.
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (Exception e) {
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getNewVersion() {
		return "0.0.29";
	}
}
