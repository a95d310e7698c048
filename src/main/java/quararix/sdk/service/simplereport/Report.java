/*
 * A client-side handle to one report session on the server. Opening stores the server's clientId
 * in view, and later operations pass that clientId to _ClientReportService. A state field orders
 * the checked calls: open needs the initial state, execute, setParamValue and doExport need open
 * or executed, getPage needs executed, and close moves to closed. readOnly comes from the
 * catalog's WRITE access check.
 */
package quararix.sdk.service.simplereport;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.util.StringUtil;

public class Report {
	private String reportId;

	private ClientReportView view;

	private ClientConnector connector;

	private CatalogService catalogService;

	private _ClientReportService reportService;

	private boolean readOnly;

	private String currentReportName;

	private int rowsPerPage = DEFAULT_ROWS_PER_PAGE;

	private static final int DEFAULT_ROWS_PER_PAGE = 100;

	private static final int STATE_INITIAL = 0;

	private static final int STATE_OPEN = 1;

	private static final int STATE_EXECUTED = 2;

	private static final int STATE_CLOSED = 3;

	/**
	 * Starts at 0, which equals STATE_INITIAL, so a new Report can call open at once.
	 */
	private int state;

	public String getCurrentReportName() {
		return this.currentReportName;
	}

	boolean isReadOnly() {
		return this.readOnly;
	}

	public int getRowsPerPage() {
		return this.rowsPerPage;
	}

	int getState() {
		return this.state;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nstate=" + this.state);
		sb.append("\ncurrentReportName=" + this.currentReportName);
		sb.append("\nreadOnly=" + this.readOnly);
		sb.append("\nreportId=" + this.reportId);
		return sb.toString();
	}

	public Report(ClientConnector connector) {
		this.connector = connector;
		this.reportService = new _ClientReportService(connector);
		this.catalogService = new CatalogService(connector);
	}

	/**
	 * Both getters read the view set by open or openWithoutInit, so one of those must run first.
	 */
	public List getParameters() {
		return view.getReportBean().getParams();
	}

	public List getFields() {
		return view.getReportBean().getFields();
	}

	/**
	 * Opens through openQueryWithoutInit but leaves state at STATE_INITIAL, so execute, getPage,
	 * setParamValue and doExport throw until open is called. Unlike open, it has no "MEM."
	 * exception for readOnly.
	 */
	public void openWithoutInit(String reportId) {
		this.reportId = reportId;
		view = reportService.openQueryWithoutInit(reportId);
		readOnly = !catalogService.isCatalogElementAccessible(reportId, "WRITE");
		this.currentReportName = this.reportService.getFunctionValue(this.view.getClientId(), // clientId
				"CurrentReportName"); // functionName
		state = STATE_INITIAL;
	}

	public void open(String reportId) {
		if (STATE_INITIAL != this.state) {
			throw new IllegalStateException();
		}
		this.reportId = reportId;
		this.view = this.reportService.openQuery(reportId);

		// Ids starting with "MEM." skip the catalog check and are writable, e.g. "MEM.q1" gives
		// readOnly false, while any other id is read-only unless WRITE access is granted.
		if(reportId.startsWith("MEM.")){
			readOnly = false;
		}else{
			readOnly = !catalogService.isCatalogElementAccessible(reportId, "WRITE");
		}
		this.currentReportName = this.reportService.getFunctionValue(this.view.getClientId(), // clientId
				"CurrentReportName"); // functionName
		state = STATE_OPEN;

	}

	/**
	 * Can be called again after a run to rerun with a new page size. The page size is sent before
	 * executeQuery runs, and the returned count comes from executeQuery.
	 */
	public int execute(int rowsPerPage) {
		if (STATE_OPEN != this.state && STATE_EXECUTED != this.state) {
			throw new IllegalStateException();
		}
		this.rowsPerPage = rowsPerPage;
		this.reportService.setRowsPerPage(this.view.getClientId(), // clientId
				rowsPerPage); // rowsPerPage
		int rows = this.reportService.executeQuery(this.view.getClientId()); // clientId
		state = STATE_EXECUTED;
		return rows;
	}

	/**
	 * pageIndex is passed unchanged, and pages have the size set by the last execute.
	 */
	public ReportData getPage(int pageIndex) {
		if (STATE_EXECUTED != this.state) {
			throw new IllegalStateException();
		}
		return this.reportService.getRawReportData(this.view.getClientId(), // clientId
				pageIndex); // pageIndex
	}
	

