package quararix.scheduletask.schedule;

import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;

public class ScheduleFactory {
	private ScheduleFactory() {
	}

	/**
	 * The schedule of this id, or null when there is none.
	 */
	public static ScheduleBO load(String id) {
		// A plain ScheduleBO with no time definition; use queryScheduleById for a TimeScheduleBO
		// or an exception on a missing id.
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id);
		return schedule == null ? null : new ScheduleBO(schedule);
	}
}
