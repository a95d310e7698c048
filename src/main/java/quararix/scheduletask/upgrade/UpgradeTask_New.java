/*
 * The module's first schema step, reaching version 0.0.1. When t_task already exists it does
 * nothing and returns true; otherwise it creates t_task and t_schedule and then inserts the TASKS
 * and SCHEDULES folder rows into t_restree. Any SQLException is logged with the package name and
 * target version and gives false. The statement is closed in finally. t_schedule is created here
 * without c_timedefine, which UpgradeTask_0_0_1 adds.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The schedule-task module's first task: creates the task and schedule tables (t_task, t_schedule) and
 * the root folders of the tasks and the schedules (TASKS, SCHEDULES).
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	/** id and type, name (language key), order */
	private static final Object[][] FOLDERS = { { "TASKS", "Tasks", 500 }, { "SCHEDULES", "Schedules", 490 } };

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			if (UpgradeHelper.isTableExists(conn, "t_task"))
				return true;
			stat = conn.createStatement();
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_task",
					new String[] { "c_taskid", "c_taskname", "c_taskalias", "c_taskdesc", "c_tasktype", "c_definexml" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
					new boolean[] { false, true, true, true, true, true },
					new String[] { "c_taskid" }));
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_schedule",
					new String[] { "c_scheduleid", "c_schedulename", "c_schedulealias", "c_desc", "c_taskids", "c_status", "c_creatuserauth", "c_username", "c_userpwd" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, true, true, true, true, true, true, true, true },
					new String[] { "c_scheduleid" }));
			insertFolders(conn);
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	/**
	 * Writes one t_restree row per FOLDERS entry through a single prepared statement. The entry's
	 * id serves as both c_resid and c_restype, the text from getProperty fills name, alias and
	 * description, and both timestamps share one value. For example, SCHEDULES gets order 490 and
	 * the text looked up for "Schedules".
	 */
	private void insertFolders(Connection conn) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object[] folder : FOLDERS) {
				String name = getProperty((String) folder[1]);
				prep.setString(1, (String) folder[0]);
				prep.setString(2, name);
				prep.setString(3, name);
				prep.setString(4, (String) folder[0]);
				// The cast needs an Integer; the int literals in FOLDERS are autoboxed to Integer.
				prep.setInt(5, (Integer) folder[2]);
				prep.setString(6, PERM_INHERITED_FALSE);
				prep.setString(7, name);
				prep.setTimestamp(8, now);
				prep.setTimestamp(9, now);
				prep.executeUpdate();
			}
		} finally {
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
}
