/*
 * Both getters read define XML settings, so either returns null when its attribute or child
 * element is absent.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;

/**
 * 填报数据任务：把数据填入数据源(datasrcid)的表(tableid)
 */
public class FillDataTaskBO extends TaskBO {
	public FillDataTaskBO(Task task) {
		super(task);
	}

	public String getDatasrcid() {
		return getSetting("datasrcid");
	}

	public String getTableid() {
		return getSetting("tableid");
	}
}
