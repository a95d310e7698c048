/*
 * getReportId reads the reportId setting from the define XML, or null when it is absent.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;

/**
 * 导出报表任务
 */
public class ExportReportTaskBO extends TaskBO {
	public ExportReportTaskBO(Task task) {
		super(task);
	}

	public String getReportId() {
		return getSetting("reportId");
	}
}
