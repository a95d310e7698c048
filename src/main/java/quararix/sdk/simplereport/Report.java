/*
 * Drives one report query on the server through a small state machine. The constructor builds the
 * report and catalog services on the same connector. open must come first and only once, since it
 * requires STATE_INITIAL; it stores the view whose client id keys every later service call.
 * execute may run repeatedly from OPEN or EXECUTED, getPage needs EXECUTED, and close moves to
 * STATE_CLOSED, which no method leaves, so the state-checked calls throw IllegalStateException
 * after it. The sort, aggregate, condition, standby, clone and dump calls check no state but still
 * read view, so before open they throw NullPointerException.
 */
package quararix.sdk.simplereport;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;

@Deprecated
@SuppressWarnings("deprecation")
public class Report {
	private String reportId;
	/**
	 * Null until open; every call that reads it needs a prior open.
	 */
	private quararix.sdk.service.simplereport.ClientReportView view;
	private ClientConnector connector;
	private CatalogService catalogService;
	private quararix.sdk.service.simplereport._ClientReportService reportService;
	private boolean readOnly;
	private String currentReportName;
	/**
	 * Replaced by each execute argument.
	 */
	private int rowsPerPage = 100;
	private static final int DEFAULT_ROWS_PER_PAGE = 100;

	private static final int STATE_INITIAL = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_EXECUTED = 2;
	private static final int STATE_CLOSED = 3;
	/**
	 * Starts as STATE_INITIAL because an int field defaults to 0.
	 */
	private int state;
	
	public String getCurrentReportName() {
		return currentReportName;
	}
	
	boolean isReadOnly() {
		return readOnly;
	}
	
	public int getRowsPerPage() {
		return rowsPerPage;
	}
	
	int getState() {
		return state;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nstate=" + state);
		sb.append("\ncurrentReportName=" + currentReportName);
		sb.append("\nreadOnly=" + readOnly);
		sb.append("\nreportId=" + reportId);
		return sb.toString();
	}
	
	public Report(ClientConnector connector) {
		this.connector = connector;
		reportService = new quararix.sdk.service.simplereport._ClientReportService(connector);
		catalogService = new CatalogService(connector);
	}

	/**
	 * Reads the bean held by the view, so open must have run.
	 */
	public List getParameters() {
		return view.getReportBean().getParams();
	}

	public List getFields() {
		return view.getReportBean().getFields();
	}

	public void open(String reportId) {
		if (STATE_INITIAL != state) {
			throw new IllegalStateException();
		}

		this.reportId = reportId;
		view = reportService.openQuery(reportId);
		// An id with the "MEM." prefix is writable without a catalog lookup; any other id is
		// read-only unless the catalog grants WRITE on it.
		if (reportId.startsWith("MEM.")) {
			readOnly = false;
		} else {
			readOnly = !catalogService.isCatalogElementAccessible(reportId, "WRITE");
		}
		// Read from the server only after openQuery has set the view and its client id.
		currentReportName = reportService.getFunctionValue(view.getClientId(), "CurrentReportName");
		state = STATE_OPEN;
	}

	/**
	 * The page size is sent before executeQuery, so the new value applies to this run; the
	 * returned count comes unchanged from executeQuery.
	 */
	public int execute(int rowsPagePage) {
		if (STATE_OPEN != state && STATE_EXECUTED != state) {
			throw new IllegalStateException();
		}
		rowsPerPage = rowsPagePage;
		reportService.setRowsPerPage(view.getClientId(), rowsPerPage);
		int rows = reportService.executeQuery(view.getClientId());
		state = STATE_EXECUTED;
		return rows;
	}

	public quararix.sdk.service.simplereport.ReportData getPage(int pageIndex) {
		if (STATE_EXECUTED != state) {
			throw new IllegalStateException();
		}
		// pageIndex is passed through unchecked.
		return reportService.getRawReportData(view.getClientId(), pageIndex);
	}

	/**
	 * Performs no state check, so it works from any state once view is set.
	 */
	public void close() {
		reportService.removeFromSession(view.getClientId());
		state = STATE_CLOSED;
	}

	public void setParamValue(String paramId, String paramValue) {
		if (STATE_OPEN != state && STATE_EXECUTED != state) {
			throw new IllegalStateException();
		}
		// The display value always goes to the server as an empty string.
		String paramDisplayValue = "";
		reportService.setParamValue(view.getClientId(), paramId, paramValue, paramDisplayValue);
	}

	public void doExport(String type, String delimiter, String maxRow, OutputStream os) {
		if (STATE_OPEN != state && STATE_EXECUTED != state) {
			throw new IllegalStateException();
		}
		// Builds a form-style body in which only the delimiter is URL-encoded, using the
		// platform's default charset; for example "," becomes "%2C", while type and maxRow are
		// inserted as given.
		String postData = "type=" + type;
		postData += "&clientId=" + view.getClientId();
		postData += "&delimiter=" + URLEncoder.encode(delimiter);
		postData += "&maxRow=" + maxRow;
		connector.download("/vision/ExportServlet", postData, os);
	}

	public void setOrderByType(String fieldId, String orderType) {
		reportService.setOrderByType(view.getClientId(), fieldId, orderType);
	}

	public void setFieldAggregate(String fieldId, String aggregate) {
		reportService.setFieldAggregate(view.getClientId(), fieldId, aggregate);
	}

	public void setAutoCondition(String fieldId, String operator, String value) {
		reportService.setAutoCondition(view.getClientId(), fieldId, operator, value);
	}

	public List getParamStandbyValue(String paramId) {
		return reportService.getParamStandbyValue(view.getClientId(), paramId);
	}

	public String cloneQuery(String reportId, String parentNodeId, String name, String alias, String desc){
		return reportService.cloneQuery(view.getClientId(), parentNodeId, name, alias, desc);
	}

	public void dump(String reportId) {
		// Sends the view's client id together with the reportId argument.
		reportService.dump(view.getClientId(), reportId);
	}


}
