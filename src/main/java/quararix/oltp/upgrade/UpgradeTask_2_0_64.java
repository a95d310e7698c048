/*
 * Grants the MANAGE function to the GROUPADMINS role in t_role_func, but only when a lookup finds
 * no such pair, so repeated runs add no duplicate row.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_64 extends UpgradeTask {
	private final static Logger log = Logger
			.getLogger(UpgradeTask_2_0_64.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn.prepareStatement("select c_funcid,c_roleid from t_role_func where c_funcid = ? and c_roleid = ? ");
			prep.setString(1, "MANAGE");
			prep.setString(2, "GROUPADMINS");
			ResultSet rs = prep.executeQuery();
			// No first row means the pair is absent. The insert uses a separate statement while
			// the lookup's result set is still open.
			if(!rs.next()){
				PreparedStatement prep2 = conn.prepareStatement("insert into t_role_func(c_funcid, c_roleid) values(?,?)");
				prep2.setString(1, "MANAGE");
				prep2.setString(2, "GROUPADMINS");
				prep2.executeUpdate();
				prep2.close();
			}
			rs.close();
			prep.close();
			return true;
		} catch (SQLException ex) {
			// The message names this task's package and the target version from getNewVersion.
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.65";
	}
}
