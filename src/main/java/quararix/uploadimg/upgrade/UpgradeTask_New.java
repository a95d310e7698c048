/*
 * Creates t_uploadimage with c_id, c_name and c_type as strings, c_content as ASCII, and c_id as
 * the key. If the table already exists it returns true and changes nothing. An SQLException is
 * logged with the module's package and target version, and the task then reports false.
 */
package quararix.uploadimg.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Creates the table of the uploaded images (t_uploadimage) where it is missing.
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			if (UpgradeHelper.isTableExists(conn, "t_uploadimage"))
				return true;
			Statement stat = conn.createStatement();
			try {
				stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_uploadimage", new String[] { "c_id", "c_name", "c_type", "c_content" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
						new boolean[] { false, true, true, true }, new String[] { "c_id" }));
			} finally {
				// Closed in the finally block, so the statement is released even when the create
				// fails.
				stat.close();
			}
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		// The version this task brings the module to; it also appears in the failure log.
		return "0.0.1";
	}
}
