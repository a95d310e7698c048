/*
 * One shared instance marks schedules ACTIVE. active loads the schedule by id and, when it is
 * missing, throws CATALOG_ELEMENT_NOT_FOUND carrying that id. Otherwise it writes the status back
 * through the shared schedule DAO. Calling it on an already active schedule just writes ACTIVE
 * again.
 */
package quararix.scheduletask.runneragent;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;

/**
 * Turns schedules on: an active schedule is one the scheduler runs.
 */
public class ScheduleSDK {
	public static final String ACTIVE = "ACTIVE";

	private static ScheduleSDK instance = new ScheduleSDK();

	private ScheduleSDK() {
	}

	public static ScheduleSDK getInstance() {
		return instance;
	}

	public void active(String scheduleId) {
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
		if (schedule == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(scheduleId);
		schedule.setStatus(ACTIVE);
		ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
	}
}
