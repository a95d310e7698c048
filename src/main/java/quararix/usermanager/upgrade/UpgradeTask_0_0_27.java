/*
 * Moves function MANAGE_USERMANAGEMENT under parent MANAGE in t_funclist, the same update the
 * 0.0.25 task runs first, and brings the module to version 0.0.28. An update that matches no row
 * still counts as success.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 添加管理功能下用户管理子功能containerid设置
 */
public class UpgradeTask_0_0_27 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {
		
		PreparedStatement prep = null;

		try {
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			prep.setString(1, "MANAGE");
			prep.setString(2, "MANAGE_USERMANAGEMENT");
			prep.executeUpdate();
			prep.close();
			// Setting prep to null after a successful close leaves the finally block only a
			// statement that an exception left open.
			prep = null;
			
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("Upgrade Fail.", e);
			return false;
		} finally {
			try {
				if (prep != null) {
					prep.close();
					prep = null;
				}
			} catch (SQLException e) {}
		}
		
		return true;
	}

	public String getNewVersion() {
		return "0.0.28";
	}
}
