/*
 * Wraps one server-side report session opened through _ClientReportService and moves it through a
 * fixed lifecycle held in state. open fetches the parameter and field view, the write permission
 * and the current report name; execute sends the page size and returns the row count; getPage
 * reads raw cells; close removes the session. Every remote call after open is keyed by the client
 * id in view. Permission lookups go through CatalogService, and exports go through the
 * ClientConnector directly.
 */
package quararix.freequery.sdk.simplereport;

import java.io.OutputStream;
import java.util.List;

import quararix.freequery.sdk.catalog.CatalogService;
import quararix.sdk.ClientConnector;

public class Report {
    private String reportId;
    private ClientReportView view;
    private ClientConnector connector;
    private CatalogService catalogService;
    private _ClientReportService reportService;
    private boolean readOnly;
    private String currentReportName;
    private int rowsPerPage = DEFAULT_ROWS_PER_PAGE;
    private final static int DEFAULT_ROWS_PER_PAGE = 100;
    private final static int STATE_INITIAL = 0;
    private final static int STATE_OPEN = 1;
    private final static int STATE_EXECUTED = 2;
    private final static int STATE_CLOSED = 3;

    /**
     * state starts at STATE_INITIAL (0) as the int default; open moves it to STATE_OPEN, execute
     * to STATE_EXECUTED and close to STATE_CLOSED.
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

    @Override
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
        reportService = new _ClientReportService(connector);
        catalogService = new CatalogService(connector);
    }

    public List getParameters() {
        return view.getReportBean().getParams();
    }

    public List getFields() {
        return view.getReportBean().getFields();
    }

    /**
     * 打开参数报表
     */
    public void open(String reportId) {
        // Only a fresh Report may be opened; after close the state is STATE_CLOSED, so a closed
        // Report cannot be reopened and a new one is needed.
        if (STATE_INITIAL != this.state)
            throw new IllegalStateException();
        this.reportId = reportId;
        this.view = reportService.openQuery(reportId);
        // readOnly is true when the catalog denies WRITE access to this report id.
        this.readOnly = !catalogService.isCatalogElementAccessible(reportId,
                "WRITE");
        this.currentReportName = reportService.getFunctionValue(view
                .getClientId(), "CurrentReportName");
        this.state = STATE_OPEN;
    }

    /**
     * 执行参数报表
     */
    public int execute(int rowsPagePage) {
        // execute may be repeated from STATE_EXECUTED, for example after changing parameters; the
        // new page size is stored and sent before the row count is fetched.
        if (STATE_OPEN != this.state && STATE_EXECUTED != this.state)
            throw new IllegalStateException();
        this.rowsPerPage = rowsPagePage;
        reportService.setRowsPerPage(view.getClientId(), rowsPerPage);
        // The count returned here is the total row count reported by the server.
        int rows = reportService.executeQuery(view.getClientId());
        this.state = STATE_EXECUTED;
        return rows;
    }

    /**
     * 从指定页读取报表
     */
    public ReportData getPage(int pageIndex) {
        if (STATE_EXECUTED != this.state)
            throw new IllegalStateException();
        return reportService.getRawReportData(view.getClientId(), pageIndex);
    }

    /**
     * 关闭报表,释放资源
     */
    public void close() {
        // close has no state check but dereferences view, so open must have run; it sets
        // STATE_CLOSED from any state.
        reportService.removeFromSession(view.getClientId());
        this.state = STATE_CLOSED;
    }

    /**
     * 设置参数
     *
     * @param paramId           参数ID
     * @param paramValue        参数值
     * @param paramDisplayValue 参数显示值
     */
    public void setParamValue(String paramId, String paramValue,
                              String paramDisplayValue) {
        if (STATE_OPEN != this.state && STATE_EXECUTED != this.state)
            throw new IllegalStateException();
        reportService.setParamValue(view.getClientId(), paramId, paramValue,
                paramDisplayValue);
    }

    /**
     * 设置参数
     *
     * @param paramId    参数ID
     * @param paramValue 参数值
     */
    public void setParamValue(String paramId, String paramValue) {
        // The display value defaults to an empty string.
        setParamValue(paramId, paramValue, "");
    }

    /**
     * 导出报表
     */
    public void doExport(String type, String delimiter, String maxRow,
                         OutputStream os) {
        if (STATE_OPEN != this.state && STATE_EXECUTED != this.state)
            throw new IllegalStateException();
        // The request body is form-style, e.g. type=X&clientId=C&delimiter=,&maxRow=100, with each
        // value appended as given; the servlet's output is written into os.
        String postData = "type=" + type;
        postData += "&clientId=" + view.getClientId();
        postData += "&delimiter=" + delimiter;
        postData += "&maxRow=" + maxRow;
        connector.download("/ExportServlet", postData, os);
    }

    /**
     * 设置字段排序方式
     */
    public void setOrderByType(String fieldId, String orderType) {
        // This method and the field, condition, standby-value, clone, dump and update calls below
        // skip the state check but need open to have set view.
        reportService.setOrderByType(view.getClientId(), fieldId, orderType);
    }

    /**
     * 设置字段汇总方式
     */
    public void setFieldAggregate(String fieldId, String aggregate) {
        reportService.setFieldAggregate(view.getClientId(), fieldId, aggregate);
    }

    /**
     * 设置字段条件
     */
    public void setAutoCondition(String fieldId, String operator, String value) {
        reportService.setAutoCondition(view.getClientId(), fieldId, operator,
                value);
    }

    /**
     * 获取参数备选值
     */
    public List getParamStandbyValue(String paramId) {
        return reportService.getParamStandbyValue(view.getClientId(), paramId);
    }

    /**
     * 克隆当前报表
     */
    public String cloneQuery(String name, String parentNodeId, String alias,
                             String desc) {
        // Arguments are reordered here: the service takes parentNodeId before name, while this
        // method takes name first.
        return reportService.cloneQuery(view.getClientId(), parentNodeId, name,
                alias, desc);
    }

    public void dump(String reportId) {
        reportService.dump(view.getClientId(), reportId);
    }

    public void updateQuery() {
        // Overwrites the stored report reportId with this session's current definition, using an
        // empty description.
        reportService.overwriteQuery(view.getClientId(), reportId, "");
    }
}
