/*
 * Computes the next run time of a recurring job from a first run time and an IntervalType. The
 * constructor copies the first run's calendar fields in the default time zone. _getNextRunTime
 * sets the current day to the first run's time of day, aligns the day, week or month to the first
 * run, and moves one period ahead if the result is still earlier than the current time.
 */
package quararix.freequery.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 任务执行周期
 * 
 */
public class ScheduleInterval {

	private final Date firstRunTime;
	private final IntervalType intervalType;

	private final int month;
	private final int dayOfMonth;
	private final int dayOfWeek;
	private final int hourOfDay;
	private final int minute;
	private final int second;
	private final int msecond;

	public ScheduleInterval(Date date, IntervalType intervalType) {
		this.firstRunTime = date;
		this.intervalType = intervalType;

		Calendar calFirstRun = Calendar.getInstance();
		calFirstRun.setTime(this.firstRunTime);

		this.month = calFirstRun.get(Calendar.MONTH);
		this.dayOfMonth = calFirstRun.get(Calendar.DAY_OF_MONTH);
		this.dayOfWeek = calFirstRun.get(Calendar.DAY_OF_WEEK);
		this.hourOfDay = calFirstRun.get(Calendar.HOUR_OF_DAY);
		this.minute = calFirstRun.get(Calendar.MINUTE);
		this.second = calFirstRun.get(Calendar.SECOND);
		this.msecond = calFirstRun.get(Calendar.MILLISECOND);
	}

	public Date getNextRunTime() {
		return _getNextRunTime(new Date());
	}

	Date _getNextRunTime(Date currentTime) {
		// Until the first run has passed, the first run itself is returned; after that, ONESHOT or
		// a null type yields null.
		if (firstRunTime.after(currentTime)) {
			return firstRunTime;
		}

		Calendar nextRunTime = Calendar.getInstance();
		nextRunTime.setTime(currentTime);
		nextRunTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		nextRunTime.set(Calendar.MINUTE, minute);
		nextRunTime.set(Calendar.SECOND, second);
		nextRunTime.set(Calendar.MILLISECOND, msecond);

		if (IntervalType.DAILY == intervalType) {
			if (nextRunTime.getTime().before(currentTime)) {
				nextRunTime.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (IntervalType.WEEKLY == intervalType) {
			nextRunTime.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			if (nextRunTime.getTime().before(currentTime)) {
				// Adding one WEEK_OF_MONTH moves the date seven days ahead.
				nextRunTime.add(Calendar.WEEK_OF_MONTH, 1);
			}
		} else if (IntervalType.MONTHLY == intervalType) {
			nextRunTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			if (nextRunTime.getTime().before(currentTime)) {
				nextRunTime.add(Calendar.MONTH, 1);
			}
		} else if (IntervalType.QUARTERLY == intervalType) {
			nextRunTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Example: a first run in May (month 4) gives 4 % 3 = 1, which is February of the
			// current year; the loop then adds three months at a time (May, August, November and
			// so on) until the date is not before currentTime.
			nextRunTime.set(Calendar.MONTH, month % 3);
			while (nextRunTime.getTime().before(currentTime)) {
				nextRunTime.add(Calendar.MONTH, 3);
			}

		} else if (IntervalType.YEARLY == intervalType) {
			nextRunTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			nextRunTime.set(Calendar.MONTH, month);
			if (nextRunTime.getTime().before(currentTime)) {
				nextRunTime.add(Calendar.YEAR, 1);
			}
		} else
			return null;

		/* 如果开始日在目标月份中不存在（如31日），则退回到该月的最后一天 */
		if ((IntervalType.MONTHLY == intervalType || IntervalType.QUARTERLY == intervalType || IntervalType.YEARLY == intervalType)
				&& nextRunTime.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
			// Example: with dayOfMonth 31 and a target of April, setting day 31 rolls over to May
			// 1; stepping back one day reaches April 30, the last day of April.
			while (nextRunTime.get(Calendar.DAY_OF_MONTH) != nextRunTime.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				nextRunTime.add(Calendar.DAY_OF_MONTH, -1);
			}

		}
		return nextRunTime.getTime();
	}
}
