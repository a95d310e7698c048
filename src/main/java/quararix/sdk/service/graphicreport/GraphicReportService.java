/*
 * Creates a GraphicReport on the shared connector and opens it, returning the report whether or
 * not open succeeded.
 */
package quararix.sdk.service.graphicreport;

import quararix.sdk.ClientConnector;

public class GraphicReportService {

	private ClientConnector connector = null;

	public GraphicReportService(ClientConnector connector) {
		this.connector = connector;
	}
	
	/**
	 * 打开图形报表
	 * @param reportId 图形报表ID
	 * @return
	 */
	public GraphicReport openGraphicReport(String reportId) {
		GraphicReport report = new GraphicReport(connector);
		report.open(reportId);
		return report;
	}
}
