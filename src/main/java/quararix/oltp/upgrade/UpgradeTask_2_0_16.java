/*
 * Adds a built-in SERVICE user and links it to the ADMINS role with two inserts on the given
 * connection. The alias and description both come from the SystemService property. Either SQL
 * failure is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_16 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_16.class);
	public UpgradeTask_2_0_16() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// The six placeholders follow the column list in order: id, name, alias, password,
			// description, enabled flag.
			PreparedStatement stmt = conn.prepareStatement("insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc, c_isenabled) values(?, ?, ?, ?, ?, ?)");
			stmt.setString(1, "SERVICE");
			stmt.setString(2, "service");
			stmt.setString(3, getProperty("SystemService"));
			stmt.setString(4, "0a");
			stmt.setString(5, getProperty("SystemService"));
			stmt.setString(6, "1");
			stmt.executeUpdate();
			stmt.close();
			// The role row reuses the user id SERVICE from the insert above, pairing it with
			// ADMINS.
			stmt = conn.prepareStatement("insert into t_user_role(c_roleid, c_userid) values(?, ?)");
			stmt.setString(1, "ADMINS");
			stmt.setString(2, "SERVICE");
			stmt.executeUpdate();
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.17";
	}
}
