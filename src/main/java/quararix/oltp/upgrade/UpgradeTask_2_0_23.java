/*
 * Replaces the c_audit table made by the 2.0.21 task with t_audit, running the drop and then the
 * create on one Statement. If the drop throws, for example because c_audit is absent, the create
 * never runs and the task logs the error and returns false.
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

public class UpgradeTask_2_0_23 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_23.class);

	public UpgradeTask_2_0_23() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();

			String sql = "drop table c_audit";
			stmt.executeUpdate(sql);

			// The name, type and nullability arrays match those of the 2.0.21 task position by
			// position, so only the table name changes.
			sql = UpgradeHelper.getCreateSQL(type, "t_audit",
					new String[] {"c_id", "c_impuser", "c_resid", "c_impdate", "c_auditdate", "c_audituser", "c_status"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.STRING, ValueType.STRING},
					new boolean[] {false, true, true, true, true, true, true},
					new String[] {"c_id"});

			stmt.executeUpdate(sql);

			stmt.close();

			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.24";
	}
}
