/*
 * Opens reports on one connector: each openReport call builds a new Report, opens it and returns
 * it, and any exception from open reaches the caller.
 */
package quararix.sdk.simplereport;

import quararix.sdk.ClientConnector;

@Deprecated
public class ReportService
{
	private ClientConnector connector;

	public ReportService(ClientConnector connector)
	{
		this.connector = connector;
	}

	public quararix.sdk.service.simplereport.Report openReport(String reportId)
	{
		quararix.sdk.service.simplereport.Report report = new quararix.sdk.service.simplereport.Report(connector);
		report.open(reportId);
		return report;
	}

}
