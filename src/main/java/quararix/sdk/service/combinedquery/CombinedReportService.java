/*
 * Creates a CombinedReport on the stored connector and opens it, so the caller receives a report
 * already in the open state.
 */
package quararix.sdk.service.combinedquery;

import quararix.sdk.ClientConnector;

public class CombinedReportService {

    private ClientConnector connector;

    public CombinedReportService(ClientConnector clientConnector) {
        this.connector = clientConnector;
    }

    public CombinedReport openReport(String reportId){
        CombinedReport report = new CombinedReport(this.connector);
        report.open(reportId);
        return report;
    }
}
