package quararix.scheduletask.schedule;

import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.repository.Schedule;
import quararix.util.StringUtil;

/**
 * 按时间运行的调度：调度的时间定义（JSON：周期类型 timeType、开始日期 startDate、cron 表达式 cron）给出何时运行
 */
public class TimeScheduleBO extends ScheduleBO {
	private final JSONObject timeDefine;

	public TimeScheduleBO(Schedule schedule) {
		super(schedule);
		// A null or empty definition reads as an empty object, so getCron returns null.
		timeDefine = StringUtil.isNullOrEmpty(schedule.getTimeDefine()) ? new JSONObject() : new JSONObject(
				schedule.getTimeDefine());
	}

	/**
	 * The quartz cron expression of the run times, or null.
	 */
	public String getCron() {
		// Null when the key is absent, such as for a schedule with no time definition.
		return timeDefine.has("cron") ? timeDefine.getString("cron") : null;
	}

	public String getStatus() {
		return getSchedule().getStatus();
	}
}
