/*
 * Adds a nullable string column c_state to t_dataset_extract_mark, so the table must already
 * exist, as the 2.2.82 task creates it. The single ADD COLUMN goes through a one-entry batch. An
 * SQLException is logged and returns false, and closeDBObject receives the statement on every
 * path.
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

/**
 * 升级至2.2.84版本
 * t_dataset_extract_mark表增加字段 c_state
 */
public class UpgradeTask_2_2_83 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_83.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();

			String tableName = "t_dataset_extract_mark";
			String tcstate = UpgradeHelper.getAddColumnSQL(type, tableName, "c_state", ValueType.STRING, true);
			stat.addBatch(tcstate);
			stat.executeBatch();

			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.84";
	}

}
