package quararix.freequery.util;

/**
 * 任务执行周期
 */
public enum IntervalType {
	/**
	 * 单次
	 */
	ONESHOT,
	/**
	 * 每日
	 */
	DAILY,
	/**
	 * 每周
	 */
	WEEKLY,
	/**
	 * 每月
	 */
	MONTHLY,
	/**
	 * 每季度
	 */
	QUARTERLY,
	/**
	 * 每年
	 */
	YEARLY;
}
