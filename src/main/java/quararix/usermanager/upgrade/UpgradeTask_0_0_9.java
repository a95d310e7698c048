/*
 * Adds a string column c_pfuncid to t_funclist, using SQL that UpgradeHelper builds for the given
 * DBType. Any SQLException is logged and returned as false.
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

public class UpgradeTask_0_0_9 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_9.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try
		{
			Statement stmt = conn.createStatement();
			//add column c_pfuncid in t_funclist
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_funclist", "c_pfuncid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			
			stmt.close();
			return true;
		}
		catch (SQLException ex)
		{
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		// Target version after the column is added, reached from 0.0.9.
		return "0.0.10";
	}

}
