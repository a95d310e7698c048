package quararix.scheduletask.repository;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ITask;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;

/**
 * 读取和保存调度与任务
 */
public class ScheduleTaskStorageService {
	/** the status of a schedule that is not run until it is made active */
	public static final String INACTIVE = "INACTIVE";

	private static final ScheduleTaskStorageService instance = new ScheduleTaskStorageService();

	private ScheduleTaskStorageService() {
	}

	public static ScheduleTaskStorageService getInstance() {
		return instance;
	}

	/**
	 * The schedule of this id with its time definition; CATALOG_ELEMENT_NOT_FOUND when there is none.
	 */
	public ScheduleBO queryScheduleById(String id) {
		// Always wrapped as a TimeScheduleBO, whatever the time definition holds.
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id);
		if (schedule == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		return new TimeScheduleBO(schedule);
	}

	/**
	 * The task of this id as the object of its type; CATALOG_ELEMENT_NOT_FOUND when there is none.
	 */
	public ITask queryTaskById(String id) {
		TaskBO task = TaskFactory.load(id);
		if (task == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		return task;
	}

	/**
	 * Stores a schedule that runs the tasks (comma separated ids) at the times that timeType, startDate
	 * and the cron expression give, logging in as userName; it is put in the catalog under parentId,
	 * inactive until ScheduleSDK makes it active. The other settings are not kept.
	 *
	 * @return the schedule's id
	 */
	public String creatTimeScheduleInternal(String id, String name, String alias, String desc, String taskIds,
			boolean enabled, String hour, String minute, String startDate, String interval, String endType,
			String timeType, String cron, boolean useCron, String userName, String userPwd, String creatUserAuth,
			String parentId, boolean notify, String notifyUsers, String notifyMessage) {
		Schedule schedule = new Schedule();
		schedule.setId(id);
		schedule.setName(name);
		schedule.setAlias(alias);
		schedule.setDesc(desc);
		schedule.setTaskids(taskIds);
		// Every new schedule starts INACTIVE, whatever enabled says; only ScheduleSDK.active
		// switches it.
		schedule.setStatus(INACTIVE);
		schedule.setUsername(userName);
		schedule.setUserpwd(userPwd);
		schedule.setCreatuserauth(creatUserAuth);
		// Only these three keys are written; TimeScheduleBO reads cron back by that key name.
		JSONObject timeDefine = new JSONObject();
		timeDefine.put("timeType", timeType);
		timeDefine.put("startDate", startDate);
		timeDefine.put("cron", cron);
		schedule.setTimeDefine(timeDefine.toString());
		ScheduleTaskDAOFactory.getScheduleDAO().save(schedule);
		// Before setCatalogTreeModule has run, the row is saved but gets no catalog node.
		if (ScheduleTaskModule.getInstance().getCatalogTreeModule() != null)
			ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, schedule, "SCHEDULE");
		// Always the id passed in, since the caller supplies it.
		return schedule.getId();
	}
}
