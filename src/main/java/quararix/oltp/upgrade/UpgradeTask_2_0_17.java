/*
 * Adds a nullable c_nextruntime datetime column to t_scheduletask. The helper builds the
 * add-column text for the given database type, and the text is logged at debug level before it
 * runs. A SQL error is logged and returns false.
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

public class UpgradeTask_2_0_17 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_17.class);
	public UpgradeTask_2_0_17() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();

			String sql = UpgradeHelper.getAddColumnSQL(type, "t_scheduletask", "c_nextruntime", ValueType.DATETIME, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.18";
	}
}
