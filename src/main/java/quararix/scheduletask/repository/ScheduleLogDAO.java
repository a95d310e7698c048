package quararix.scheduletask.repository;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

public class ScheduleLogDAO extends AbstractDAO<ScheduleLog, String> {

	ScheduleLogDAO() {
		// the DAO module itself, as the other DAOs of the module take it
		super(DAOModule.getInstance());
	}

	/**
	 * The last run of the schedule, or null when it never ran.
	 */
	public ScheduleLog getInfoById(String scheduleId) {
		// A limit of 1 on the newest-first query gives the latest run; an empty list means no run
		// was logged.
		List<ScheduleLog> logs = findByNamedQueryLimit("ScheduleLog.findByScheduleId", 1, scheduleId);
		return logs.isEmpty() ? null : logs.get(0);
	}
}
