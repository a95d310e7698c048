/*
 * Adds an integer column c_val_method to t_datasource, using SQL that UpgradeHelper builds for the
 * given DBType, and then sets it to 0 in every existing row, taking the schema from 2.2.15 to
 * 2.2.16.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 2.2.15 —— 2.2.16
 * 
 */
public class UpgradeTask_2_2_15 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_15.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_val_method", ValueType.INTEGER, true);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			// Clearing the reference after each close keeps the finally block from closing the
			// same statement a second time.
			prep = null;

			// This must run after the ALTER, because the update needs the new column; with no
			// WHERE clause, every row ends up as 0.
			sql = "update t_datasource set c_val_method = 0";
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			prep = null;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
			} catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.16";
	}
}
