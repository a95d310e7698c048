/*
 * Serves one page of a report's grid data as an HTML table, treating GET and POST alike. If the
 * session id did not come from the URL, it expires JSESSIONID cookies at three paths and, when a
 * jsessionid parameter is present, redirects to the same URL with that id as a path parameter.
 * Otherwise the work runs between the state module's doStartRequest and doEndRequest calls. It
 * logs in from the user/pwd parameters if no user is logged in, then opens the report or reuses
 * the clientId parameter and fetches a page from the session's SimpleReportBO. dumpData writes the
 * table, while fail writes any error as a one-cell table.
 */
package quararix.freequery.report;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.framework.IRequestListener;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

/**
 * Http接口，获取报表数据
 */
public class GetReportDataServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(GetReportDataServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        getReportData(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        getReportData(request, response);
    }

    private void getReportData(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        
        // The cookie step and redirect run only when the container did not take the session id
        // from the URL, so the redirected request skips them.
        if (!request.isRequestedSessionIdFromURL()) {
            // 删除cookie的sessionid值，其他代码会重新生成新的sessionid
            Cookie c = new Cookie("JSESSIONID", "");
            c.setMaxAge(0);
            response.addCookie(c);
            c = new Cookie("JSESSIONID", "");
            c.setMaxAge(0);
            c.setPath("/");
            response.addCookie(c);
            c = new Cookie("JSESSIONID", "");
            c.setMaxAge(0);
            c.setPath(request.getContextPath());
            response.addCookie(c);
            
            // 取得sessionid
            String jsessionid = null;
            String url = null;
            Enumeration e = request.getParameterNames();
            // Rebuilds the query string in the order getParameterNames yields, e.g. r=R1 and
            // jsessionid=ABC give "?r=R1&jsessionid=ABC".
            while(e.hasMoreElements()) {
                String name = e.nextElement().toString();
                String value = request.getParameter(name);
                if (url == null) {
                    url = "?" + name + "=" + value;
                } else {
                    url += "&" + name + "=" + value;
                }
                if (name.equals("jsessionid")) {
                    jsessionid = value;
                }
            }
            if (jsessionid != null) {
                // 找到对应的sessionid，则重定向至包含sessionid的URL
                url = request.getRequestURL().toString() + ";jsessionid=" + jsessionid + url;
                response.sendRedirect(url);
                return;
            }
        }

        IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
        requestListener.doStartRequest(request);
        boolean isLogged = false;
        try {
            request.setCharacterEncoding("UTF-8");

            String user = request.getParameter("user");
            String pwd = request.getParameter("pwd");
            String reportId = request.getParameter("r");
            String rowPerPage = request.getParameter("n");
            String pageStr = request.getParameter("p");
            String jumpOverSubtotal = request.getParameter("jos");
            String clientId = request.getParameter("clientId");

            // Defaults: page 0 and 20 rows per page when p or n is absent or empty; a non-numeric
            // value ends the request through fail.
            int page = 0;
            int maxRows = 20;

            if (StringUtil.isNullOrEmpty(reportId)) {
                fail(request, response, StringUtil.getLanguageValue("ReportIDisempty"));
                return;
            }

            if (!StringUtil.isNullOrEmpty(pageStr)) {
                try {
                    page = Integer.parseInt(pageStr);
                } catch (NumberFormatException ex) {
                    fail(request, response, StringUtil.getLanguageValue("Wrongpagenumber"));
                    return;
                }
            }

            if (!StringUtil.isNullOrEmpty(rowPerPage)) {
                try {
                    maxRows = Integer.parseInt(rowPerPage);
                } catch (NumberFormatException ex) {
                    fail(request, response, StringUtil.getLanguageValue("Wrongnumberofrowsperpage"));
                    return;
                }
            }

            if (!FreeQueryModule.getInstance().getUserManagerModule().isLogged()) {
                // 用户没有登录，尝试用参数中的用户名和密码来登录当前会话
                isLogged = true;
                if (!FreeQueryModule.getInstance().getUserManagerModule().login(user, pwd)) {
                    fail(request, response, StringUtil.getLanguageValue("LoginFail"));
                    return;
                }
            }

            ClientReportService reportService = ClientReportService.getInstance();
            // With no clientId, the report is opened afresh and its view supplies the id; a given
            // clientId reuses a report that is already open.
            if (StringUtil.isNullOrEmpty(clientId)) {
                ClientReportView view = reportService.openQuery(reportId);
                clientId = view.getClientId();
            }
            if (clientId == null) {
                fail(request, response, StringUtil.getLanguageValue("Openreportfailed"));
                return;
            }
            reportService.setRowsPerPage(clientId, maxRows);
            // The report object is read from session state under the client id and is shared with
            // later requests that use the same clientId.
            SimpleReportBO simpleReportBO = (SimpleReportBO) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
            // Only "true", in any letter case, turns on jos; any other value or a missing
            // parameter leaves subtotals in place.
            boolean jumpOver = jumpOverSubtotal != null && jumpOverSubtotal.equalsIgnoreCase("true");
            SubtotalSetting sub = null;
            // The subtotal setting is removed only for this call, and the finally block puts it
            // back even if getGridData throws, so the session's report keeps its setting.
            if (jumpOver) {
                sub = simpleReportBO.getSubtotalSetting();
                simpleReportBO.setSubtotalSetting(null);
            }
            GridData gridData;
            try {
                gridData = simpleReportBO.getGridData(page);
            } finally {
                if (jumpOver) {
                    simpleReportBO.setSubtotalSetting(sub);
                }
            }
            // 取得field列表
            List<ReportField> fields;
            // Raw-SQL business views take their header fields from getRawSqlOutputFields, and
            // other views from getAllFields.
            if (simpleReportBO.getBusinessView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW)
                fields = simpleReportBO.getRawSqlOutputFields();
            else
                fields = simpleReportBO.getAllFields();

            dumpData(request, response, fields, gridData);
            // The commit comes only after the data is written, so an early fail return or an
            // exception reaches only the rollback in the finally block.
            FreeQueryModule.getInstance().getDaoModule().doCommit();
        } catch (ServletException ex) {
            // A ServletException can only come from fail, so it is logged and no further error
            // page is attempted.
            log.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
            // For I/O and runtime errors the message is also sent to the client through fail; an
            // IOException from fail itself propagates once the finally block has run.
            try {
                fail(request, response, ex.getMessage());
            } catch (ServletException e) {}
        } catch (RuntimeException ex) {
            log.error(ex.getMessage(), ex);
            try {
                fail(request, response, ex.getMessage());
            } catch (ServletException e) {}
        } finally {
            // Runs on every path, including the early returns after fail.
            FreeQueryModule.getInstance().getDaoModule().doRollback();
            requestListener.doEndRequest(request);
            // the session logged in for this request ends after the request, whose end still uses it
            if (isLogged) {
                try {
                    request.getSession().invalidate();
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
        }
    }

    private void dumpData(HttpServletRequest request,
            HttpServletResponse response, 
            List<ReportField> fields,
            GridData gridData) throws IOException {
        
        // Writes a header row of field aliases, then one row per GridData row, all in UTF-8 to
        // match the declared content type.
        response.setContentType("text/html; charset=UTF-8");

        OutputStream out = response.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

        writer.write("<HTML>");
        writer.write("<HEAD>");
        writer.write("  <TITLE>FreeQuery Get Report Data</TITLE>");
        writer.write("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        writer.write("</HEAD>");
        writer.write("<BODY>");

        writer.write("<TABLE><TR>");
        for (ReportField field : fields) {
            writer.write("<TD>");
            // Aliases are passed through StringUtil.replaceHTML before they go into the table.
            writer.write(StringUtil.replaceHTML(field.getAlias()));
            writer.write("</TD>");
        }
        writer.write("</TR>");

        for (List<CellData> row : gridData.getData()) {
            writer.write("<TR>");
            for (CellData data : row) {
                writer.write("<TD>");
                // Cell text depends on the cell type: date and time types use the display value,
                // numbers use String.valueOf, and strings go through replaceHTML. A type not
                // listed here leaves the cell empty.
                switch (data.getType()) {
                    case DATE:
                    case DATETIME:
                    case TIME:
                        writer.write(StringUtil.nullToEmpty(
                                StringUtil.replaceHTML(data.getDisplayValue())));
                        break;
                    case DOUBLE:
                        writer.write(StringUtil.nullToEmpty(
                                String.valueOf(data.getDoubleValue())));
                        break;
                    case INTEGER:
                        writer.write(StringUtil.nullToEmpty(
                                String.valueOf(data.getIntValue())));
                        break;
                    case STRING:
                        writer.write(StringUtil.nullToEmpty(
                                StringUtil.replaceHTML(data.getStringValue())));
                        break;
                }
                writer.write("</TD>");
            }
            writer.write("</TR>");
        }
        writer.write("</TABLE>");

        // The writer is flushed but not closed, which leaves the response stream to the container.
        writer.flush();
    }

    private void fail(HttpServletRequest request, HttpServletResponse response, String msg) throws ServletException, IOException {
        log.error(msg);

        response.setContentType("text/html; charset=UTF-8");

        OutputStream out = response.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write("<HTML>");
        writer.write("<HEAD>");
        writer.write("  <TITLE>FreeQuery Get Report Data</TITLE>");
        writer.write("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        writer.write("</HEAD>");
        writer.write("<BODY>");
        writer.write("<TABLE><TR><TD>");
        // A null msg leaves the single cell empty.
        if (msg != null) {
            writer.write(msg);
        }
        writer.write("</TD></TR>");
        writer.write("</TABLE>");
        writer.flush();
    }

}
