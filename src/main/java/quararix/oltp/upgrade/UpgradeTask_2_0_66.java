/*
 * Creates the favourites table when the database lacks it, with DDL built by the shared
 * UpgradeHelper for the given database type. Success or failure goes back to the upgrade runner as
 * a boolean rather than as an exception.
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
 * Creates the favourites table t_myfavorite (a tree of each user's favourite nodes, each pointing at its
 * resource tree node through c_realid), which UpgradeTask_2_2_9 and UpgradeTask_2_2_17 extend; moves the
 * version to 2.0.67.
 */
public class UpgradeTask_2_0_66 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_66.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// Declared outside the try so the finally block can close it; on the early return it is
		// still null, and closeDBObject is then called with that null.
		Statement stat = null;
		try {
			// The existence check lets the task run again: a database that already has the table
			// passes with no DDL, even if its columns differ from these.
			if (UpgradeHelper.isTableExists(conn, "t_myfavorite"))
				return true;
			// The arrays are parallel, so index i of each describes column i. Only c_id is NOT
			// NULL, and it is also the single primary key column.
			String sql = UpgradeHelper.getCreateSQL(type, "t_myfavorite",
					new String[] { "c_id", "c_name", "c_alias", "c_desc", "c_type", "c_order", "c_userid", "c_realid", "c_pid", "c_created", "c_lastmodified" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME },
					new boolean[] { false, true, true, true, true, true, true, true, true, true, true },
					new String[] { "c_id" });
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			return true;
		} catch (SQLException e) {
			// A SQL failure is logged with the package name and target version, then turned into a
			// false result.
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.67";
	}
}
