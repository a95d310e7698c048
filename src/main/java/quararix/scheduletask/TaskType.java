/*
 * Kinds of schedule task; TaskFactory has no case for CUSTOM and builds a plain TaskBO.
 */
package quararix.scheduletask;

/**
 * 调度任务的类型
 */
public enum TaskType {
	CUSTOM,
	SELFDEFINE,
	FILLDATA,
	EXPORTREPORT,
	EXPORTREPORTS,
	EXPORTPAGE,
	OFFLINEPAGE
}
