package quararix.scheduletask.repository;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;

public class ScheduleDAO extends AbstractDAO<Schedule, String> {

	ScheduleDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
}
