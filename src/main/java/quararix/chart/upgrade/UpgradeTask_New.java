/*
 * Brings the chart module's repository schema to version 0.0.1 by creating its two tables only
 * when they are absent, with the database-specific SQL that UpgradeHelper builds for the given
 * DBType. Because each table is checked first, a second run finds both and changes nothing.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Creates the tables of the charts (t_chart) and of the chart themes (t_chartthemes) where they are
 * missing.
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			try {
				// The four arrays run in parallel, one entry per column; the flag is false only
				// for c_id, the key column.
				if (!UpgradeHelper.isTableExists(conn, "t_chart"))
					stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_chart", new String[] { "c_id", "c_resid", "c_charttype", "c_define" },
							new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
							new boolean[] { false, true, true, true }, new String[] { "c_id" }));
				if (!UpgradeHelper.isTableExists(conn, "t_chartthemes"))
					stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_chartthemes", new String[] { "c_id", "c_name", "c_alias", "c_desc", "c_content" },
							new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
							new boolean[] { false, true, true, true, true }, new String[] { "c_id" }));
			} finally {
				// Closed in finally so that a failed CREATE does not leave the statement open; its
				// SQLException still reaches the catch below.
				stat.close();
			}
			return true;
		} catch (SQLException e) {
			// A failure is logged with the package name and the target version and reported as
			// false, not thrown.
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "0.0.1";
	}
}
