/*
 * Defines what a report exporter must provide: its ExportType, content type and file extension,
 * and a way to write a query's report for a request to an output stream.
 */
package quararix.olap.export;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.olap.query.IOlapQueryBO;
import quararix.util.ExportType;

public abstract interface IOlapReportExporter
{
  public abstract ExportType getExportType();

  public abstract void export(HttpServletRequest request, OutputStream out, IOlapQueryBO queryBO)
    throws Exception;

  public abstract String getContentType();

  public abstract String getExtension();
}
