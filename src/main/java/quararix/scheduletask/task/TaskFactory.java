package quararix.scheduletask.task;

import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;

/**
 * Builds the task object of the task's type.
 */
public class TaskFactory {
	private TaskFactory() {
	}

	/**
	 * The task of this id, or null when there is none.
	 */
	public static TaskBO load(String id) {
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(id);
		return task == null ? null : create(task);
	}

	public static TaskBO create(Task task) {
		// Switching on a null enum throws NullPointerException, so an untyped task, such as one
		// imported without taskType, gets the plain TaskBO here.
		if (task.getType() == null)
			return new TaskBO(task);
		switch (task.getType()) {
		case SELFDEFINE:
			return new SelfDefineTaskBO(task);
		case FILLDATA:
			return new FillDataTaskBO(task);
		case EXPORTREPORT:
			return new ExportReportTaskBO(task);
		case EXPORTREPORTS:
			return new ExportReportsTaskBO(task);
		case EXPORTPAGE:
			return new ExportPageTaskBO(task);
		case OFFLINEPAGE:
			return new OfflinePageTaskBO(task);
		// CUSTOM and any constant without a case get the plain TaskBO; a new TaskType needs its
		// own case to get typed getters.
		default:
			return new TaskBO(task);
		}
	}
}
