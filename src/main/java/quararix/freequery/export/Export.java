/*
 * Base for report exporters: each one names its ExportType, content type and file extension, and
 * writes a report to an output stream using request parameters.
 */
package quararix.freequery.export;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.freequery.report.SimpleReportBO;
import quararix.util.ExportType;

/**
 * 导出处理抽象类
 * 
 *
 */
public abstract class Export {
	public abstract ExportType getExportType();
	
	public abstract void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception;
	
	public abstract String getContentType();
	
	public abstract String getExtension();
	
}
