/*
 * Serves report exports and the later downloads of their results. A request names a report held in
 * the session by clientId and an engine from the static type registry. The engine writes the
 * report into a temp file, or straight to the response for a local call. The file is stored in the
 * session under a generated key, and the client is redirected back here with actionType=download
 * to fetch it. Parameters are read the same way from a multipart body or the query string. An
 * ExportStatus put in the session lets another request cancel the report's query, and the finally
 * block undoes the per-request setup in every outcome.
 */
package quararix.freequery.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.format.sql.SqlText;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.IReportListener;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.CommonUtil;
import quararix.util.ExportType;
import quararix.util.ExportUtil;
import quararix.util.HttpUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class ExportServlet extends HttpServlet {

    private static final long serialVersionUID = 5614479335580970167L;

    private static final Logger log = Logger.getLogger(ExportServlet.class);

    /**
     * Registry from type name to export engine, filled with the built-in engines keyed by
     * ExportType.toString(). The request's type parameter is looked up here, so a name not present
     * yields EXPORT_TYPE_ERROR.
     */
    public static Map<String, Export> map;
    static {
        map = new HashMap<String, Export>();

        map.put(ExportType.CSV.toString(), new CSVExport());
        map.put(ExportType.PDF.toString(), new PDFExport());
        map.put(ExportType.EXCEL.toString(), new ExcelExport());
        map.put(ExportType.TXT.toString(), new TextExport());
        map.put(ExportType.MHT.toString(), new MHTExport());
        map.put(ExportType.WORD.toString(), new WordExport());
        map.put(ExportType.HTML.toString(), new HtmlExport());
        map.put(ExportType.JPEG.toString(), new JPEGExport());
        map.put(ExportType.PNG.toString(), new PNGExport());
    }

    /**
     * Registers an engine under any name, replacing one already stored under it. The map is
     * static, so the change applies to every servlet instance and every later request.
     */
    public static void addExport(String name, Export export) {
        map.put(name, export);
    }

    public void init(ServletConfig config) throws ServletException {

    }

    /**
     * Handles every HTTP method: parses the parameters, then either runs the requested engine or
     * serves a download. On failure it writes a script that calls parent.alert with a localized
     * message instead of the file.
     */
    @SuppressWarnings("unchecked")
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        // 设置接收到得请求对象的字符编码
        request.setCharacterEncoding("UTF-8");
        // 设置返回请求的字符编码
        response.setContentType("text/html; charset=UTF-8");
        // The raw output stream is taken before any branch, so the error handlers can still write
        // their script after the content type has been switched.
        ServletOutputStream oos = response.getOutputStream();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        Map<String, String> paramsMap = null;

        Locale locale = CommonUtil.getInstance().getUserLocale(request);

        // Multipart bodies are read fully into paramsMap, with field values decoded as UTF-8, and
        // each disk item is deleted right after its string is taken. On a parse failure the map
        // stays empty, so every lookup below returns null.
        if (isMultipart) {
            paramsMap = new HashMap<String, String>();
            DiskFileItemFactory dfif = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(dfif);

            try {
                upload.setHeaderEncoding("UTF-8");
                List<FileItem> fileItems = upload.parseRequest(request);

                for (FileItem fileItem : fileItems) {
                    paramsMap.put(fileItem.getFieldName(), fileItem.getString("UTF-8"));
                    fileItem.delete();
                }
            } catch (FileUploadException e) {
                // do nothing...
            }
        }

        SimpleReportBO report = null;
        // Each value comes from paramsMap or from the query string, depending on the body type;
        // the key loaclCall is matched exactly as written.
        String clientId = isMultipart ? paramsMap.get("clientId") : request.getParameter("clientId");
        String actionType = isMultipart ? paramsMap.get("actionType") : request.getParameter("actionType");
        String localCall = isMultipart ? paramsMap.get("loaclCall") : request.getParameter("loaclCall");
        String combClientId = isMultipart ? paramsMap.get("combClientId") : request.getParameter("combClientId");
        String combClientType = isMultipart ? paramsMap.get("combClientType") : request.getParameter("combClientType");

        // Paired with endRequest in the finally block.
        QuararixTaskHelper.startRequest(request);
        // the state module serves an HTTP request (the session's user and attributes); a local call's caller binds it
        boolean httpRequest = localCall == null || !localCall.endsWith("true");
        // Matched by doCommit and doEndRequest in the finally block, which run under the same
        // flag.
        if (httpRequest)
            getStateModule().doStartRequest(request);
        File tmpFile = null;
        try {
            // Download branch: streams a file stored by an earlier export. It runs before the
            // login check and still passes through the finally block, where report is null.
            if ("download".equals(actionType)) {
                ExportUtil.downloadFile(request, response, oos, request.getParameter("filename"));
                return;
            }
            // Every export needs a logged-in user from the state module; otherwise the first catch
            // reports CLIENT_USER_NOT_LOGIN.
            if (getStateModule().getCurrentUser() == null) {
                throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
            }

            // A fresh status replaces any earlier one under the fixed key, so a session tracks one
            // export at a time; the finally block removes it.
            ExportStatus status = new ExportStatus();
            getStateModule().setSessionAttribute("ExportStatus", status);

            String type = isMultipart ? paramsMap.get("type") : request.getParameter("type");

            Export exportEngin = null;
            try {
                // A missing or unregistered type gives a null engine, and so EXPORT_TYPE_ERROR
                // with the type as detail.
                exportEngin = map.get(type);
                if (exportEngin == null)
                    throw new QuararixException(FreeQueryErrorCode.EXPORT_TYPE_ERROR).setDetail(type);
            } catch (IllegalArgumentException ex) {
                throw new QuararixException(FreeQueryErrorCode.EXPORT_TYPE_ERROR).setDetail(type);
            }

            // The report object is looked up in the session under the clientId value; if it is
            // absent, the result is EXPORT_REPORT_NOT_FOUND.
            report = (SimpleReportBO) getStateModule().getSessionAttribute(clientId);
            if (report == null)
                throw new QuararixException(FreeQueryErrorCode.EXPORT_REPORT_NOT_FOUND);
            // cancelling the export (ClientReportService.interruptExport) cancels the report's running query
            final SimpleReportBO exported = report;
            // The anonymous cancel only logs a SQLException, so a failed cancel does not abort
            // whoever triggered it.
            status.setExportCancel(new IExportCancel() {
                public void cancel() {
                    try {
                        exported.cancelQuery();
                    } catch (SQLException e) {
                        log.warn(e.getMessage(), e);
                    }
                }
            });
            // The engine's type is set on the report for the length of the export; the finally
            // block resets it to null unless the report gets closed.
            if (exportEngin.getExportType() != null)
                report.setExportType(exportEngin.getExportType().name());
            // Listeners are told before the export starts, with the current user, the report id
            // and the view state. A listener lacking onBeforeExport is skipped without stopping
            // the others.
            List<IReportListener> listeners = FreeQueryModule.getInstance().getReportListeners();
            for(IReportListener listener : listeners){
                try{
                    IUser user = getStateModule().getCurrentUser();
                    listener.onBeforeExport(user, report.getId(), report.buildViewState());
                }catch(AbstractMethodError e){
                    // Old api not support this method.
                }
            }
            // Download name: the trimmed alias, or a localized default when the alias is null or
            // blank. The engine's extension is appended, e.g. alias ' Sales ' with extension csv
            // gives Sales.csv.
            String name = report.getAlias() != null ? report.getAlias().trim() : null;
            if (StringUtil.isNullOrEmpty(name))
                name = StringUtil.replaceLanguage("${Newing}${Report}", locale);

            // Replaces the text/html type set at the top with the engine's own.
            response.setContentType(exportEngin.getContentType());
            HttpUtil.setContentDisposition(request, response, name + "." + exportEngin.getExtension());

            // The temp file holds the export for the later download and is also removed when the
            // JVM exits.
            tmpFile = File.createTempFile("servletexport", "tmp");
            tmpFile.deleteOnExit();
            OutputStream fos = new FileOutputStream(tmpFile);

            // For a local call the engine writes straight to the response, so the temp file is
            // closed empty right away.
            if (localCall != null && localCall.endsWith("true")) {
                fos.close();
                fos = response.getOutputStream();
            }

            // The session key joins a hex form of the download name with a UUID, e.g.
            // FILE_DOWNLOAD_<hex>_<uuid>, so repeated exports of the same report get distinct
            // keys.
            String fileName = StringUtil.strToHexStr(name + "." + exportEngin.getExtension());
            String id = "FILE_DOWNLOAD_" + fileName + "_" + UUIDGenerator.generate();

            long startTime = System.currentTimeMillis();

            // In a multipart body clientId is not a request parameter, so it is offered to the
            // engine as a request attribute.
            if (isMultipart)
                request.setAttribute("clientId",
                        paramsMap.get("clientId"));

            // Ended in the finally block; the label carries the type and the report's id.
            QuararixTaskHelper.startTask("Export Report", type + ":" + report.getReport().getId());
            exportEngin.export(request, fos, report);

            //保存到文件
            String saveFile = request.getParameter("saveFile");
            // Copies the finished temp file to a folder the caller names; any failure there is
            // only logged.
            if (null != saveFile && saveFile.equals("true")) {
                saveToNewFile(request, tmpFile);
            }

            // The measured time covers the engine run and the optional copy.
            long runningTime = System.currentTimeMillis() - startTime;

            // The file and its content type are kept in the session under the generated key for
            // the download request to find.
            request.getSession().setAttribute(id, tmpFile);
            request.getSession().setAttribute(id + "_ContentType", exportEngin.getContentType());

            // Reached only once the engine has returned without an exception.
            writeSQLExecuteLog(report, runningTime, type, combClientId, combClientType);

            // Closing here flushes the temp file, or ends the response stream for a local call.
            fos.close();
            String jsessionid = "";
            // The redirect is sent only when the request carries cookies. The jsessionid cookie,
            // matched in any case, or else the session id is put in the URL path so the download
            // request lands in the same session.
            if(request.getCookies()!=null){
                for (Cookie cookie : request.getCookies()) {
                    if (cookie.getName().equalsIgnoreCase("jsessionid")) {
                        jsessionid = cookie.getValue();
                        break;
                    }
                }
                if (StringUtil.isNullOrEmpty(jsessionid))
                    jsessionid = request.getSession().getId();
                // With context /app the target is
                // /app/vision/ExportServlet;jsessionid=<id>?actionType=download&filename=<URL-encoded
                // key>, which enters the download branch above.
                String url = request.getContextPath() + "/vision/ExportServlet" + ";jsessionid=" + jsessionid
                        + "?actionType=download&filename=" + URLEncoder.encode(id, "UTF-8");
                response.sendRedirect(url);
                return;
            }
        } catch (QuararixException e) {
            // tmpFile is still null when the failure came before its creation; the resulting
            // exception is swallowed here.
            try {
                tmpFile.delete();
            } catch (Exception ne) {

            }
            log.error("Error in export", e);
            // Clears the attachment header and restores text/html, so the response is shown as a
            // page with the script rather than saved as a file.
            response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");
            String msg = e.getMsg();
            if (msg != null) {
                // Backslash-prefixes each apostrophe and newline so the message fits inside the
                // single-quoted script literal, e.g. it's becomes it\'s.
                msg = msg.replaceAll("('|\n)", "\\\\$0");
            }
            // parent.alert receives the localized failure text followed by the message, plus a
            // localized title; a null message is concatenated as the text null.
            oos.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Colon}", locale) + msg + "', '" + StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
        } catch (Exception e) {
            try {
                tmpFile.delete();
            } catch (Exception ne) {

            }
            log.error("Error in export", e);
            response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");

            String msg = e.getMessage();
            if (msg != null) {
                msg = msg.replaceAll("('|\n)", "\\\\$0");
                // A message containing the text of the null-parameter error code is replaced whole
                // by a localized message.
                String nullParamMsg = FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE.toString();
                if (msg.indexOf(nullParamMsg) > -1) {
                    msg = StringUtil.replaceLanguage("${Expressionparameterisemptycannotexport}${Exclamation}", locale);
                }
            }
            oos.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Colon}", locale) + msg + "', '" + StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
        } catch (NoClassDefFoundError e) {
            try {
                tmpFile.delete();
            } catch (Exception ne) {

            }
            // NoClassDefFoundError is an Error, so the Exception handler above does not catch it;
            // its alert adds a localized note about required classes.
            log.error("Error in export", e);
            response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");
            String msg = e.getMessage();
            if (msg != null) {
                msg = msg.replaceAll("('|\n)", "\\\\$0");
            }
            oos.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Comma}${Maynotfindtherequiredclasses}${Colon}", locale) + msg + "', '" + StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
        } finally {
            // Runs in every outcome, including the download branch and the early returns.
            QuararixTaskHelper.endTask();

            // Auto-close reports are closed and dropped from the session after one export; others
            // stay in the session and only lose the export type set above.
            if (report != null && report.isAutoCloseAfterExported()) {
                report.close();
                getStateModule().removeSessionAttribute(clientId);
            } else if (report != null)
                report.setExportType(null);
            QuararixTaskHelper.endRequest();
            //此处统一清空导出对象。
            getStateModule().removeSessionAttribute("ExportStatus");
            if (httpRequest) {
                // Commits the DAO work and unbinds the state module only for HTTP requests,
                // mirroring the start of the request above.
                FreeQueryModule.getInstance().getDaoModule().doCommit();
                getStateModule().doEndRequest(request);
            }
        }
    }

    /**
     * Adds an operation-log entry for a finished export. The details list the run time and the
     * client IP, plus the data-source alias and formatted SQL when the business view has a data
     * source, numbered from 0 in that order. The description is a braced, semicolon-separated list
     * of run time, report type, name, path and export type; e.g. 250 ms and type CSV give {<time
     * label>:250ms;<type label>:...;<name label>:...;<path label>:...;<export label>:CSV;}.
     */
    @SuppressWarnings("unchecked")
	public void writeSQLExecuteLog(SimpleReportBO report, long runningTime, String exportType, String combClientId,
                                   String combClientType) {

        BusinessViewBO viewBO = report.getBusinessView();
        String sql = viewBO.getSqlString();
        List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
        int order = 0;
        String time = runningTime + "ms";
        details.add(new OperationLogDetail(StringUtil.getLanguageValue("ExcuteTime") + ":", OperationLogDetailType.STRING, time,
                order++));
        String remoteAddr = getStateModule().getRemoteAddr();
        details.add(new OperationLogDetail("IP" + StringUtil.getLanguageValue("Address") + ":", OperationLogDetailType.STRING,
                remoteAddr, order++));
        if (viewBO.getDataSource() != null) {
            details.add(new OperationLogDetail(StringUtil.getLanguageValue("Datasource") + ":", OperationLogDetailType.STRING,
                    viewBO.getDataSource().getAlias(), order++));
            details.add(new OperationLogDetail("SQL" + StringUtil.getLanguageValue("Content") + ":", OperationLogDetailType.SQL,
                    new SqlText(sql).format(), order++));
        }

        StringBuffer description = new StringBuffer();
        description.append("{" + StringUtil.getLanguageValue("ExcuteTime") + ":" + time + ";");
        String name = "";
        String path = "";
        OperationType operationType = null;
        ICatalogElement reportElement = getCatalogTreeModule().getCatalogElementById(report.getId());
        // Combined query: the name and path come from the catalog element of combClientId, or from
        // a temp-report label when that id is empty.
        if (combClientType != null && combClientType.equals("combinedQuery")) {
            if (!combClientId.equals("")) {
                name = getCatalogTreeModule().getCatalogElementById(combClientId).getAlias() + "";
                path = StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(combClientId)
                        + ";";
            } else {
                name = StringUtil.getLanguageValue("Tempreport");
                path = StringUtil.getLanguageValue("Path") + ":" + StringUtil.getLanguageValue("Combinedquery") + StringUtil.getLanguageValue("Tempreport") + ";";
            }
            description.append(StringUtil.getLanguageValue("Reporttype") + ":" + StringUtil.getLanguageValue("Combinedquery") + ";");
            operationType = OperationType.EXPORT_COMBINED_QUERY;
        } else {
            // Simple report: a catalog entry for the report gives its alias and path; otherwise it
            // counts as a temp report placed under the dataset path of its business view.
            if (reportElement != null) {
                name = report.getAlias();
                path = StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(report.getId())
                        + ";";
            } else {
                name = StringUtil.getLanguageValue("Tempreport");
                path = StringUtil.getLanguageValue("Datasetpath") + ":" + getCatalogTreeModule().getCatalogElementFullPath(viewBO.getId())
                        + ";";
            }
            description.append(StringUtil.getLanguageValue("Reporttype") + ":" + StringUtil.getLanguageValue("Flexibleanalysis") + ";");
            operationType = OperationType.EXPORT_SIMPLE_REPORT;
        }
        description.append(StringUtil.getLanguageValue("Reportname") + ":" + name + ";");
        description.append(path);
        description.append(StringUtil.getLanguageValue("Exporttype") + ":" + exportType + ";");
        description.append("}");
        OperationLog.getInstance().addOperationLog(operationType, description.toString(), details);
    }

    //将文件保存到指定路径与文件名称的新文件下。
    private void saveToNewFile(HttpServletRequest request, File tempFile) {
        // Needs both the folderPath and fileName request parameters; if either is empty, nothing
        // is copied.
        String folderPath = request.getParameter("folderPath");
        String fileName = request.getParameter("fileName");
        if (StringUtil.isNullOrEmpty(folderPath) || StringUtil.isNullOrEmpty(fileName)) return;
        try {
            //判断文件夹是否存在,如果不存在则创建
            File dir = new File(folderPath);
            // Missing folders, parents included, are created before the file is opened.
            if (!dir.exists() && !dir.isDirectory()) {  //不存在文件夹
                dir.mkdirs();
            }
            //跨平台操作Path
            String osPath;
            osPath = folderPath + "/" + fileName;
            File newFile = new File(osPath);    //创建新文件
            FileOutputStream output = new FileOutputStream(newFile);
            try {
                FileInputStream input = new FileInputStream(tempFile);      //输入流
                // Copies the temp file in 5 KB chunks until read returns -1; errors during the
                // copy are logged and not rethrown.
                byte[] b = new byte[5 * 1024];
                int len;
                while ((len = input.read(b)) != -1)     //从tempFile读取到输出流
                    output.write(b, 0, len);
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Logger.getLogger(this.getClass()).error(e.getMessage(), e);
            }
        } catch (FileNotFoundException e) {
            Logger.getLogger(this.getClass()).error(e.getMessage(), e);
        }

    }

    /**
     * Both module getters go through the FreeQueryModule singleton on each call and are protected,
     * so a subclass can supply other modules.
     */
    protected ICatalogTreeModule getCatalogTreeModule() {
        return FreeQueryModule.getInstance().getCatalogTreeModule();
    }

    protected IStateModule getStateModule() {
        return FreeQueryModule.getInstance().getStateModule();
    }
}
