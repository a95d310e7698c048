/*
 * Creates a seven-column audit table keyed on c_id. The helper builds the create statement for the
 * given database type from parallel arrays of names, value types and nullability flags. A SQL
 * failure is logged and returns false.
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

public class UpgradeTask_2_0_21 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_21.class);
	public UpgradeTask_2_0_21() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// The table name starts with c_ rather than t_. The 2.0.23 task drops the table by
			// this name and recreates it as t_audit. Only c_id is non-nullable.
			String sql = UpgradeHelper.getCreateSQL(type, "c_audit",
					new String[] {"c_id", "c_impuser", "c_resid", "c_impdate", "c_auditdate", "c_audituser", "c_status"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.STRING, ValueType.STRING},
					new boolean[] {false, true, true, true, true, true, true},
					new String[] {"c_id"});

			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.22";
	}
}
