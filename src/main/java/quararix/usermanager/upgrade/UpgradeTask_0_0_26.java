/*
 * Brings the module to version 0.0.27 by making sure function MANAGE_TOOLKIT_SETOPERATIONLOG
 * exists. It checks first, so a second run inserts nothing. Any SQLException is logged through a
 * logger looked up on the runtime class and the method returns false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 若t_funclist表中没有“设置操作日志”功能，则添加该功能并授予ADMINS和GROUPADMINS角色
 */
public class UpgradeTask_0_0_26 extends UpgradeTask {
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("select * from t_funclist where c_funcid = 'MANAGE_TOOLKIT_SETOPERATIONLOG'");
			// Only whether a first row exists matters. None of the row's columns are read.
			boolean found = rs.next();
			rs.close();
			stat.close();
			if (!found) {
				PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_isbuiltin) values(?, ?, ?, ?, ?, ?, ?)");
				prep.setString(1, "MANAGE_TOOLKIT_SETOPERATIONLOG");
				prep.setString(2, getProperty("Setoperationlog"));
				prep.setString(3, getProperty("Setoperationlog"));
				prep.setString(4, getProperty("Setoperationlog"));
				prep.setString(5, "DEFAULT_SYS");
				prep.setString(6, "MANAGE_TOOLKIT");
				// setString stores the four-character text "NULL" in c_isbuiltin, not an SQL null.
				prep.setString(7, "NULL");
				prep.executeUpdate();
				prep.close();
				// The column order here is funcid first, then roleid. One prepared statement is
				// rebound and executed twice, once for each role, instead of being batched.
				prep = conn.prepareStatement("insert into t_role_func(c_funcid, c_roleid) values(?, ?)");
				prep.setString(1, "MANAGE_TOOLKIT_SETOPERATIONLOG");
				prep.setString(2, "ADMINS");
				prep.executeUpdate();
				prep.setString(1, "MANAGE_TOOLKIT_SETOPERATIONLOG");
				prep.setString(2, "GROUPADMINS");
				prep.executeUpdate();
				prep.close();
			}
			return true;
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("Upgrade Fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "0.0.27";
	}

}
