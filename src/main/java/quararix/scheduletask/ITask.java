/*
 * Exposes a scheduled task's id, name, alias and TaskType, through getters only.
 */
package quararix.scheduletask;

/**
 * 调度中的一个任务
 */
public interface ITask {
	String getId();

	String getName();

	String getAlias();

	TaskType getType();
}
