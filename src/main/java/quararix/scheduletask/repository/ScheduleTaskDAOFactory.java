package quararix.scheduletask.repository;

/**
 * One shared instance of each DAO of the schedule-task module.
 */
public class ScheduleTaskDAOFactory {
	private static TaskDAO taskDAO;
	private static ScheduleDAO scheduleDAO;

	private ScheduleTaskDAOFactory() {
	}

	public static synchronized TaskDAO getTaskDAO() {
		if (taskDAO == null)
			taskDAO = new TaskDAO();
		return taskDAO;
	}

	public static synchronized ScheduleDAO getScheduleDAO() {
		if (scheduleDAO == null)
			scheduleDAO = new ScheduleDAO();
		return scheduleDAO;
	}
}
