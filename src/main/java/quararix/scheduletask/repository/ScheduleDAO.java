package quararix.scheduletask.repository;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

public class ScheduleDAO extends AbstractDAO<Schedule, String> {

	ScheduleDAO() {
		// the DAO module itself: modules take these DAOs while the framework still creates them
		super(DAOModule.getInstance());
	}

	/**
	 * The schedules that run the task (whose comma separated task ids hold its id).
	 */
	public List<Schedule> getScheduleByTaskId(String taskId) {
		// Reads every schedule and filters in memory. Ids are trimmed, so "a, b" matches b. The
		// break adds a schedule once even when the id is listed twice.
		List<Schedule> rtn = new ArrayList<Schedule>();
		for (Schedule schedule : findAll()) {
			if (schedule.getTaskids() == null)
				continue;
			for (String id : schedule.getTaskids().split(",")) {
				if (id.trim().equals(taskId)) {
					rtn.add(schedule);
					break;
				}
			}
		}
		return rtn;
	}
}
