/*
 * Widens c_user and c_password in t_datasource to length 2048 and adds the c_auth_type column,
 * taking the schema to 2.2.21.1. The three statements run in order, each on its own
 * PreparedStatement. A failure at any step is logged and returns false, so the later steps do not
 * run.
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
 * 2.2.20 —— 2.2.21.1
 */
public class UpgradeTask_2_2_20 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_20.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		try {
			// UpgradeHelper receives the length 2048 and builds the ALTER for the given DBType.
			String sql1 = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_user", 2048);
			ps1 = conn.prepareStatement(sql1);
			ps1.executeUpdate();

			String sql2 = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_password", 2048);
			ps2 = conn.prepareStatement(sql2);
			ps2.executeUpdate();

			String sql3 = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_auth_type", ValueType.STRING, true);
			ps3 = conn.prepareStatement(sql3);
			ps3.executeUpdate();

		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Each statement is closed in its own try, so an error closing one does not leave the
			// others open; close errors are ignored and do not change the result.
			try {
				if (ps1 != null)
					ps1.close();
				ps1 = null;
			} catch (SQLException e) {
			}
			try {
				if (ps2 != null)
					ps2.close();
				ps2 = null;
			} catch (SQLException e) {
			}
			try {
				if (ps3 != null)
					ps3.close();
				ps3 = null;
			} catch (SQLException e) {
			}
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.21.1";
	}
}
