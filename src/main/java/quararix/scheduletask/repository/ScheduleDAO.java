package quararix.scheduletask.repository;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;

public class ScheduleDAO extends AbstractDAO<Schedule, String> {

	ScheduleDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}

	/**
	 * The schedules that run the task (whose comma separated task ids hold its id).
	 */
	public List<Schedule> getScheduleByTaskId(String taskId) {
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
