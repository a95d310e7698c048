/*
 * Adds a nullable c_storedresult column of ASCII value type to t_report. The helper builds the
 * statement text for the given database type, and the text is logged at debug level before it runs
 * on a fresh Statement. A SQL error is logged and returns false.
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

public class UpgradeTask_2_0_18 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_18.class);
	public UpgradeTask_2_0_18() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();

			String sql = UpgradeHelper.getAddColumnSQL(type, "t_report", "c_storedresult", ValueType.ASCII, true);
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
		return "2.0.19";
	}
}
