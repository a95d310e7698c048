/*
 * Creates table t_userattr with columns c_userid, c_key, c_value and c_long, bringing the module
 * to version 0.0.23. UpgradeHelper builds the DDL for the given DBType, and the outcome is
 * reported as a boolean.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_22 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_22.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			// The arrays match up by position. The boolean array gives per-column flags (false for
			// c_userid and c_key, true for the other two), and the last array names c_userid and
			// c_key as the key columns.
			String sql = UpgradeHelper.getCreateSQL(type, "t_userattr"
					, new String[] {"c_userid", "c_key", "c_value", "c_long"}
					, new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING
						, ValueType.ASCII}
					, new boolean[] {false, false, true, true}
					, new String[] {"c_userid", "c_key"});
			log.debug(sql);
			// Any SQLException from creating, running or closing the statement goes to the catch,
			// which logs the target version and returns false.
			stat.executeUpdate(sql);
			stat.close();
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + this.getNewVersion() + " fail."
					, ex);
			return false;
		}
	}

	public String getNewVersion() {
		return "0.0.23";
	}

}
