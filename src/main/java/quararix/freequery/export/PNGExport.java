/*
 * Produces PNG output by calling the inherited JPEG routine exportInternal with true. It differs
 * from the JPEG export only in the export type it reports.
 */
package quararix.freequery.export;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.freequery.report.SimpleReportBO;
import quararix.util.ExportType;

/**
 * PNG导出实现类
 * 
 */
public class PNGExport extends JPEGExport {

	@Override
	public ExportType getExportType() {
		return ExportType.PNG;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception {
		exportInternal(request, os, report, true);
	}

}
