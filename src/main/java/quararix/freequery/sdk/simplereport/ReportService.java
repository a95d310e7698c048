/*
 * Creates a Report on the shared connector and opens it, so the returned Report is already in its
 * open state and ready for parameters or execute.
 */
package quararix.freequery.sdk.simplereport;

import quararix.sdk.ClientConnector;

public class ReportService {
    private ClientConnector connector;

    public ReportService(ClientConnector connector) {
        this.connector = connector;
    }

    /**
     * 打开参数报表
     */
    public Report openReport(String reportId) {
        Report report = new Report(connector);
        report.open(reportId);
        return report;
    }
}