	/**
	 * Has no state check. Once state is closed, open, execute, getPage, setParamValue and doExport
	 * all throw.
	 */
	public void close() {
		this.reportService.removeFromSession(this.view.getClientId()); // clientId
		state = STATE_CLOSED;
	}

	public void setParamValue(String paramId, String paramValue) {
		if (STATE_OPEN != this.state && STATE_EXECUTED != this.state) {
			throw new IllegalStateException();
		}
		// This two-argument form sends an empty display value.
		String paramDisplayValue = "";
		this.reportService.setParamValue(this.view.getClientId(), paramId, paramValue, paramDisplayValue);
	}

	public void setParamValue(String paramId, String paramValue, String displayValue) {
		if (STATE_OPEN != this.state && STATE_EXECUTED != this.state) {
			throw new IllegalStateException();
		}
		this.reportService.setParamValue(this.view.getClientId(), paramId, paramValue, displayValue);
	}

	public void doExport(String type, String delimiter, String maxRow, OutputStream os){
		doExport(type, delimiter, maxRow, os,null,null);
	}
	
	public void doExport(String type, String delimiter, String maxRow, OutputStream os, String resourceBasePath){
		doExport(type, delimiter, maxRow, os,resourceBasePath,null);
	}
	
	public void doExport(String type, String delimiter, String maxRow, OutputStream os,String resourceBasePath, String valueType){
		doExport(type, delimiter, maxRow, os,resourceBasePath,valueType,null);
	}

	public void doExport(String type, String delimiter, String maxRow, OutputStream os,String resourceBasePath, String valueType, String postData) {
		if (STATE_OPEN != this.state && STATE_EXECUTED != this.state) {
			throw new IllegalStateException();
		}
		// Caller postData goes first, joined by "&", e.g. postData "a=1", type "csv", delimiter
		// "," and maxRow "500" give "a=1&type=csv&clientId=<id>&delimiter=%2C&maxRow=500".
		if (StringUtil.isNullOrEmpty(postData)) {
			postData = "";
		} else {
			postData += "&";
		}

		postData += "type=" + type;
		postData += "&clientId=" + this.view.getClientId();
		// Only the delimiter is URL-encoded, and the single-argument encode uses the platform
		// default charset.
		postData += "&delimiter=" + URLEncoder.encode(delimiter);
		postData += "&maxRow=" + maxRow;
		if(!StringUtil.isNullOrEmpty(resourceBasePath)){
			postData += "&resourceBasePath=" + resourceBasePath;
		}
		if(!StringUtil.isNullOrEmpty(valueType)){
			postData += "&valueType=" + valueType;
		}
		
		this.connector.download("/vision/ExportServlet", postData, os);
	}
	
	/**
	 * These methods have no state check and act on whatever view was last opened.
	 */
	public void setOrderByType(String fieldId, String orderType) {
		this.reportService.setOrderByType(this.view.getClientId(), fieldId, orderType);
	}
	
	public void setFieldAggregate(String fieldId, String aggregate){
		this.reportService.setFieldAggregate(this.view.getClientId(), fieldId, aggregate);
	}

	public void setAutoCondition(String fieldId, String operator, String value){
		this.reportService.setAutoCondition(this.view.getClientId(), fieldId, operator, value);
	}
	public boolean setCustomCondition(CustomFilterDataBean filterData){
		return this.reportService.setCustomCondition(this.view.getClientId(), filterData);
	}
	
	public List getParamStandbyValue(String paramId){
		return this.reportService.getParamStandbyValue(this.view.getClientId(), paramId);
	}
	
	public String cloneQuery(String reportId,String parentNodeId, String name,String alias,String desc){
		return this.reportService.cloneQuery(this.view.getClientId(),parentNodeId,name,alias,desc);
	}

	public void dump(String reportId){
		this.reportService.dump(this.view.getClientId(),reportId);
	}
	
	/**
	 * Overwrites the stored report under the id given when it was opened, with an empty string as
	 * the third argument.
	 */
	public void updateQuery(){
		this.reportService.overwriteQuery(this.view.getClientId(),this.reportId,"");
	}
	public String getClientConfig(){
		return this.view.getReportBean().getClientConfig();
	}
	public void setClientConfig(String clientConfig){
		this.reportService.setClientConfig(this.view.getClientId(),clientConfig);
	}
}
