/*
 * An upgrade step that takes the module's schema to version 0.0.2. It adds c_timedefine to
 * t_schedule and creates t_schedulelog keyed by c_id, building both statements with UpgradeHelper
 * for the given database type. Both run on one Statement, which is closed in finally. An
 * SQLException is logged with the package name and the target version and turns into a false
 * result.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The time definition of a schedule (t_schedule.c_timedefine) and the runs of the schedules (t_schedulelog).
 */
public class UpgradeTask_0_0_1 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			stat.executeUpdate(UpgradeHelper.getAddColumnSQL(type, "t_schedule", "c_timedefine", ValueType.ASCII, true));
			// The seven names, value types and flags match up by position, so adding a column
			// means extending all three arrays. ScheduleLog maps these same seven columns.
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_schedulelog",
					new String[] { "c_id", "c_scheduleid", "c_schedulename", "c_time", "c_type", "c_runstatus", "c_detail" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
					new boolean[] { false, true, true, true, true, true, true },
					new String[] { "c_id" }));
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		// The version this step reaches; UpgradeTask_New reports 0.0.1.
		return "0.0.2";
	}
}
