/*
 * Lifecycle states of a scheduled task, held in memory and stored with the record.
 */
package quararix.freequery.util;

public enum ScheduleTaskStatus {
	INITIAL, READY, SCHEDULED, RUNNING;
};
