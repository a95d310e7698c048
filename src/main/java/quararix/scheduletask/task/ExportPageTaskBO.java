/*
 * getReportId reads the reportId setting, an attribute or child of the define root.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;

/**
 * 导出页面任务
 */
public class ExportPageTaskBO extends TaskBO {
	public ExportPageTaskBO(Task task) {
		super(task);
	}

	public String getReportId() {
		return getSetting("reportId");
	}
}
