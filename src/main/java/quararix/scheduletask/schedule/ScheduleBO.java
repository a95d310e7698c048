package quararix.scheduletask.schedule;

import java.util.ArrayList;
import java.util.List;

import quararix.scheduletask.ITask;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;
import quararix.util.StringUtil;

/**
 * A schedule with its tasks (the comma-separated task ids of the schedule).
 */
public class ScheduleBO {
	private final Schedule schedule;

	public ScheduleBO(Schedule schedule) {
		this.schedule = schedule;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public String getId() {
		return schedule.getId();
	}

	/**
	 * The tasks of the schedule that exist, in the order of its task ids.
	 */
	public List<ITask> getAlltask() {
		// Null or empty ids give an empty list. Ids are trimmed; ids without a task are skipped; a
		// repeated id gives its task twice, so "t1, t2,t1" yields t1, t2, t1.
		List<ITask> tasks = new ArrayList<ITask>();
		if (StringUtil.isNullOrEmpty(schedule.getTaskids()))
			return tasks;
		for (String id : schedule.getTaskids().split(",")) {
			TaskBO task = TaskFactory.load(id.trim());
			if (task != null)
				tasks.add(task);
		}
		return tasks;
	}
}
