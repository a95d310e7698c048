/*
 * Period kinds of a timed schedule, from a single run up to yearly.
 */
package quararix.scheduletask.schedule;

/**
 * 定时调度的周期类型
 */
public enum TimeType {
	ONCE,
	MINUTE,
	HOUR,
	DAY,
	WEEK,
	MONTH,
	YEAR
}
