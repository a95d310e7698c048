package quararix.scheduletask.repository;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;

public class TaskDAO extends AbstractDAO<Task, String> {

	TaskDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
}
