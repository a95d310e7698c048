/*
 * Adds a string column c_sessionid to t_operationlog and moves the version to 0.0.8. UpgradeHelper
 * builds the ALTER statement for the given database type.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_7 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);
	public String getNewVersion() {

		return "0.0.8";
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		String sql;
		try {
			Statement stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type,"t_operationlog", "c_sessionid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException ex) {
			// Any SQLException is logged with the package name and target version and returned as
			// false, so the caller sees that the step failed.
			log.error("Upgrade module0.0.7 '"+this.getClass().getPackage().getName()+"' to "+this.getNewVersion()+" fail.",ex);
			return false;
		}
	}
}
