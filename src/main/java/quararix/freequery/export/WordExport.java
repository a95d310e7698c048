/*
 * Streams a report to the client as an RTF document with the Word export type. The export method
 * binds an iText document to the output stream and works out a row limit from the request. It then
 * collects layout options into a JSON object and hands both to ExportHelper, which writes the
 * content. The output stream is closed whether or not the export succeeds.
 */
package quararix.freequery.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.rtf.RtfWriter2;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class WordExport extends Export {
	
	private static final Logger log = Logger.getLogger(WordExport.class);
	
	@Override
	public ExportType getExportType(){
		return ExportType.WORD;
	}
	
	@Override
	public void export(HttpServletRequest request, OutputStream os,
			SimpleReportBO report) throws Exception {
		
		Document doc = new Document();
		ExportHelper helper = new ExportHelper(getExportType());
		try {
			RtfWriter2.getInstance(doc, os);
			doc.open();
			// Without a partial-result request, the limit stays at Integer.MAX_VALUE, which means
			// all rows. A non-numeric maxRow makes parseInt throw NumberFormatException out of
			// export, and zero or negative values are ignored.
			int maxRow = Integer.MAX_VALUE;
			if ("part".equals(request.getParameter("result"))) {
				String maxRowStr = request.getParameter("maxRow");
				if (!StringUtil.isNullOrEmpty(maxRowStr) && Integer.parseInt(maxRowStr) > 0) {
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
	        options.put("chartAlign", request.getParameter("chartAlign"));
	        // The document is closed only after the helper returns normally; when an exception is
	        // thrown, only the stream is closed in the finally block.
	        helper.exportToDocument(doc, options);
			doc.close();
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
			// Document errors are logged with their stack trace and rethrown as IOException
			// carrying only the message.
			throw new IOException(e.getMessage());
		} finally {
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
