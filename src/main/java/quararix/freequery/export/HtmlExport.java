/*
 * Exports a report as a standalone HTML page built by ClientReportService from the request's
 * clientId, then rewrites its resource links. With a resourceBasePath, a fixed absolute URL prefix
 * and several relative CSS and chart-script paths are pointed at that base. Without one, the
 * prefix is stripped so the links become relative.
 */
package quararix.freequery.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class HtmlExport extends Export {

    @Override
    public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws IOException {
        try {
            String clientId = request.getParameter("clientId");
            String resourceBasePath = request.getParameter("resourceBasePath");
            // Builds the full page, with no hidden parameters and not content only.
            String html = getSimpleReportHTML(clientId, null, false);
            if (!StringUtil.isNullOrEmpty(resourceBasePath)) {
                // The base is URL-decoded, HTML-escaped and quoted, so replaceAll treats any $ or
                // \ in it literally.
                resourceBasePath = Matcher.quoteReplacement(StringUtil.replaceHTML(URLDecoder.decode(resourceBasePath, "UTF-8")));
                html = html.replaceAll("http://localhost:8080/quararix/", resourceBasePath);
                html = addResourceBasePath(html, resourceBasePath);
            } else {
                html = html.replaceAll("http://localhost:8080/quararix/vision/", "");
            }
            // PrintWriter over the stream uses the platform default charset, and closing it also
            // closes the given stream.
            PrintWriter writer = new PrintWriter(os);
            writer.write(html);
            writer.flush();
            writer.close();
        } catch (RuntimeException e) {
            throw new QuararixException(FreeQueryErrorCode.EXPORT_ERROR, e);
        }
    }

    /**
     * Description 添加资源路径
     */
    public String addResourceBasePath(String html, String resourceBasePath) {
        String ret = html;
        // Each relative path gets the base plus vision/, e.g. css/base.css becomes
        // <base>vision/css/base.css.
        if (!StringUtil.isNullOrEmpty(ret)) {
            ret = ret.replaceAll("css/base.css", resourceBasePath + "vision/css/base.css");
            ret = ret.replaceAll("css/querygrid.css", resourceBasePath + "vision/css/querygrid.css");
            ret = ret.replaceAll("css/dropdowncontrol.css", resourceBasePath + "vision/css/dropdowncontrol.css");
            ret = ret.replaceAll("css/dragTable.css", resourceBasePath + "vision/css/dragTable.css");
            ret = ret.replaceAll("css/popupmenu.css", resourceBasePath + "vision/css/dragTable.css");
            ret = ret.replaceAll("js/bof/baseajax/common/FusionChart.js", resourceBasePath + "vision/js/bof/baseajax/common/FusionChart.js");
        }
        return ret;
    }

    @Override
    public ExportType getExportType() {
        return ExportType.HTML;
    }

    private String getSimpleReportHTML(String clientId, Set<String> hiddenParamIds, boolean contentOnly) {
        String gridHeader = ClientReportService.getInstance().getReportHTML2(clientId, hiddenParamIds, contentOnly);
        // Removes each DIV whose content starts with an input element, matching lazily up to the
        // next closing DIV tag; the match is case-sensitive and stays within one line, because .
        // does not match newlines.
        gridHeader = gridHeader.replaceAll("<DIV>\\s*<input.*?</DIV>", "");
        return gridHeader;
    }

    @Override
    public String getContentType() {
        return getExportType().getContentType();
    }

    @Override
    public String getExtension() {
        return getExportType().getExtension();
    }

}
