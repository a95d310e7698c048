/*
 * Serves diagnostic exports over HTTP, chosen by the "type" request parameter, after checking that
 * the current user may use the export-log function. Most types set a zip attachment header and let
 * ManagementService stream the data straight into the response, while "sessiondump" writes XML.
 * "userlogs" works in two requests: it zips user log files into a temp file, stores that File in
 * the session under a generated id and redirects to "type=download", which streams the file back
 * and honours a Range header. Every Throwable becomes an HTML page whose onload script hands a
 * JSON error to the parent window or to a named callback, and the state module's doStartRequest
 * and doEndRequest bracket each request.
 */
package quararix.logs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.management.ManagementService;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class ExportLogServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ExportLogServlet.class);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File tmpFile = null;
        FileOutputStream fos = null;
        // Stays true so the finally block removes the temp file on any failure; the userlogs
        // branch clears it only after the File is stored in the session for the later download
        // request.
        boolean deleteFile = true;
        // Taken before the try so the export branches and the error page below all write to the
        // same stream.
        ServletOutputStream oos = response.getOutputStream();
        // the request's user and session for the permission check and the exports
        IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
        // Runs before the try; the matching doEndRequest sits in the finally block, so every
        // branch, including failures, ends the request.
        requestListener.doStartRequest(request);
        try {
            // Set before any getParameter call, since the body encoding must be fixed before
            // parameters are first parsed.
            request.setCharacterEncoding("UTF-8");
            String type = request.getParameter("type");
            boolean isFromSDK = "true".equals(request.getParameter("isFromSDK"));
            //添加权限判断
            String funcId = "MANAGE_TOOLKIT_VIEWUSERLOG_EXPORTLOG";
            // A refusal throws QuararixException with funcId as its detail, which the catch block
            // copies into the JSON "detail" field.
            if(!FreeQueryModule.getInstance().getUserManagerModule().isCurUserFuncTypeAccessible(funcId)) {
                throw new QuararixException(FreeQueryErrorCode.NO_FUNCTION_PERMISSION).setDetail(funcId);
            }
            if ("userlogs".equals(type)) {
                tmpFile = File.createTempFile("exportUserLog", "tmp");
                // The success path keeps the file for a later request, so deleteOnExit removes it
                // at JVM exit if it is still there.
                tmpFile.deleteOnExit();
                fos = new FileOutputStream(tmpFile);
                boolean withResponseData = "true".equals(request.getParameter("withResponseData"));
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "user-logs";
                }
                String fileSuffix = ".zip";
                // With the default name this gives "FILE_DOWNLOAD_user-logs.zip_<uuid>";
                // downloadFile cuts the prefix and everything from the last underscore to recover
                // "user-logs.zip" as the download name.
                String id = "FILE_DOWNLOAD_" + fileName + fileSuffix + "_" + UUIDGenerator.generate();
                // The zip's close() also closes fos, so the temp file is complete before it is put
                // into the session.
                exportUserLog(fos, withResponseData);
                // The File is reachable only through this session, so only requests in the same
                // session can download it.
                request.getSession().setAttribute(id, tmpFile);
                deleteFile = false;
                // The session id goes into the URL path so the follow-up request joins this
                // session even if the client sends no session cookie.
                response.sendRedirect(request.getContextPath() + "/vision/ExportLogServlet" + ";jsessionid=" + request.getSession().getId()
                        + "?type=download&filename=" + id);
            } else if ("threaddump".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "ThreadDumps";
                }
                String fileSuffix = ".zip";
                // The container maps the ".zip" extension to a MIME type, and an unknown mapping
                // falls back to a generic binary type; the branches below repeat this pattern.
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                // Headers must be set before this call because it writes the body, and once bytes
                // are sent the response may be committed.
                ManagementService.getInstance().exportThreadDump(request, oos, isFromSDK);
            } else if ("realtime".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "RealTime";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportRealTimeData(request, oos, isFromSDK);
            } else if ("heapdump".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "HeapDump";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportHeapDump(request, oos, isFromSDK);
            } else if ("cpusampling".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "CPUSampling";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportCPUSampling(request, oos, isFromSDK);
            } else if ("sessiondump".equals(type)) {
                // No attachment header is set here, so the XML is shown rather than saved.
                response.setContentType("text/xml");
                try {
                    ManagementService.getInstance().exportSessionDump(request, oos, isFromSDK);
                } catch (QuararixException ex) {
                    oos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message>" + ex.toString() + "</Message>").getBytes("UTF-8"));
                }
            } else if ("systemmonitordump".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "ManagementDump";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportSystemMonitorDump(request, oos, isFromSDK);
            } else if ("network".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "NetworkDump";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportNetworkDump(request, oos, isFromSDK);
            } else if ("sqllogs".equals(type)) {
                String fileName = request.getParameter("filename");
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "sqlLogs";
                }
                String fileSuffix = ".zip";
                String ctype = request.getSession().getServletContext().getMimeType(fileSuffix);
                if (StringUtil.isNullOrEmpty(ctype)) {
                    ctype = "application/octet-stream";
                }
                response.setContentType(ctype);
                response.setHeader("Content-Disposition", "attachment;filename=" + fileName + fileSuffix);
                ManagementService.getInstance().exportSqlLogs(request, oos, isFromSDK);
            } else if ("download".equals(type)) {
                deleteFile = false;
                String fileName = request.getParameter("filename");
                // This branch never creates tmpFile, so the finally block has nothing to delete;
                // the File is fetched from the session inside downloadFile.
                downloadFile(request, response, oos, fileName);
            } else {
                // The prefix is the localized text for the ${Errortype} key in the user's locale;
                // the exception ends up on the error page below.
                throw new IllegalArgumentException(StringUtil.replaceLanguage("${Errortype}", CommonUtil.getInstance().getUserLocale(request)) + ":" + type);
            }
        } catch (Throwable e) {
            LOG.error("Export Error", e);
            JSONObject ret = new JSONObject();
            ret.put("retCode", 1);
            ret.put("result", e.getMessage());
            if (e instanceof QuararixException) {
                ret.put("detail", ((QuararixException) e).getDetail());
            }
            // The full printed stack trace travels to the client inside the JSON.
            ret.put("stackTrace", getStackTraceInfo(e));
            String text = ret.toString();
            // keep "</script>" inside JSON strings from closing the script block
            text = text.replace("</", "<\\/");
            String callbackHander = request.getParameter("callback");
            // Blanks any attachment header set by a failed branch so the error displays as a page;
            // header changes take effect only while the response is not yet committed.
            response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");
            StringBuffer sb = new StringBuffer();
            sb.append("<html><head>\n");
            sb.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/>\n");
            sb.append("<script type=\"text/javascript\">\n");
            sb.append("function init() {\n");
            sb.append("\ttry {\n");
            // The JSON is emitted as a JavaScript object literal, so ret.result and ret.detail are
            // plain properties in the page script.
            sb.append("\t\tvar ret = " + text + ";\n");
            if (StringUtil.isNullOrEmpty(callbackHander)) {
                // Without a callback the error message is shown by the parent window's alert, and
                // a failure there is swallowed by the script's own catch.
                sb.append("\t\twindow.parent.alert(ret.result);\n");
            } else {
                callbackHander = StringUtil.replaceLTGTHTML(callbackHander);
                // With the filter two lines below, "parent.cb();x" becomes "parent.cb;x" and then
                // "parent.cbx", which the script calls with ret.
                callbackHander = callbackHander.replace("(", "");
                callbackHander = callbackHander.replace(")", "");
                // only allow a plain (dotted) function name
                callbackHander = callbackHander.replaceAll("[^\\w$.]", "");
                sb.append("\t\t" + callbackHander + "(ret);\n");
            }
            sb.append("\t} catch (e) {}\n");
            sb.append("}\n");
            sb.append("</script>\n");
            sb.append("</head><body onload=\"init();\">\n");
            sb.append("</body></html>");
            // Written to the same stream as the export, so if a branch had already sent bytes this
            // page follows them.
            oos.write(sb.toString().getBytes("UTF-8"));
        } finally {
            // Runs on success and failure alike: end the request, close the temp file stream, then
            // delete the temp file unless it was handed to the session.
            requestListener.doEndRequest(request);
            if (fos != null) {
                fos.close();
            }
            if (tmpFile != null && deleteFile) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Returns null for null, otherwise the text printStackTrace would print, captured in memory
     * and decoded with the platform default charset.
     */
    private String getStackTraceInfo(Throwable t) {
        if (t == null)
            return null;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bao);
        t.printStackTrace(ps);
        ps.close();
        return bao.toString();
    }

    /**
     * fileName is the session attribute id built by the userlogs branch; the session holds the
     * temp File under that id.
     */
    private void downloadFile(HttpServletRequest request, HttpServletResponse response, ServletOutputStream oos,
                              String fileName) throws IOException {
        File tmpFile = (File) request.getSession().getAttribute(fileName);
        fileName = fileName.substring("FILE_DOWNLOAD_".length(), fileName.lastIndexOf('_'));
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        // The MIME type comes from the extension after the last dot of the recovered name, for
        // example ".zip".
        String type = request.getSession().getServletContext().getMimeType(fileName.substring(fileName.lastIndexOf('.')));
        if (StringUtil.isNullOrEmpty(type)) {
            type = "application/octet-stream";
        }
        response.setContentType(type);
        FileInputStream fis = new FileInputStream(tmpFile);
        // Without a Range header the whole file is sent with the default status; with one, from
        // and to narrow the byte window.
        String range = request.getHeader("Range");
        long from = 0;
        long to = tmpFile.length();
        if (range != null) {
            if (range.startsWith("bytes=")) {
                int index = range.indexOf('-', "bytes=".length());
                // "bytes=100-" gives from=100 and to=length; "bytes=100-199" gives to=200, and the
                // Content-Range below then ends at 199.
                from = Integer.parseInt(range.substring("bytes=".length(), index));
                // When the header ends with "-", no end is given and to stays at the file length.
                if (index != range.length() - 1) {
                    to = Integer.parseInt(range.substring(index + 1)) + 1;
                }
            }
            // Any Range header gets status 206 and a Content-Range; one not starting with "bytes="
            // leaves from and to covering the full file.
            response.setHeader("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + tmpFile.length());
            response.setHeader("Accept-Ranges", "bytes");
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            LOG.debug("Range=" + range + ";from=" + from + ";to=" + to);
        }
        // Content length is the window size, narrowed to int.
        response.setContentLength(new Long(to - from).intValue());
        byte[] buff = new byte[4096];
        // Moves the file position to the window start before copying.
        fis.skip(from);
        long count = to - from;
        long total = 0;
        int readed;
        while ((readed = fis.read(buff)) > 0) {
            total += readed;
            // The last chunk is trimmed to the window: for a 1000-byte file and "bytes=100-249",
            // count is 150; one read of 900 makes total 900, so 900 - 750 = 150 bytes are written
            // and the loop stops.
            if (total >= count) {
                oos.write(buff, 0, readed - new Long(total - count).intValue());
                break;
            } else {
                oos.write(buff, 0, readed);
            }
        }
        fis.close();
        // Closes the response stream as well as the file, completing the download.
        oos.close();
    }

    /**
     * Writes one zip entry per existing, readable log file from SessionLogService into os, then
     * closes the zip, which also closes os; a null list leaves no entries before close.
     */
    private void exportUserLog(OutputStream os, boolean withResponseData) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(os);
        List<File> files = SessionLogService.getInstance().getUserLogFiles(withResponseData);
        if (files != null) {
            for (File file : files) {
                if (!file.exists() || !file.canRead()) {
                    // 文件不存在或不可读
                    continue;
                }
                // Entries are named by the bare file name, so two files with the same name make
                // putNextEntry throw ZipException for a duplicate entry.
                ZipEntry entry = new ZipEntry(file.getName());
                zip.putNextEntry(entry);
                InputStream is = new FileInputStream(file);
                byte[] buff = new byte[4096];
                int readed;
                // Copies in 4 KB chunks until read returns -1 or 0.
                while ((readed = is.read(buff)) > 0) {
                    zip.write(buff, 0, readed);
                }
                is.close();
                zip.closeEntry();
            }
            zip.flush();
        }
        zip.close();
    }
}
