/*
 * Builds an Excel workbook for a report and writes it to the given stream. Export options are read
 * from the request. The sheet is named after the report alias. Building starts from the report's
 * Excel template when one exists, otherwise from an empty workbook. The workbook, sheet and
 * options are then handed to ExportHelper to fill. The workbook is written only if the session's
 * ExportStatus is not interrupted, and the output stream is closed once the try block ends,
 * whether it succeeds or fails.
 */
package quararix.freequery.export;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.ExportType;
import quararix.util.StringUtil;

/**
 * 导出Excel处理类
 *
 */
public class ExcelExport extends Export {
	
	@Override
	public ExportType getExportType() {
		return ExportType.EXCEL;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception {
		
		
		String clientId = request.getParameter("clientId");
		String headerText = request.getParameter("headerText");
		String tailText = request.getParameter("tailText");
		// Missing or empty chartAlign falls back to bottom.
		String chartAlign = StringUtil.isNullOrEmpty(request.getParameter("chartAlign")) ? "bottom" : request.getParameter("chartAlign");
		String valueType = request.getParameter("valueType");
		String exportType = request.getParameter("result");
		String contentType = request.getParameter("contentType");
		String hiddenField = request.getParameter("exportHiddenField");
		
		// With no row cap, every row is exported; with result=part, a positive maxRow sets the
		// cap, e.g. maxRow=500 gives 500, while 0, a negative value or an empty value keeps
		// Integer.MAX_VALUE. A non-numeric maxRow makes parseInt throw before the try block.
		int maxRow = Integer.MAX_VALUE;
		if ("part".equals(exportType)) {
			String maxRowStr = request.getParameter("maxRow");
			if (!StringUtil.isNullOrEmpty(maxRowStr) && Integer.parseInt(maxRowStr) > 0) {
				maxRow = Integer.parseInt(maxRowStr);
			}
		}
		try {			
			String name = report.getAlias();
			// An empty alias or one longer than 30 characters is replaced by a localized default
			// name; the replaceAll then turns each of : \ / * ? " < > into an underscore, so a:b
			// becomes a_b.
			if (StringUtil.isNullOrEmpty(name) || name.length() > 30) {
				name = StringUtil.getLanguageValue("Newreport");
			}
			name = name.replaceAll(":|\\\\|/|\\*|\\?|\"|<|>", "_");
			InputStream excelTemplateStream = report.getExcelTemplate();
			HSSFWorkbook wb = null;
			HSSFSheet sheet = null;
			
			// With a template, its first sheet is reused and renamed, so the template's content
			// stays in place.
			if (excelTemplateStream != null) {
				wb = new HSSFWorkbook(excelTemplateStream);
				sheet = wb.getSheetAt(0);
				wb.setSheetName(0, name);
			} else {
				wb = new HSSFWorkbook();
				sheet = wb.createSheet(name);    
			}
			JSONObject options = new JSONObject();
			options.put("clientId", clientId);
			options.put("headerText", headerText);
			options.put("tailText", tailText);
			options.put("chartAlign", chartAlign);
			options.put("valueType", valueType);
			options.put("contentType", contentType);
			options.put("maxRow", maxRow);
			options.put("exportHiddenField", "true".equals(hiddenField));
			
			new ExportHelper(getExportType()).exportToExcel(wb,sheet,options);
			// A missing ExportStatus counts as not interrupted, so the workbook is still written.
			ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("ExportStatus");
			if(status == null){
			    status = new ExportStatus();
			}
			if(!status.isInterrupted()){
			    wb.write(os);
			}
			if (excelTemplateStream != null) {
				excelTemplateStream.close();
			}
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
