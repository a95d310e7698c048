/*
 * Serves GET and POST alike, wrapping each request in the state module's start and end calls and a
 * DAO rollback. It then checks login, the Excel-analysis function permission and the session
 * report stored under clientId, and fills request attributes for ExcelAnalysis.jsp: a sheet range,
 * a data URL back to GetReportData carrying the session id, and default row, column and data field
 * aliases. The report's subtotal setting is taken off for the request and put back in a finally
 * block. A failed check writes an alert script instead of forwarding.
 */
package quararix.freequery.report;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.querydata.GridData;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

/**
 * 对导出到Excel中的文件进行分析，并配置分析报表的参数
 */
public class ExcelAnalysisServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        analysis(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        analysis(req, resp);
    }

    /**
     * The finally block runs even when analyse throws or returns early after fail, so the rollback
     * and doEndRequest are never skipped.
     */
    private void analysis(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // the state module serves the request (the session's user and reports), as GetReportDataServlet does
        IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
        requestListener.doStartRequest(request);
        try {
            analyse(request, response);
        } finally {
            // the request's repository work not committed ends with it
            FreeQueryModule.getInstance().getDaoModule().doRollback();
            requestListener.doEndRequest(request);
        }
    }

    private void analyse(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        IStateModule stat = FreeQueryModule.getInstance().getStateModule();
        String clientId = request.getParameter("clientId");

        // Login is checked before permission, so a user who is not logged in gets the
        // not-logged-in code rather than the permission code.
        if (stat.getCurrentUser() == null) {
            fail(response, FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN.toString());
            return;
        }
		if (!FreeQueryModule.getInstance().getUserManagerModule()
				.isCurUserFuncTypeAccessible("BROWSE_FLEXIBLEREPORT_ANALYZEINEXCEL")) {
			fail(response, FreeQueryErrorCode.NO_FUNCTION_PERMISSION.toString());
			return;
		}

        SimpleReportBO report = (SimpleReportBO) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
        if (report == null) {// Servlet session丢失时没有任何report
            fail(response, FreeQueryErrorCode.EXPORT_REPORT_NOT_FOUND.toString());
            return;
        }

        // The setting is saved and nulled on the session report itself; the finally block restores
        // it even if opening the query or forwarding fails.
        SubtotalSetting sub = report.getSubtotalSetting();
        report.setSubtotalSetting(null);
        try {
            request.setAttribute("reportAlias", report.getAlias());
            // 打开此报表
            String reportId = report.getId();
            ClientReportService reportService = ClientReportService.getInstance();
            ClientReportView reportView = reportService.openQuery(reportId);
            String viewClientId = reportView.getClientId();

            // 取得查询结果
            int rc = reportService.getTotalRowsCount(viewClientId, 0);
            if (rc == 0) {
                request.setAttribute("ErrorMsg", StringUtil.getLanguageValue("Thereporthasnodatapleasesavefirst"));
            } else {
                GridData data = reportService.getReportObject(viewClientId).getGridData(0);
                // A first page shorter than a full page means all rows fit on it, so its row count
                // replaces the total; with 40 rows and 100 rows per page, rc becomes 40.
                if (data.getRowsCount() < reportView.getRowsPerPage()) {
                    rc = data.getRowsCount();
                }

                int cc = data.getColumnsCount();

                // One row is added to the count, so 40 rows and 5 columns give "R41C5"; a total of
                // Integer.MAX_VALUE falls back to the fixed row 65534.
                if (rc != Integer.MAX_VALUE) {
                    request.setAttribute("range", "R" + (rc + 1) + "C" + cc);
                } else {
                    request.setAttribute("range", "R65534C" + cc);
                }

                // The reopened view is only needed for these counts and is removed from the
                // session here.
                reportService.removeFromSession(viewClientId);

                // 拼出url
                String url = request.getHeader("proxyUrl");
                if (url == null) {
                    url = request.getScheme() + "://"
                            + request.getServerName() + ":"
                            + request.getServerPort() + request.getContextPath();
                }

                // The cookie name is matched ignoring case. With no such cookie, getSession()
                // supplies the id and creates a session if none exists.
                String jsessionid = "";
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equalsIgnoreCase("jsessionid")) {
                            jsessionid = cookie.getValue();
                            break;
                        }
                    }
                }
                if (StringUtil.isNullOrEmpty(jsessionid)) {
                    jsessionid = request.getSession().getId();
                }
                // The session id goes both in the path parameter and in the query; page size 1000
                // and page 0 are fixed.
                url += "/vision/GetReportData" + ";" + "jsessionid=" + jsessionid
                        + "?user="
                        + FreeQueryModule.getInstance().getStateModule().getCurrentUser().getName()
                        + "&n=1000"
                        + "&p=0"
                        + "&r=" + reportId
                        + "&jos=true"
                        + "&clientId=" + clientId
                        + "&jsessionid=" + jsessionid;
                request.setAttribute("url", url);

                // 取得field列表
                List<ReportField> fields;
                // Raw-SQL business views take their fields from the raw SQL output list instead of
                // the report's full field list.
                if (report.getBusinessView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW)
                    fields = report.getRawSqlOutputFields();
                else
                    fields = report.getAllFields();

                // Defaults are the first field as row, the second as column (null if absent), and
                // the third as data, else the first; fields A and B give row A, column B, data A.
                // An empty list sets none of these.
                if (fields.size() > 0) {
                    String rowField = fields.get(0).getAlias();
                    String colField = fields.size() > 1 ? fields.get(1).getAlias() : null;
                    String dataField = rowField;

                    dataField = fields.size() > 2 ? fields.get(2).getAlias() : fields.get(0).getAlias();
                    request.setAttribute("rowField", rowField);
                    request.setAttribute("colField", colField);
                    request.setAttribute("dataField", dataField);
                }
            }

            // The forward runs in both branches, so an empty report still reaches the page, with
            // ErrorMsg set.
            request.getRequestDispatcher("ExcelAnalysis.jsp").forward(request, response);
        } finally {
            report.setSubtotalSetting(sub);
        }
    }

   
    /**
     * The message is wrapped in a parent.alert call, prefixed and titled with the localized
     * failure text, and written as UTF-8 bytes.
     */
    private void fail(HttpServletResponse response, String msg) throws IOException {
        response.getOutputStream().write(("<script>parent.alert('"
                + StringUtil.getLanguageValue("ExcelAnalysisfail")
                + ":" + msg + "', '"
                + StringUtil.getLanguageValue("ExcelAnalysisfail")
                + "');</script>").getBytes("UTF-8"));
    }
}
