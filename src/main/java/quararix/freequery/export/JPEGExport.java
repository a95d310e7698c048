/*
 * Renders one of a report's charts as an image and writes its bytes to the output. The chart is
 * chosen by chartId, or by chartIndex when no id matches. It is fed either the first grid's data
 * or a row-limited chart grid. Width and height parameters, when given, size the image, and the
 * png flag picks PNG over JPEG.
 */
package quararix.freequery.export;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

import quararix.chart.IChartBO;
import quararix.chart.data.BaseChartData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class JPEGExport extends Export {

    @Override
    public ExportType getExportType() {
        return ExportType.JPEG;
    }

    @Override
    public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception {

        exportInternal(request, os, report, false);
    }

    public void exportInternal(HttpServletRequest request, OutputStream os, SimpleReportBO report, boolean png)
            throws Exception {
        String chartId = request.getParameter("chartId");
        // A report without charts fails with an Exception that has no message.
        if (report.getCharts() == null)
            throw new Exception();

        IChartBO chart = null;
        // Every chart is checked, so if several share the id, the last one wins.
        for (int i = 0; i < report.getCharts().size(); ++i) {
            IChartBO c = report.getCharts().get(i);
            if (c.getClientId().equals(chartId)) {
                chart = c;
            }

        }
        if (chart == null) {
            // Fallback by index: a missing or non-numeric chartIndex throws NumberFormatException,
            // and an out-of-range one leaves chart null, so nothing is written.
            int chartIndex = Integer.parseInt(request.getParameter("chartIndex"));
            if (chartIndex >= 0 && chartIndex < report.getCharts().size())
                chart = report.getCharts().get(chartIndex);
        }

        if (chart != null) {
            BaseChartData chartData = null;
            int chartDataRows = chart.getChartDataRows(true, false);
            GridData data = report.getGridData(0).toClean();
            // -1 rows means the chart uses the cleaned first grid; any other count takes the chart
            // grid data for that many rows.
            if (-1 == chartDataRows) {
                chartData = report.getChartData(data);
            } else {
                GridData gridData = report.getChartGridData(chartDataRows).toClean();
                chartData = report.getChartData(gridData);
            }
            // -1 is passed on to the chart when a size parameter is absent.
            int width = -1;
            int height = -1;
            if (!StringUtil.isNullOrEmpty(request.getParameter("width")))
                width = Integer.parseInt(request.getParameter("width"));
            if (!StringUtil.isNullOrEmpty(request.getParameter("height")))
                height = Integer.parseInt(request.getParameter("height"));
            ByteArrayOutputStream baos = null;
            if (png)
                baos = chart.getPng(chartData, width, height);
            else
                baos = chart.getJpg(chartData, width, height);
            IOUtils.write(baos.toByteArray(), os);
            baos.close();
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
