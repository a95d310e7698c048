package quararix.olap.export;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.oltp.FreeQueryModule;
import quararix.olap.OlapQueryService;
import quararix.olap.query.ICell;
import quararix.olap.query.IResult;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.ExportType;

/**
 * Stand-in for the OLAP engine's export servlet (/vision/OlapExportServlet): runs the query of
 * "clientId" through the stand-in OlapQueryService and writes its result's cells, row by row, as
 * "type" asks: CSV or TXT (the cells' texts between "delimiter"s) or EXCEL; other types, and an
 * unknown or closed query, are refused (400).
 */
public class OlapExportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(OlapExportServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		// a local call's caller binds the request's state itself
		boolean httpRequest = !"true".equals(request.getParameter("loaclCall"));
		IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
		if (httpRequest)
			requestListener.doStartRequest(request);
		try {
			String type = request.getParameter("type");
			ExportType exportType = null;
			for (ExportType written : new ExportType[] { ExportType.CSV, ExportType.TXT, ExportType.EXCEL })
				if (written.name().equals(type))
					exportType = written;
			if (exportType == null)
				throw new QuararixException(FreeQueryErrorCode.EXPORT_TYPE_ERROR).setDetail(type);
			IResult result = OlapQueryService.getInstance().executeQuery(request.getParameter("clientId"));
			List<ICell> cells = result.getCells();
			int columns = result.getColumnSize();
			response.setContentType(exportType.getContentType());
			if (exportType == ExportType.EXCEL) {
				HSSFWorkbook wb = new HSSFWorkbook();
				HSSFSheet sheet = wb.createSheet();
				for (int row = 0; row < result.getRowSize(); row++) {
					HSSFRow sheetRow = sheet.createRow(row);
					for (int col = 0; col < columns; col++)
						sheetRow.createCell((short) col).setCellValue(cells.get(row * columns + col).getText());
				}
				wb.write(response.getOutputStream());
			} else {
				String delimiter = request.getParameter("delimiter");
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
				for (int row = 0; row < result.getRowSize(); row++) {
					for (int col = 0; col < columns; col++)
						pw.print((col > 0 ? delimiter : "") + cells.get(row * columns + col).getText());
					pw.print("\r\n");
				}
				pw.flush();
			}
		} catch (QuararixException e) {
			log.error("Error in export", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMsg());
		} finally {
			if (httpRequest)
				requestListener.doEndRequest(request);
		}
	}
}
