/*
 * Wraps one combined query in a small state machine over a single view: open loads it, execute
 * runs it with a page size, getPage reads pages, and close ends it on the server. State moves from
 * initial to open to executed. open, execute, getPage, the parameter setters and doExport check
 * the state and throw IllegalStateException when called out of order. The getters, field and
 * condition setters and close do not check. Parameter changes go through the parameter panel when
 * one exists, otherwise straight to the report, and then refresh the condition panel if the query
 * has one.
 */
package quararix.sdk.service.combinedquery;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.simplereport.CustomFilterDataBean;
import quararix.sdk.service.simplereport.ReportData;
import quararix.util.StringUtil;

/**
 * One instance serves one report: open is allowed only from the initial state, so a closed
 * instance cannot be reopened.
 */
public class CombinedReport {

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

        /**
         * Debug text with state as its number (0 initial through 3 closed), then name, read-only
         * flag and report id, each on its own line.
         */
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("\nstate=" + state);
                sb.append("\ncurrentReportName=" + currentReportName);
                sb.append("\nreadOnly=" + readOnly);
                sb.append("\nreportId=" + reportId);
                return sb.toString();
        }

        private String reportId;
        private ClientCombinedReportView view;
        private ClientConnector connector;
        private CatalogService catalogService;
        private ClientCombinedReportService reportService;
        private boolean readOnly;
        private String currentReportName;
        /**
         * Page size last passed to execute; it is 100 until execute is first called.
         */
        private int rowsPerPage = 100;
        private static final int DEFAULT_ROWS_PER_PAGE = 100;

        private static final int STATE_INITIAL = 0;
        private static final int STATE_OPEN = 1;
        private static final int STATE_EXECUTED = 2;
        private static final int STATE_CLOSED = 3;
        /**
         * Starts at STATE_INITIAL because an int field defaults to 0.
         */
        private int state;


    /**
     * Both services are built on this same connector, so their remote calls go through it.
     */
    public CombinedReport(ClientConnector connector) {
        this.connector = connector;
        reportService = new ClientCombinedReportService(connector);
        catalogService = new CatalogService(connector);
    }

    /**
     * view is only set by open, so this and the other view-based getters need open to have run
     * first.
     */
    public List getParameters() {
        return view.getReportBean().getParams();
    }

    public List getFields() {
        return view.getReportBean().getFields();
    }

    public void open(String reportId) {
        if (STATE_INITIAL != state)
            throw new IllegalStateException();
        this.reportId = reportId;
        view = reportService.openQuery(reportId);
        // readOnly is true when the WRITE access check on the report id fails; the current report
        // name is then fetched through the report client id.
        readOnly = !catalogService.isCatalogElementAccessible(reportId, "WRITE");
        currentReportName = reportService.getFunctionValue(view.getReportClientId(), "CurrentReportName");
        state = STATE_OPEN;
    }

    /**
     * Allowed from the executed state too, so the query can be re-run with a new page size.
     */
    public int execute(int rowsPerPage) {
        if (STATE_OPEN != state && STATE_EXECUTED != state)
            throw new IllegalStateException();

        this.rowsPerPage = rowsPerPage;
        // The page size is sent before executeQuery runs, so it is in place for that execution.
        reportService.setRowsPerPage(view.getReportClientId(), rowsPerPage);
        int rows = reportService.executeQuery(view.getReportClientId());
        state = STATE_EXECUTED;
        return rows;
    }

    /**
     * Only valid after execute; the page index is passed to the server unchanged.
     */
    public ReportData getPage(int pageIndex) {
        if (STATE_EXECUTED != state)
            throw new IllegalStateException();
        return reportService.getRawReportData(view.getReportClientId(), pageIndex);
    }

    /**
     * Sets the closed state without checking the current one; called before open, it fails on the
     * null view.
     */
    public void close(){
        reportService.removeFromSession(view.getQueryClientId());
        state = STATE_CLOSED;
    }

    public void setParamValue(String paramId, String paramValue){
        if (STATE_OPEN != state && STATE_EXECUTED != state)
            throw new IllegalStateException();

        // This overload always sends an empty display value; the three-argument form below lets
        // the caller supply one.
        String paramDisplayValue = "";
        // A parameter panel id routes the value through ParameterPanelService; otherwise it goes
        // to the report directly.
        if (null != view.getParamPanelId()) {
            connector.remoteInvoke("ParameterPanelService", "setParamValue", new Object[]{view.getParamPanelId(), paramId, paramValue, paramDisplayValue});
        } else {
            reportService.setParamValue(view.getReportClientId(), paramId, paramValue, paramDisplayValue);
        }
        // When openQuery set up a condition panel, it is refreshed so it reflects the new value;
        // when existing conditions were found, the id is null and this step is skipped.
        if (null != view.getCondPanelClientId())
            reportService.updateConditionPanel(view.getQueryClientId(), view.getCondPanelClientId());
    }

    public void setParamValueByName(String paramName, String paramValue, String paramDisplayValue){
        if (STATE_OPEN != state && STATE_EXECUTED != state)
            throw new IllegalStateException();

        // Setting by name always goes to the report directly, never through the parameter panel.
        reportService.setParamValueByName(view.getReportClientId(), paramName, paramValue, paramDisplayValue);
        if (null != view.getCondPanelClientId())
            reportService.updateConditionPanel(view.getQueryClientId(), view.getCondPanelClientId());
    }

    public void setParamValue(String paramId,String paramValue,String displayValue){
        if (STATE_OPEN != state && STATE_EXECUTED != state)
            throw new IllegalStateException();

        if (null != view.getParamPanelId()) {
            connector.remoteInvoke("ParameterPanelService", "setParamValue", new Object[]{view.getParamPanelId(), paramId, paramValue, displayValue});
        } else {
            reportService.setParamValue(view.getReportClientId(), paramId, paramValue, displayValue);
        }
        if (null != view.getCondPanelClientId())
            reportService.updateConditionPanel(view.getQueryClientId(), view.getCondPanelClientId());
    }

    /**
     * These overloads fill the missing trailing arguments with null and all end in the
     * seven-argument form.
     */
    public void doExport(String type, String delimiter, String maxRow, OutputStream os){
        doExport(type, delimiter, maxRow, os, null, null);
    }

    public void doExport(String type, String delimiter, String maxRow, OutputStream os, String resourceBasePath){
        doExport(type, delimiter, maxRow, os, resourceBasePath, null);
    }


    public void doExport(String type, String delimiter, String maxRow, OutputStream os, String resourceBasePath, String valueType){
        doExport(type, delimiter, maxRow, os, resourceBasePath, valueType, null);
    }

    /**
     * Builds form data and streams the export servlet's response into os; with null postData, type
     * csv, delimiter a comma, maxRow 1000 and report client id r1 it sends
     * type=csv&clientId=r1&delimiter=%2C&maxRow=1000.
     */
    public void doExport(String type, String delimiter, String maxRow, OutputStream os, String resourceBasePath, String valueType, String postData){
        if (STATE_OPEN != state && STATE_EXECUTED != state)
            throw new IllegalStateException();
        // Caller-supplied postData is kept in front and joined to the built pairs with &.
        if(StringUtil.isNullOrEmpty(postData)){
            postData = "";
        }else{
            postData += "&";
        }
        postData += "type=" + type;
        postData += "&clientId=" + view.getReportClientId();
        // Only the delimiter is URL-encoded, using the platform default charset of the
        // one-argument encode; the other values are appended as given.
        postData += "&delimiter=" + URLEncoder.encode(delimiter);
        postData += "&maxRow=" + maxRow;
        // A null or empty resourceBasePath or valueType is left out entirely.
        if(!StringUtil.isNullOrEmpty(resourceBasePath))
            postData += "&resourceBasePath=" + resourceBasePath;
        if(!StringUtil.isNullOrEmpty(valueType))
            postData += "&valueType=" + valueType;
        connector.download("/vision/ExportServlet", postData, os);
    }

    /**
     * This and the following setters pass straight to the report by its client id and do not check
     * state, but they still need the view set by open.
     */
    public void setOrderByType(String fieldId,String orderType){
        reportService.setOrderByType(view.getReportClientId(), fieldId, orderType);
    }

    public void setFieldAggregate(String fieldId,String aggregate){
        reportService.setFieldAggregate(view.getReportClientId(), fieldId, aggregate);
    }

    public void setAutoCondition(String fieldId,String operator,String value){
        reportService.setAutoCondition(view.getReportClientId(), fieldId, operator, value);
    }

    public boolean setCustomCondition(CustomFilterDataBean filterData) {
        return reportService.setCustomCondition(view.getReportClientId(), filterData);
    }

    public List getParamStandbyValue(String paramId) {
        return reportService.getParamStandbyValue(view.getReportClientId(), paramId);
    }

    /**
     * Returns the config captured at open ({} if none was sent); setClientConfig below only sends
     * a new value to the server and does not change this copy.
     */
    public String getClientConfig() {
        return view.getReportBean().getClientConfig();
    }

    public void setClientConfig(String clientConfig) {
        this.reportService.setClientConfig(view.getReportClientId(), clientConfig);
    }

}
