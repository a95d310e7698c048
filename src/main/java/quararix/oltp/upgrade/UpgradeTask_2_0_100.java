/*
 * Builds the create statement for a t_sessionconfig table through the helper, which takes parallel
 * arrays of column names, value types and nullability flags for the given database type. It then
 * runs the statement on a new Statement and logs any SQL failure before returning false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_100 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_100.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// Both nullability flags are false, and the last argument is null where other tasks
			// pass a list of key columns.
			String sql = UpgradeHelper.getCreateSQL(type, "t_sessionconfig", 
					new String[] {"c_server", "c_sampleinterval"}, 
					new ValueType[] {ValueType.STRING, ValueType.INTEGER}, 
					new boolean[] {false, false}, 
					null);
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			try {
				if (stat != null)
					stat.close();
			} catch (SQLException e0) {
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "2.1.101";
	}

}
