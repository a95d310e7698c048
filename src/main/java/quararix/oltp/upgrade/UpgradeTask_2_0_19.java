/*
 * Registers an AUDIT entry in t_funclist and grants it to the ADMINS role. One PreparedStatement
 * variable is reused for both inserts, and each statement is closed before the variable is
 * reassigned. Any SQL error is logged and turns into a false return.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_19 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_19.class);

	public UpgradeTask_2_0_19() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?,?,?,?)");
			prep.setString(1, "AUDIT");
			// Name, alias and description all take the same Audit property value.
			prep.setString(2, getProperty("Audit"));
			prep.setString(3, getProperty("Audit"));
			prep.setString(4, getProperty("Audit"));
			prep.executeUpdate();
			prep.close();

			// This ADMINS and AUDIT pair is deleted and inserted again by the 2.0.30 task.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "AUDIT");
			prep.executeUpdate();
			prep.close();

			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.20";
	}
}
