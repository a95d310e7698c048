/*
 * Builds a new Report on the shared connector for each call and opens it, either fully with open
 * or with openWithoutInit, before returning it.
 */
package quararix.sdk.service.simplereport;

import quararix.sdk.ClientConnector;

public class SimpleReportService {

	private ClientConnector connector;

	public SimpleReportService(ClientConnector clientConnector) {
		this.connector = clientConnector;
	}

	public Report openReport(String reportId) {
		Report report = new Report(this.connector);
		report.open(reportId);
		return report;
	}
	
	public Report openReportWithoutInit(String reportId){
		Report report = new Report(this.connector);
		report.openWithoutInit(reportId);
		return report;
	}

}
