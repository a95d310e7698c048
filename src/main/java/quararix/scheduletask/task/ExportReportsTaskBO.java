/*
 * getReportIds returns the reportIds setting as raw text, without splitting it into ids.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;

/**
 * 导出多个报表的任务：reportIds 为逗号分隔的报表ID
 */
public class ExportReportsTaskBO extends TaskBO {
	public ExportReportsTaskBO(Task task) {
		super(task);
	}

	public String getReportIds() {
		return getSetting("reportIds");
	}
}
