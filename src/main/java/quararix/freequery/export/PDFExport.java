/*
 * Writes a simple report to PDF with iText. The page keeps the default height but takes the width
 * that ExportHelper computes for the report grid. The request parameters become JSON options for
 * ExportHelper.exportToDocument, which fills the opened document.
 */
package quararix.freequery.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class PDFExport extends Export {
    private static final Logger log = Logger.getLogger(PDFExport.class);

    @Override
    public ExportType getExportType() {
        return ExportType.PDF;
    }

    @Override
    public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception {
        Document doc = new Document();
        ExportHelper helper = new ExportHelper(getExportType());
        float width = helper.getReportGridWidth(report, doc.getPageSize().getWidth());
        doc.setPageSize(new Rectangle(width, doc.getPageSize().getHeight()));
        PdfWriter writer;
        try {
            writer = PdfWriter.getInstance(doc, os);
            // Strict image sequence keeps images in the order they are added relative to the text.
            writer.setStrictImageSequence(true);
            doc.open();
            //导出最大行数
            int maxRow = Integer.MAX_VALUE;
            // maxRow applies only when result=part and the value is positive; otherwise it stays
            // Integer.MAX_VALUE.
            String result = request.getParameter("result");
            if("part".equals(result)){
                String maxRowStr = request.getParameter("maxRow");
                if(!StringUtil.isNullOrEmpty(maxRowStr) && Integer.parseInt(maxRowStr) > 0){
                    maxRow = Integer.parseInt(maxRowStr);
                }
            }
            JSONObject options = new JSONObject();
            options.put("title", report.getAlias());
            options.put("clientId", request.getParameter("clientId"));
            options.put("headerHtml", request.getParameter("headerHtml"));
            options.put("tailHtml", request.getParameter("tailHtml"));
            options.put("valueType", request.getParameter("valueType"));
            options.put("contentType", request.getParameter("contentType"));
            options.put("maxRow", maxRow);
            options.put("pageId",request.getParameter("pageId"));
            options.put("chartAlign",request.getParameter("chartAlign"));
            helper.exportToDocument(doc, options);
            doc.close();
        } catch (DocumentException e) {
            log.error(e.getMessage(),e);
            // DocumentException is logged and rethrown as an IOException that carries only its
            // message.
            throw new IOException(e.getMessage());
        }finally{
            // The output stream is closed here on success and on failure alike, so callers cannot
            // write to it afterwards.
            os.close();
        }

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
