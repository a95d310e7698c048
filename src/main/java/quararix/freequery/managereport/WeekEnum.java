package quararix.freequery.managereport;

import java.util.Calendar;

/**
 * 一周中的日子：系统设置 WEEK_INTERVAL_LAST_DAY（周间隔的最后一天）取这些名字
 */
public enum WeekEnum {
	/**
	 * Each value is Calendar's own constant, so getDayOfWeek compares directly with
	 * Calendar.get(Calendar.DAY_OF_WEEK).
	 */
	SUNDAY(Calendar.SUNDAY),
	MONDAY(Calendar.MONDAY),
	TUESDAY(Calendar.TUESDAY),
	WEDNESDAY(Calendar.WEDNESDAY),
	THURSDAY(Calendar.THURSDAY),
	FRIDAY(Calendar.FRIDAY),
	SATURDAY(Calendar.SATURDAY);

	private final int dayOfWeek;

	private WeekEnum(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * The day as Calendar.DAY_OF_WEEK counts it (Sunday 1 to Saturday 7).
	 */
	public int getDayOfWeek() {
		return dayOfWeek;
	}
}
