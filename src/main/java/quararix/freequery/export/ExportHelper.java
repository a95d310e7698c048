/*
 * Exports a report kept in the user's session either to an HSSF Excel sheet or to an iText
 * Document, in a grid-only mode or a page-by-page mode. The two public entry points look up the
 * report by clientId and read the show flags from its layout. They expand header and tail
 * templates with replaceAllFunc, then write header, parameters, grid (with optional charts) and
 * tail in that order. On the Excel side, nextExportRowIndex is a shared row cursor that every
 * writer starts from and advances. colorIndex, colorIndexMap and cellStyleMap cache palette slots
 * and warning styles across one export. Equal neighbouring cells are merged vertically first and
 * then horizontally, with spans kept in cellProps for Excel and in CellDataWrapper for documents.
 */
package quararix.freequery.export;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Table;

import java.awt.Color;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.chart.data.BaseChartData;
import quararix.config.ISystemConfig;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.store.SQLResultStore;
import quararix.freequery.report.JumpStore;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalSetting;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFClientAnchor;
import quararix.poi301.hssf.usermodel.HSSFDataFormat;
import quararix.poi301.hssf.usermodel.HSSFFont;
import quararix.poi301.hssf.usermodel.HSSFPalette;
import quararix.poi301.hssf.usermodel.HSSFPatriarch;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.poi301.hssf.util.Region;
import quararix.state.IStateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ExportType;
import quararix.util.ExportUtil;
import quararix.util.StringUtil;

/**
 * The row cursor, palette counter and style caches are instance fields, so two exports interleaved
 * on one instance would share them. The deprecation warnings suppressed here come from the old
 * HSSF Region, short column indexes and cell-type calls used throughout.
 */
@SuppressWarnings("deprecation")
public class ExportHelper {
	private static final Logger log = Logger.getLogger(ExportHelper.class);

	/**
	 * Matched against the options key "contentType". Any other value, including a missing one,
	 * takes the page-by-page path.
	 */
	public static final String CT_GRID_ONLY = "gridOnly";
	public static final String CT_PAGEBYPAGE = "pageByPage";

	/**
	 * These are the keys of the defaultCellStyles map that exportToExcel builds and passes down to
	 * the grid writers.
	 */
	private static final String CS_STRING = "string";
	private static final String CS_NUMERIC = "numeric";
	private static final String CS_DATE = "date";
	private static final String CS_TIME = "time";
	private static final String CS_DATETIME = "datetime";
	private static final String CS_RIGHT = "right";

	protected ExportType exportType;
	/**
	 * Merge markers per HSSF cell. mergedRegionRow and mergedRegionCol write them, and the later
	 * column passes read them back to find cells already covered by a vertical merge.
	 */
	private HashMap<HSSFCell, CellProp> cellProps = new HashMap<HSSFCell, CellProp>();
	/**
	 * Maps an upper-cased "#RRGGBB" string to the palette slot that getCustomColorIndex assigned
	 * to it, so each colour takes only one slot.
	 */
	private Map<String, Short> colorIndexMap = new HashMap<String, Short>();

	/**
	 * Cache of warning-derived styles, keyed by the string built in getCellStyle, so equal-looking
	 * cells share one workbook style.
	 */
	private Map<String, HSSFCellStyle> cellStyleMap = new HashMap<String, HSSFCellStyle>();
	/**
	 * The next custom palette slot to overwrite. It starts at 8, goes up by one for each new
	 * colour, and goes back to 8 when an export finishes.
	 */
	private short colorIndex = 0x8;
	/**
	 * Index of the next free sheet row. Every Excel writer starts at this value and moves it
	 * through incNextExportRowIndex, which stops at 65535, the last row an xls sheet can hold.
	 */
	private int nextExportRowIndex = 0;

	public ExportHelper(ExportType exportType) {
		this.exportType = exportType;
	}

	/**
	 * Builds six default styles, each with a thin black border, and hands them to one of the two
	 * Excel writers. A report that has an Excel template always goes to the grid-only writer,
	 * whatever contentType asks for.
	 */
	public void exportToExcel(HSSFWorkbook wb, HSSFSheet sheet,
			JSONObject options) throws Exception {
		String clientId = options.optString("clientId");
		String contentType = options.optString("contentType");

		SimpleReportBO report = getReport(clientId);
		// Resets the cursor so that a reused instance starts writing at the top of the sheet.
		nextExportRowIndex = 0;
		// A border value of 1 is HSSF's thin border.
		short border = 0x1;
		// On a fresh instance, or after the caches were reset, black takes palette slot 8 and
		// colorIndex moves on to 9.
		short color = getCustomColorIndex(wb, "#000000");

		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		setCellStyleBorder(stringCellStyle, border, color);

		// Numeric cells get only the border here; field-specific number formats are added later by
		// getFieldDataCellStyles.
		HSSFCellStyle numericCellStyle = wb.createCellStyle();
		setCellStyleBorder(numericCellStyle, border, color);

		HSSFCellStyle dateCellStyle = wb.createCellStyle();
		// Excel format strings: date only, time only, and date with hours and minutes for the two
		// styles below.
		dateCellStyle.setDataFormat(wb.createDataFormat().getFormat(
				"yyyy-m-d"));
		setCellStyleBorder(dateCellStyle, border, color);

		HSSFCellStyle timeCellStyle = wb.createCellStyle();
		timeCellStyle.setDataFormat(wb.createDataFormat().getFormat(
				"h:mm:ss"));
		setCellStyleBorder(timeCellStyle, border, color);

		HSSFCellStyle datetimeCellStyle = wb.createCellStyle();
		datetimeCellStyle.setDataFormat(wb.createDataFormat().getFormat(
				"yyyy-m-d h:mm"));
		setCellStyleBorder(datetimeCellStyle, border, color);

		HSSFCellStyle rightCellStyle = wb.createCellStyle();
		rightCellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		rightCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		setCellStyleBorder(rightCellStyle, border, color);

		Map<String, HSSFCellStyle> defaultCellStyles = new HashMap<String, HSSFCellStyle>();
		defaultCellStyles.put(CS_STRING, stringCellStyle);
		defaultCellStyles.put(CS_NUMERIC, numericCellStyle);
		defaultCellStyles.put(CS_DATE, dateCellStyle);
		defaultCellStyles.put(CS_TIME, timeCellStyle);
		defaultCellStyles.put(CS_DATETIME, datetimeCellStyle);
		defaultCellStyles.put(CS_RIGHT, rightCellStyle);

		// A template forces the grid-only writer even when page-by-page was requested.
		if (CT_GRID_ONLY.equals(contentType)
				|| report.getExcelTemplateDefine() != null) {
			exportToExcelGridOnly(wb, sheet, options, report,
					defaultCellStyles);
		} else {
			exportToExcelPageByPage(wb, sheet, options, report,
					defaultCellStyles);
		}
	}

	/**
	 * Unlike exportToExcel there is no template check here: only contentType picks the writer, and
	 * no default styles are needed.
	 */
	public void exportToDocument(Document doc, JSONObject options)
			throws Exception {
		String clientId = options.optString("clientId");
		String contentType = options.optString("contentType");

		SimpleReportBO report = getReport(clientId);
		if (CT_GRID_ONLY.equals(contentType)) {
			exportToDocGridOnly(doc, options, report);
		} else {
			exportToDocPageByPage(doc, options, report);
		}
	}

	/**
	 * Writes the whole result as a single grid. It raises the report's rows-per-page to the row
	 * cap so that one fetch holds every row, and restores the old value in a finally block. When a
	 * template is present, the header, parameters and tail are left to the template.
	 */
	private void exportToExcelGridOnly(HSSFWorkbook wb, HSSFSheet sheet,
			JSONObject options, SimpleReportBO report,
			Map<String, HSSFCellStyle> defaultCellStyles) throws Exception {
		String headerText = options.optString("headerText");
		String tailText = options.optString("tailText");
		String valueType = options.optString("valueType");
		// optInt gives 0 for a missing key, and 0 means the client set no cap.
		int maxRow = options.optInt("maxRow");
		boolean exportHiddenField = false;
		if (options.has("exportHiddenField")) {
			exportHiddenField = options.getBoolean("exportHiddenField");
		}
		// Index order of the flags is head, tail, param, grid, chart, as returned by
		// getShowValues.
		boolean[] shows = getShowValues(report);

		boolean showHead = shows[0];
		boolean showTail = shows[1];
		boolean showParam = shows[2];
		boolean showGrid = shows[3];
		boolean showChart = shows[4];

		JSONObject configObj = new JSONObject(report.getClientConfig());

		// The status is kept in the session under the simple class name. When none is there, a new
		// unattached status is used so the progress and message calls below still work.
		ExportStatus status = (ExportStatus) getStateModule().getSessionAttribute(
				ExportStatus.class.getSimpleName());
		if (status == null) {
			status = new ExportStatus();
		}

		if (showHead) {
			// optString gives "" for a missing value: the header of the config then stands in,
			// as plain text as in the page-by-page variant.
			if (StringUtil.isNullOrEmpty(headerText) && configObj.has("header")) {
				headerText = configObj.getString("header");
				headerText = replaceAllFunc(report, status, headerText);
				// Strips non-breaking-space entities and then every tag, matched non-greedily from
				// "<" to the next ">". For example, "<b>Sales</b>&nbsp;Q1" becomes "SalesQ1".
				headerText = headerText.replaceAll("&nbsp;", "").replaceAll("\\<.*?>", "");
			}
		} else {
			headerText = null;
		}
		if (showTail) {
			if (StringUtil.isNullOrEmpty(tailText) && configObj.has("tail")) {
				tailText = configObj.getString("tail");
				tailText = replaceAllFunc(report, status, tailText);
				tailText = tailText.replaceAll("&nbsp;", "").replaceAll("\\<.*?>", "");
			}
		} else {
			tailText = null;
		}

		// Caps the row count at 65535 (the xls limit) and at the user's query limit. For example,
		// a user limit of 100000 and a maxRow of 500 give 500; a maxRow of 0 gives 65535.
		int queryMaxRow = Math.min(
				65535,
				getUserManagerModule().getCurrentUserQueryMaxRow());
		if (maxRow != 0) {
			queryMaxRow = Math.min(queryMaxRow, maxRow);
		}
		int oldRowsPerPage = report.getRowsPerPage();

		ExcelTemplateDefine template = report.getExcelTemplateDefine();
		boolean hasTemplate = template != null;

		// Sets both the report and its view state, so the single page fetched below can hold up to
		// queryMaxRow rows. The finally block restores both.
		report.setRowsPerPage(queryMaxRow);
		report.setRowsPerPageToViewState(queryMaxRow);
		try {
			status.setMessage(ExportMessage.EXECUTE_REPORT.toString());

			// A template supplies its own header, parameter and tail cells, so those sections are
			// written only when there is no template.
			if (showHead && !StringUtil.isNullOrEmpty(headerText)
					&& !hasTemplate) {
				exportHeaderToExcel(wb, sheet, headerText);
			}

			if (showParam && !hasTemplate) {
				Set<String> hideParamIds = arrayToSet(options
						.optJSONArray("needHiddenParamIds"));
				exportParamsToExcel(wb, sheet, report, hideParamIds);
			}

			if (showGrid) {
				if (hasTemplate) {
					//清理一下grid data里的数据
					GridData data = report.getGridData(0).toClean();
					// The template path reads page 0 of the report after the page size was raised
					// above. The plain path below queries the database directly instead.
					exportGridDataToExcelWithTemplate(status, report,
							wb, sheet, template, valueType, queryMaxRow, data);
				} else {
					// 修改字体
					try {
						// Sets the workbook's fonts to Arial 12. The loop stops at 100 fonts, or
						// earlier when getFontAt passes the last font and throws the
						// ArrayIndexOutOfBoundsException that is caught and ignored below.
						for (short index = 0; index < 100; index++) {
							HSSFFont font = wb.getFontAt(index);
							font.setFontName(StringUtil
									.getLanguageValue("Arial"));
							font.setFontHeightInPoints((short)12);
						}
					} catch (ArrayIndexOutOfBoundsException ex) {
					}

					//清理一下grid data里的数据
					GridData data = report.getGridDataFromDatabase().toClean();
					// The finally block closes the row list when it is Closeable, even when
					// writing fails part way through.
					try{
						exportGridDataToExcel(status, report, wb, sheet,
								valueType, queryMaxRow, data, exportHiddenField,
								defaultCellStyles);
					}finally {
						try {
							List gridData = data.getData();
							if (gridData instanceof Closeable) {
								((Closeable) gridData).close();
							}
						} catch (Exception e) {
							// Close failures are only logged, so an exception thrown from the
							// write above is not replaced by one from close.
							Logger.getLogger(getClass()).error(e.getMessage(), e);
						}
					}
				}
			}

			if (showTail && !StringUtil.isNullOrEmpty(tailText) && !hasTemplate) {
				exportTailToExcel(wb, sheet, tailText);
			}
		} finally {
			// Restoring in finally keeps a failed export from leaving the session report with the
			// raised page size.
			report.setRowsPerPage(oldRowsPerPage);
			report.setRowsPerPageToViewState(oldRowsPerPage);
		}

		// Progress stops at 0.99 here. The cache resets below run only after the try returned
		// normally, and they let palette numbering start again at slot 8 for the next workbook.
		setExportProgress(status, 0.99);
		status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
		colorIndex = 0x8;
		colorIndexMap.clear();
		cellStyleMap.clear();
	}

	/**
	 * Fetches every row once, then writes it in chunks of the report's own rows-per-page. Each
	 * chunk becomes a separate grid with its own header row, followed by that chunk's charts when
	 * charts are shown. Header and parameters come before the first chunk and the tail after the
	 * last one.
	 */
	private void exportToExcelPageByPage(HSSFWorkbook wb, HSSFSheet sheet,
			JSONObject options, SimpleReportBO report,
			Map<String, HSSFCellStyle> defaultCellStyles) throws Exception {
		String headerText = options.optString("headerText");
		String tailText = options.optString("tailText");
		String valueType = options.optString("valueType");
		String chartAlign = options.optString("chartAlign", "bottom");
		int maxRow = options.optInt("maxRow");
		boolean exportHiddenField = false;
		if (options.has("exportHiddenField")) {
			exportHiddenField = options.getBoolean("exportHiddenField");
		}
		boolean[] shows = getShowValues(report);

		boolean showHead = shows[0];
		boolean showTail = shows[1];
		boolean showParam = shows[2];
		boolean showGrid = shows[3];
		boolean showChart = shows[4];

		JSONObject configObj = new JSONObject(report.getClientConfig());

		ExportStatus status = (ExportStatus) getStateModule().getSessionAttribute(
				ExportStatus.class.getSimpleName());
		if (status == null) {
			status = new ExportStatus();
		}

		if (showHead) {
			// Same fallback as in the grid-only writer: the configured header is used only when
			// the client sent none, and it is reduced to plain text for the cell.
			if ((headerText == null || headerText.equals(""))
					&& configObj.has("header")) {
				headerText = configObj.getString("header");
				headerText = replaceAllFunc(report, status, headerText);

				headerText = headerText.replaceAll("&nbsp;", "");
				headerText = headerText.replaceAll("\\<.*?>", "");
			}
		} else {
			headerText = null;
		}
		if (showTail) {
			if ((tailText == null || tailText.equals(""))
					&& configObj.has("tail")) {
				tailText = configObj.getString("tail");
				tailText = replaceAllFunc(report, status, tailText);

				tailText = tailText.replaceAll("&nbsp;", "");
				tailText = tailText.replaceAll("\\<.*?>", "");
			}
		} else {
			tailText = null;
		}

		int queryMaxRow = Math.min(
				65535,
				getUserManagerModule().getCurrentUserQueryMaxRow());
		if (maxRow != 0) {
			queryMaxRow = Math.min(queryMaxRow, maxRow);
		}

		status.setMessage(ExportMessage.EXECUTE_REPORT.toString());
		GridData totalData = null;
		try {
			// Rows are fetched whenever either the grid or the charts need them. Because the fetch
			// comes before the header is written, a failing query stops the export before any rows
			// reach the sheet.
			if (showGrid || showChart) {
				try {
					for (short index = 0; index < 100; index++) {
						HSSFFont font = wb.getFontAt(index);
						font.setFontName(StringUtil.getLanguageValue("Arial"));
						font.setFontHeightInPoints((short)12);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
				}

				totalData = report.getGridDataFromDatabase().toClean();
			}

			if (showHead && !StringUtil.isNullOrEmpty(headerText)) {
				exportHeaderToExcel(wb, sheet, headerText);
			}

			if (showParam) {
				Set<String> hideParamIds = arrayToSet(options
						.optJSONArray("needHiddenParamIds"));
				exportParamsToExcel(wb, sheet, report, hideParamIds);
			}

			if (totalData != null) {

				Iterator<List<CellData>> it = totalData.getData().iterator();
				int dataRowIndex = 0;

				// The report's configured page size is used here, not the raised one; it sets the
				// chunk size.
				int rowsPerPage = report.getRowsPerPage();
				List<List<CellData>> subData = new ArrayList<List<CellData>>();
				// A single drawing patriarch is created for the sheet and reused by every chunk's
				// charts.
				HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
				while (true) {
					// The loop continues only while four things hold: the row cap is not reached,
					// the source has rows, the sheet has room, and the user has not interrupted.
					boolean hasNext = (dataRowIndex <queryMaxRow) && it.hasNext()
							&& (nextExportRowIndex < 65535)
							&& !status.isInterrupted();
					// A chunk is written when it is full or the input has ended. For example, with
					// 20 rows per page and 45 rows, chunks of 20, 20 and 5 are written. With a
					// page size of 0 the size never matches after the first row, so everything
					// becomes one chunk and queryMaxRow is passed as its limit.
					if ((subData.size() == rowsPerPage) || (!hasNext)) {
						if (subData.size() > 0) {
							// Each chunk gets a new GridData that copies the source's labels,
							// names, headers and sort settings, so the grid writer sees the same
							// columns for every chunk.
							GridData data = new GridData();
							data.setColumnLabels(totalData.getColumnLabels());
							data.setColumnNames(totalData.getColumnNames());
							data.setHeaders(totalData.getHeaders());
							data.setOrderBys(totalData.getOrderBys());
							data.setStringHeaders(totalData.getStringHeaders());
							data.setData(subData);
							if (showGrid) {
								exportGridDataToExcel(status, report, wb,
										sheet, valueType, rowsPerPage > 0 ? rowsPerPage : queryMaxRow, data,
										exportHiddenField, defaultCellStyles);
							}

							if (showChart) {
								exportChartsToExcel(report, wb, sheet,
										patriarch, chartAlign, data);
							}
						}
						// The loop ends only here, after any rows left over have been written.
						if (!hasNext) {
							break;
						}
						subData = new ArrayList<List<CellData>>();
					}
					// This line is reached only when hasNext was true, so it.next() has a row to
					// return.
					dataRowIndex++;
					subData.add(it.next());
				}
			}

			if (showTail && !StringUtil.isNullOrEmpty(tailText)) {
				exportTailToExcel(wb, sheet, tailText);
			}

			// In this writer the final progress and the cache resets happen inside the try, before
			// the source list is closed.
			setExportProgress(status, 0.99);
			status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
			colorIndex = 0x8;
			colorIndexMap.clear();
			cellStyleMap.clear();
		} finally {
			// Closes the source list when it is Closeable. Any exception thrown while closing is
			// dropped.
			try {
				if (totalData != null) {
					List gridData = totalData.getData();
					if (gridData instanceof Closeable) {
						((Closeable) gridData).close();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves the cursor down one row and returns true. When the cursor is already at 65535 it stays
	 * there, a warning is logged and false is returned, which callers use to stop writing.
	 */
	private boolean incNextExportRowIndex() {
		boolean result = nextExportRowIndex < 65535;
		if (result) {
			nextExportRowIndex++;
		} else {
			log.warn("Rows too large.");
		}
		return result;
	}

	/**
	 * Progress only moves forward. For example, with the status at 0.6, a call with 0.5 leaves it
	 * at 0.6.
	 */
	private void setExportProgress(ExportStatus status, double progress) {
		if (progress > status.getProgress()) {
			status.setProgress(progress);
		}
	}

	/**
	 * Only "\r\n" splits the text, so a bare "\n" stays inside one cell. For example,
	 * "Title\r\nSub" fills column 0 of two rows starting at the cursor.
	 */
	private void exportHeaderToExcel(HSSFWorkbook wb, HSSFSheet sheet,
			String headerText) {
		String[] sArray = headerText.split("\r\n");
		short column = 0;
		for (int i = 0; i < sArray.length; i++) {
			HSSFRow titleRow = sheet.createRow(nextExportRowIndex);
			HSSFCell titleCell = titleRow.createCell(column,
					HSSFCell.CELL_TYPE_STRING);
			titleCell.setCellValue(new HSSFRichTextString(sArray[i]));
			incNextExportRowIndex();
		}
	}

	/**
	 * Walks the business view's parameter layout, a JSON array of rows whose entries carry an
	 * "id". Each parameter shown takes three columns: name, value and one empty gap. The set
	 * passed in is changed: every parameter whose isDisplay() is false is added to it.
	 */
	private void exportParamsToExcel(HSSFWorkbook wb, HSSFSheet sheet,
			SimpleReportBO report, Set<String> needHiddenParamIds) {
		for (ReportParameterBO param : report.getAllParams()) {
			if (!param.isDisplay()) {
				needHiddenParamIds.add(param.getId());
			}
		}
		String paramLayout = report.getBusinessView().getParamLayout();
		// paramLayout is parsed each time; each inner array is one printed row of parameters.
		JSONArray paramRows = JSONArray.fromString(paramLayout);

		int paramRowCount = 0;

		for (int i = 0; i < paramRows.length(); i++) {
			JSONArray rowParams = paramRows.getJSONArray(i);
			int fromCol = 0;
			boolean found = false;
			// The row is created at the cursor even if nothing ends up in it. The cursor moves
			// only when a parameter was written, so the next layout row is created at the same
			// index.
			HSSFRow paramRow = sheet.createRow(nextExportRowIndex);
			for (int j = 0; j < rowParams.length(); j++) {
				JSONObject paramJson = rowParams.getJSONObject(j);

				String id = paramJson.getString("id");
				// "EMPTY" marks a blank slot in the layout. Empty slots and hidden ids take no
				// columns.
				if (!id.equals("EMPTY") && !needHiddenParamIds.contains(id)) {
					// Ids starting with "APPARAM." come from the parameter panel, and their values
					// are read by reflection below.
					if(!id.startsWith("APPARAM."))
					{
						ReportParameterBO param = report.getParamById(id);
						if (param == null) {
							// An id the report does not know is skipped and does not use any
							// columns.
							continue;
						}
						HSSFCell paramName = paramRow.createCell(
								(short)fromCol, HSSFCell.CELL_TYPE_STRING);
						String alias = param.getAlias();
						if (StringUtil.isNullOrEmpty(alias)) {
							alias = param.getName();
						}
						paramName.setCellValue(new HSSFRichTextString(alias));

						HSSFCell paramValue = paramRow.createCell(
								(short)(fromCol + 1),
								HSSFCell.CELL_TYPE_STRING);
						// The display value is preferred; the raw value is used when the display
						// value is null or empty.
						String value = param.getDisplayValue();
						if (StringUtil.isNullOrEmpty(value)) {
							value = param.getValue();
						}
						paramValue.setCellValue(new HSSFRichTextString(value));
					}
					else
					{
						IParameter param = report.getParameterPanel().getParams().get(id);
						HSSFCell paramName = paramRow.createCell(
								(short)fromCol, HSSFCell.CELL_TYPE_STRING);
						String alias = param.getAlias();
						if (StringUtil.isNullOrEmpty(alias)) {
							alias = param.getName();
						}
						paramName.setCellValue(new HSSFRichTextString(alias));

						HSSFCell paramValue = paramRow.createCell(
								(short)(fromCol + 1),
								HSSFCell.CELL_TYPE_STRING);
						String value = null;
						try {
							// Calls the no-argument getCurrentDisplayValue and falls back to
							// getCurrentValue when the result is empty. Every reflection failure
							// is rethrown as REPORT_PARAM_NOT_EXIST.
							value = (String) param.getClass().getMethod("getCurrentDisplayValue",new Class<?>[]{}).invoke(param, new Object[]{});
							if (StringUtil.isNullOrEmpty(value)) {
								value = (String) param.getClass().getMethod("getCurrentValue").invoke(param);
							}
						} catch (IllegalArgumentException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (SecurityException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (IllegalAccessException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (InvocationTargetException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (NoSuchMethodException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						}
						paramValue.setCellValue(new HSSFRichTextString(value));
					}
					// paramRowCount counts layout rows that got at least one parameter, however
					// many parameters each row holds.
					if (!found) {
						found = true;
						paramRowCount++;
					}
					// Three parameters in one row land in columns 0–1, 3–4 and 6–7.
					fromCol += 3;
				}
			}
			if (found) {
				incNextExportRowIndex();
			}
		}
		// One blank row separates a non-empty parameter block from whatever comes next.
		if (paramRowCount != 0) {
			incNextExportRowIndex();
		}
	}

	/**
	 * Writes one grid block starting at the cursor. A header row of visible columns and jump
	 * columns comes first, then one row per data row, then the grand-total row, with each cell
	 * typed by its CellData type. Warning styles, borders and the configured merges are applied,
	 * and the cursor ends one row below the block.
	 */
	private void exportGridDataToExcel(ExportStatus status,
			SimpleReportBO report, HSSFWorkbook wb, HSSFSheet sheet,
			String valueType, int queryMaxRow, GridData data,
			boolean exportHiddenField,
			Map<String, HSSFCellStyle> defaultCellStyles) throws IOException {
		status.setMessage(ExportMessage.GET_GRID_DATA.toString());
		DataFormatBO formater = new DataFormatBO();
		List<ReportField> headerFields = data.getHeaders();
		// Headers fall back to the report's fields. When both are null the method returns without
		// writing anything, and the cursor does not move.
		if (headerFields == null) {
			if (report.getAllFields() == null)
				return;
			headerFields = report.getAllFields();
		}

		int totalColumnCount = headerFields.size();

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			// An empty client config is replaced by "{}" on the report itself, so later parses of
			// it succeed.
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());

		JSONObject gridProp = configObj.has("gridProp") ? configObj
				.getJSONObject("gridProp") : new JSONObject();

		JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp
				.getJSONObject("fieldProps") : new JSONObject();

		// Columns turned off in the web grid are recorded by their header index as a string key.
		// This happens only when hidden fields are not to be exported.
		java.util.Map<String, String> hiddenFields = new HashMap<>();
		if (!exportHiddenField) {
			for (int i = 0; i < totalColumnCount; i++) {
				String fieldId = headerFields.get(i).getId();
				if (fieldProps.has(fieldId)) {

					JSONObject propObj = fieldProps.getJSONObject(fieldId);

					String visibleKey = "visible";
					if (propObj.has(visibleKey) && !propObj.getBoolean(visibleKey)) {// 如果该列在web端暂时隐藏了则不导出
						hiddenFields.put(i + "", fieldId);
					}
				}
			}
		}
		int hiddenColumnCount = hiddenFields.size();
		// When a jump store is present, its transmit fields add extra columns to the right of the
		// visible ones.
		JumpStore jumpStore = report.getColJumpStore();

		int fromRow = nextExportRowIndex;

		HSSFCellStyle stringCellStyle = defaultCellStyles.get(CS_STRING);
		HSSFCellStyle dateCellStyle = defaultCellStyles.get(CS_DATE);
		HSSFCellStyle timeCellStyle = defaultCellStyles.get(CS_TIME);
		HSSFCellStyle datetimeCellStyle = defaultCellStyles.get(CS_DATETIME);
		HSSFCellStyle numericCellStyle = defaultCellStyles.get(CS_NUMERIC);

		// Only DOUBLE and INTEGER fields get their own number-format style. Those styles are given
		// the thin black border here.
		Map<ReportField, HSSFCellStyle> cellStyles = getFieldDataCellStyles(
				wb, headerFields, formater);

		short border = 0x1;
		short color = getCustomColorIndex(wb, "#000000");

		for (ReportField field : cellStyles.keySet()) {
			HSSFCellStyle cellStyle = cellStyles.get(field);
			setCellStyleBorder(cellStyle, border, color);
		}

		// The header row sits at the cursor. Visible headers are packed to the left with j, so
		// hidden columns leave no gap.
		HSSFRow headRow = sheet.createRow(fromRow);
		short j = 0;
		for (short i = 0; i < headerFields.size(); i++) {
			if (!hiddenFields.containsKey(i + "")) {
				ReportField head = headerFields.get(i);
				HSSFCell cell = headRow.createCell(j++, HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(new HSSFRichTextString(head.getAlias()));
				cell.setCellStyle(stringCellStyle);
			}
		}

		if (jumpStore != null) {
			// Jump headers start right after the visible columns. For example, 6 headers with 2
			// hidden put the jump headers in columns 4, 5 and so on.
			short i =(short)(totalColumnCount - hiddenColumnCount);
			for (String alias : jumpStore.getTransmitFieldAliasList()) {
				HSSFCell cell = headRow.createCell(i++, HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(new HSSFRichTextString(alias));
				cell.setCellStyle(stringCellStyle);
			}
		}

		// Warnings map a data row index in this block to a comma-separated list of warning ids.
		Map<Integer, String> warnIdMap = data.getWarnings();
		BusinessViewBO bizView = report.getBusinessView();

		int headRowNumber = 1;
		// minRow is used only as the logarithm base for progress. For example, a block starting at
		// row 3 gives 65535 − 3 − 1 = 65531.
		int minRow = 65535 - fromRow - headRowNumber;
		int dataBeginRow = fromRow + headRowNumber;
		// From here on the cursor tracks the data rows.
		nextExportRowIndex = dataBeginRow;
		int rowE = 0;

		status.setMessage(ExportMessage.ADD_TO_FILE.toString());
		SQLResultStore store = report.getStore();
		// 填充数据,包括总计,小计
		List<CellData> totalAllRow = store.getTotalAllCellData(true);
		if (totalAllRow.size() == 0) {
			totalAllRow = null;
		}
		Iterator<List<CellData>> it = data.getData().iterator();

		double baseProgress = status.getProgress();
		double targetProgress = 0.85;
		// Progress for this block runs from the current value up to 0.85. When the status has
		// already passed 0.85 it stays where it is.
		double deltaProgress = (baseProgress > targetProgress) ? 0
				: targetProgress - baseProgress;

		boolean isExportDispValue = valueType != null
				&& valueType.equalsIgnoreCase("displayValue");
		boolean isTotalFirst = false;
		SubtotalSetting sumSetting = report.getSubtotalSetting();
		// Total-first applies only when subtotals are enabled with a grand total that is set to
		// appear first.
		if (sumSetting != null && sumSetting.isTotal()
				&& sumSetting.isTotalFirst()) {
			isTotalFirst = true;
		}

		// The total row counts toward queryMaxRow like any data row. The loop also stops at the
		// sheet limit and when the user interrupts.
		for (int i = 0; (i < queryMaxRow) && ((it.hasNext()) || (totalAllRow != null))
				&& (fromRow + i + headRowNumber <= 65535)
				&& !status.isInterrupted() ; i++) {
			// When the cursor is full the method returns at once, so the merges and the final
			// blank row below are skipped.
			if (!incNextExportRowIndex()) {
				return;
			}
			List<CellData> row = null;
			boolean hasNext = it.hasNext();
			if (hasNext) {
				row = it.next();
			} else {
				row = totalAllRow;
				totalAllRow = null;
			}
			if (row == null) {
				return;
			}
			// Progress grows with log(i), so the early rows move it fastest. For example, with
			// base 0.1, delta 0.75 and minRow 65531, i = 256 gives about 0.1 + 0.75 × 0.5 = 0.475.
			// For i = 0 the logarithm is negative infinity, and setExportProgress ignores that.
			setExportProgress(status, baseProgress
					+ deltaProgress * (Math.log(i) / Math.log(minRow)));

			String[] warnIds = new String[0];

			// The key is the loop index i, which counts rows from 0 within this block.
			if (warnIdMap.containsKey(Integer.valueOf(i))) {
				warnIds = warnIdMap.get(i).split(",");
			}

			// rowE holds the last row position reached and is used later as the end of the merge
			// range.
			rowE = fromRow + i + headRowNumber;

			int rowN = rowE;
			// With total-first, every row is written one row lower and the last row written goes
			// to the first data row. For example, with the block at row 5, two data rows and a
			// total, the data goes to rows 7 and 8 and the total to row 6.
			if (isTotalFirst) {
				if (!it.hasNext() && totalAllRow == null)
					rowN = fromRow + headRowNumber;// 总计在第一行时,最后一行不需要+1
				else {
					rowN++;
				}
			}
			HSSFRow dataRow = sheet.createRow(rowN);
			short dataCol = 0;
			// dataCol advances only for visible columns, so the data stays lined up under the
			// packed header.
			for (short colIdx = 0; colIdx < headerFields.size(); colIdx++) {
				if (!hiddenFields.containsKey(colIdx + "")) {
					// The row is read by header index; a null or untyped cell leaves its column empty.
					CellData cell = row.get(colIdx);
					if ((cell == null) || (cell.getType() == null)) {
						dataCol++;
						continue;
					}
					String fieldId = headerFields.get(colIdx).getId();
					HSSFCell dataCell = dataRow.createCell(dataCol++);

					String formatName = headerFields.get(colIdx).getDataFormat();
					boolean isDefaultFormat = true;
					// When the field's format is the default for the cell type, date-like values
					// are stored as real Excel dates. Otherwise the formatted display text is
					// stored.
					if (!StringUtil.isNullOrEmpty(formatName)) {
						isDefaultFormat = formater.isDefaultFormat(formatName, cell.getType());
					}
					switch (cell.getType()) {
					case DATE:
						// In display-value mode a DATE cell gets its display text. The DATETIME
						// and TIME branches below do not check this flag.
						if (isExportDispValue) { // 按照显示值的逻辑
							dataCell.setCellStyle(getCellStyle(wb,
									dateCellStyle, bizView, warnIds, fieldId));
							dataCell.setCellValue(cell.getDisplayValue());
						} else { // 一般保存日期类型
							dataCell.setCellStyle(getCellStyle(wb,
									dateCellStyle, bizView, warnIds, fieldId));
							if (cell.getDateValue() != null) {
								if (isDefaultFormat) {
									dataCell.setCellValue(cell.getDateValue());
								} else {
									dataCell.setCellValue(cell
											.getDisplayValue());
								}
							} else {
								dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
						}
						break;
					case DATETIME:
						dataCell.setCellStyle(getCellStyle(wb, datetimeCellStyle,
								bizView, warnIds, fieldId));
						if (cell.getDateValue() != null) {
							if (isDefaultFormat) {
								dataCell.setCellValue(cell.getDateValue());
							} else {
								String displayValue = cell.getDisplayValue();
								// With a custom format, a display value that is just
								// year-month-day digits (for example yy-m-d or yyyy-mm-dd) is
								// stored as a real date with the date-only style. Any other
								// display text is stored as a string.
								java.util.regex.Pattern p = java.util.regex.Pattern.compile("((19|20)?\\d\\d)-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])");
								Matcher match = p.matcher(displayValue);
								boolean matched = match.matches();
								if (matched) {
									dataCell.setCellStyle(getCellStyle(wb, dateCellStyle, bizView, warnIds, fieldId));
									dataCell.setCellValue(cell.getDateValue());
								}
								else
								{
									dataCell.setCellValue(displayValue);
								}
							}
						} else {
							dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
						}
						break;
					case TIME:
						dataCell.setCellStyle(getCellStyle(wb, timeCellStyle,
								bizView, warnIds, fieldId));
						if (cell.getDateValue() != null) {
							if (isDefaultFormat) {
								dataCell.setCellValue(cell.getDateValue());
							} else {
								dataCell.setCellValue(cell.getDisplayValue());
							}
						} else {
							dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
						}
						break;
					case STRING:
						dataCell.setCellStyle(getCellStyle(wb, stringCellStyle,
								bizView, warnIds, fieldId));
						dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						dataCell.setCellValue(new HSSFRichTextString(cell
								.getDisplayValue()));
						break;
					case DOUBLE:
						// For DOUBLE cells in display-value mode, the display text is parsed
						// first. If it parses and the field has its own style, the raw value times
						// the field scale is stored with the field's decimal format. If it parses
						// but there is no field style, the parsed value is stored. Text that does
						// not parse, such as "1,234.50", is stored as a string.
						dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						dataCell.setCellStyle(getCellStyle(wb, numericCellStyle,
								bizView, warnIds, fieldId));
						if (isExportDispValue) {
							String dblStr = cell.getDisplayValue();
							if (dblStr != null) {
								try {
									double value = Double.parseDouble(dblStr);
									HSSFCellStyle tempdouble = null;
									if (colIdx < headerFields.size()) {
										tempdouble = cellStyles
												.get(headerFields.get(colIdx));
									}
									if (tempdouble != null) {
										double doublevalue = cell
												.getDoubleValue();
										HSSFCellStyle cellstyle = getCellStyle(
												wb, tempdouble, bizView,
												warnIds, fieldId);
										String decimal = formater
												.getFieldDecimal(headerFields.get(colIdx));
										HSSFDataFormat format = wb
												.createDataFormat();
										cellstyle.setDataFormat(format
												.getFormat(decimal));
										dataCell.setCellStyle(cellstyle);
										double scale = formater
												.getFieldScale(headerFields
														.get(colIdx));
										// The stored number is the raw double times getFieldScale.
										// For example, a raw 1500 with a scale of 0.001 is stored
										// as 1.5.
										dataCell.setCellValue(doublevalue
												* scale);
									} else {
										dataCell.setCellValue(value);
									}
								} catch (Exception e) {
									dataCell.setCellValue(dblStr);
								}
							} else {
								dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
						} else {
							double doublevalue = cell.getDoubleValue();
							dataCell.setCellValue(doublevalue);
						}
						break;
					case INTEGER:
						dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						dataCell.setCellStyle(getCellStyle(wb, numericCellStyle,
								bizView, warnIds, fieldId));
						if (isExportDispValue) {
							String intStr = cell.getDisplayValue();
							if (intStr != null) {
								try {
									// Integer.parseInt rejects text such as "1,234" or "12.5", and
									// such text is stored as a string. Values that parse are
									// scaled in the same way as DOUBLE cells.
									int value = Integer.parseInt(intStr);
									HSSFCellStyle tempint = null;
									if (colIdx < headerFields.size()) {
										tempint = cellStyles
												.get(headerFields.get(colIdx));
									}
									if (tempint != null) {
										int intvalue = cell.getIntValue();
										double scale = formater
												.getFieldScale(headerFields
														.get(colIdx));
										dataCell.setCellStyle(getCellStyle(wb,
												tempint, bizView, warnIds,
												fieldId));
										dataCell.setCellValue(intvalue * scale);
									} else {
										dataCell.setCellValue(value);
									}
								} catch (Exception e) {
									dataCell.setCellValue(intStr);
								}
							} else {
								dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
						} else {
							dataCell.setCellValue(cell.getIntValue());
						}
						break;
					case LONG:
						// LONG follows the same rules as INTEGER, but parses and reads the value
						// as a long.
						dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						dataCell.setCellStyle(getCellStyle(wb, numericCellStyle,
								bizView, warnIds, fieldId));
						if (isExportDispValue) {
							String intStr = cell.getDisplayValue();
							if (intStr != null) {
								try {
									long value = Long.parseLong(intStr);
									HSSFCellStyle tempint = null;
									if (colIdx < headerFields.size()) {
										tempint = cellStyles
												.get(headerFields.get(colIdx));
									}
									if (tempint != null) {
										long intvalue = cell.getLongValue();
										double scale = formater
												.getFieldScale(headerFields
														.get(colIdx));
										dataCell.setCellStyle(getCellStyle(wb,
												tempint, bizView, warnIds,
												fieldId));
										dataCell.setCellValue(intvalue * scale);
									} else {
										dataCell.setCellValue(value);
									}
								} catch (Exception e) {
									dataCell.setCellValue(intStr);
								}
							} else {
								dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
							}
						} else {
							dataCell.setCellValue(cell.getLongValue());
						}
						break;
					default:
						break;
					}
					// Whatever style the cell ended up with gets the border. Any failure here is
					// ignored, so the cell keeps its value.
					try {
						HSSFCellStyle cellStyle = dataCell.getCellStyle();
						setCellStyleBorder(cellStyle, border, color);
						dataCell.setCellStyle(cellStyle);
					} catch (Exception e) {
					}
				}
			}

			// For each data row, the values of the columns related to the jump store are collected
			// as lookup keys, and the values found are appended to the row.
			if ((jumpStore != null)
					&& (jumpStore.getTransmitFieldList().size() > 0)) {
				List<String> keyId = new ArrayList<String>();
				List<String> keyVal = new ArrayList<String>();
				List<ReportField> fields = report.getAllFields();
				for (int colIdx = 0; colIdx < fields.size(); colIdx++) {
					String tempId = fields.get(colIdx).getId();
					if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
						keyId.add(tempId);
						// The row is indexed by position in report.getAllFields() here, not by the
						// header list used above.
						keyVal.add(row.get(colIdx).getDisplayValue());
					}
				}
				List<String> vals = jumpStore.getRowData(keyId, keyVal);
				if (vals != null) {
					// Jump values go after the visible columns, under their headers.
					short jumpCol = (short) (totalColumnCount - hiddenColumnCount - 1);
					for (int valIdx = 0; valIdx < vals.size(); valIdx++) {
						jumpCol++;
						String displayValue = vals.get(valIdx);
						HSSFCell dataCell = dataRow.createCell(jumpCol);
						dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						dataCell.setCellValue(new HSSFRichTextString(
								displayValue));
					}
				}
			}
		}

		status.setMessage(ExportMessage.MERGE_REGION.toString());

		// Merging runs only when all three keys are present. The range covers sheet columns 0 to
		// mergeMaxCol − 1 of the data rows; these are positions after hidden columns were removed.
		if (gridProp.has("mergeMaxCol") && gridProp.has("mergeZ")
				&& gridProp.has("mergeH")) {
			int mergeMaxCol = gridProp.getInt("mergeMaxCol");
			boolean mergeZ = gridProp.getBoolean("mergeZ");
			boolean mergeH = gridProp.getBoolean("mergeH");
			if (mergeZ) {
				// The vertical pass runs first because the horizontal passes read the cellProps
				// markers it leaves.
				addMergedRegionRowForExcel(sheet, dataBeginRow, rowE, 0,
						mergeMaxCol - 1);
			}
			if (mergeH) {
				addMergedRegionColForExcel(sheet, dataBeginRow, rowE, 0,
						mergeMaxCol - 1);
				addMergedRegionColGForExcel(sheet, dataBeginRow, rowE, 0,
						mergeMaxCol - 1);
			}
		}

		// Leaves one blank row below the grid.
		incNextExportRowIndex();
	}

	/**
	 * Writes the tail lines like the header, but stops as soon as the cursor cannot move further.
	 */
	private void exportTailToExcel(HSSFWorkbook wb, HSSFSheet sheet,
			String tailText) {
		String[] sArray = tailText.split("\r\n");
		short column = 0;
		for (int i = 0; i < sArray.length; i++) {
			HSSFRow titleRow = sheet.createRow(nextExportRowIndex);
			HSSFCell titleCell = titleRow.createCell(column,
					HSSFCell.CELL_TYPE_STRING);
			titleCell.setCellValue(new HSSFRichTextString(sArray[i]));
			boolean b = incNextExportRowIndex();
			if (!b) {
				break;
			}
		}
	}

	/**
	 * Writes the header and tail as HTML, then the parameter table and a single grid table into
	 * the document. The report's page size is raised to the row cap while this runs and restored
	 * in finally. Progress is set at fixed points along the way.
	 */
	private void exportToDocGridOnly(Document doc, JSONObject options,
			SimpleReportBO report) throws Exception {
		String headerHtml = options.optString("headerHtml");
		String tailHtml = options.optString("tailHtml");
		String valueType = options.optString("valueType");
		int maxRow = options.optInt("maxRow");
		Set<String> needHiddenParamIds = arrayToSet(options
				.optJSONArray("needHiddenParamIds"));
		String pageId = options.optString("pageId");

		boolean[] shows = getShowValues(report);

		boolean showHead = shows[0];
		boolean showTail = shows[1];
		boolean showParam = shows[2];
		boolean showGrid = shows[3];
		boolean showChart = shows[4];

		int queryMaxRow = Math.min(
				65535,
				getUserManagerModule().getCurrentUserQueryMaxRow());
		if (maxRow != 0) {
			queryMaxRow = Math.min(queryMaxRow, maxRow);
		}
		int oldRowsPerPage = report.getRowsPerPage();
		// Same page-size raise as in the Excel grid-only writer, so page 0 holds up to queryMaxRow
		// rows.
		report.setRowsPerPage(queryMaxRow);
		report.setRowsPerPageToViewState(queryMaxRow);

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());

		ExportStatus status = (ExportStatus) getStateModule().getSessionAttribute(
				ExportStatus.class.getSimpleName());
		if (status == null) {
			status = new ExportStatus();
		}

		status.setMessage(ExportMessage.ADD_TO_FILE.toString());

		// The user's locale is used for the localized status messages set below.
		Locale locale = FreeQueryModule.getInstance().getUserLocale();
		try {
			if (showHead) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingheaderinformation}", locale));
				if (StringUtil.isNullOrEmpty(headerHtml) && configObj.has("header")) {
					headerHtml = configObj.getString("header");
					headerHtml = replaceAllFunc(report, status, headerHtml);
				}
				// For PDF, a line break and a space are added so the header is set apart from the
				// next block.
				if (exportType == ExportType.PDF) {
					headerHtml += "<BR>&nbsp;";
				}
				exportHtmlToDoc(doc, headerHtml);
			}
			setExportProgress(status, 0.02);

			if (showParam) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingparameterinformation}", locale));
				exportParamsToDoc(doc, report, status, needHiddenParamIds);
			}
			setExportProgress(status, 0.05);

			if (showGrid) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingformdatainformation}", locale));
				// Reads page 0 of the report after the page size was raised.
				GridData gridData = report.getGridData(0).toClean();
				exportGridDataToDoc(status, report, doc, valueType,
						queryMaxRow, gridData, pageId);
			}
			// Two progress steps in a row. Each one moves progress only forward.
			setExportProgress(status, 0.8);
			setExportProgress(status, 0.9);

			if (showTail) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingfooterinformation}", locale));
				if (StringUtil.isNullOrEmpty(tailHtml) && (configObj.has("tail"))) {
					tailHtml = configObj.getString("tail");
					tailHtml = replaceAllFunc(report, status, tailHtml);
				}
				exportHtmlToDoc(doc, tailHtml);
			}
			setExportProgress(status, 0.92);
			status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
		} finally {
			report.setRowsPerPage(oldRowsPerPage);
			report.setRowsPerPageToViewState(oldRowsPerPage);

			// 0.99 is set in finally, so it is reached even when the export fails.
			setExportProgress(status, 0.99);
		}
	}
	/**
	 * 分页导出时候不用一次获取报表全部数据，只能分页逐步获取，获取到内存中
	 *
	 * @param doc
	 * @param options
	 * @param report
	 * @throws Exception
	 */
	private void exportToDocPageByPage(Document doc, JSONObject options,
			SimpleReportBO report) throws Exception {
		String headerHtml = options.optString("headerHtml");
		String tailHtml = options.optString("tailHtml");
		String valueType = options.optString("valueType");
		int maxRow = options.optInt("maxRow");
		Set<String> needHiddenParamIds = arrayToSet(options
				.optJSONArray("needHiddenParamIds"));
		String pageId = options.optString("pageId");
		String chartAlign = options.optString("chartAlign");

		boolean[] shows = getShowValues(report);

		boolean showHead = shows[0];
		boolean showTail = shows[1];
		boolean showParam = shows[2];
		boolean showGrid = shows[3];
		boolean showChart = shows[4];

		int queryMaxRow = Math.min(
				65535,
				getUserManagerModule().getCurrentUserQueryMaxRow());
		if (maxRow != 0) {
			queryMaxRow = Math.min(queryMaxRow, maxRow);
		}

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());

		ExportStatus status = (ExportStatus) getStateModule().getSessionAttribute(
				ExportStatus.class.getSimpleName());
		if (status == null) {
			status = new ExportStatus();
		}

		status.setMessage(ExportMessage.ADD_TO_FILE.toString());
		Locale locale = FreeQueryModule.getInstance().getUserLocale();
		try {
			if (showHead) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingheaderinformation}", locale));
				// Unlike the grid-only writer, the configured header is used only when its text is
				// non-empty, not just when the key exists.
				if (StringUtil.isNullOrEmpty(headerHtml)
						&& !StringUtil
								.isNullOrEmpty(configObj.optString("header"))) {
					headerHtml = configObj.getString("header");
					headerHtml = replaceAllFunc(report, status, headerHtml);
				}
				if (exportType == ExportType.PDF) {
					headerHtml += "<BR>&nbsp;";
				}
				exportHtmlToDoc(doc, headerHtml);
			}
			setExportProgress(status, 0.02);

			if (showParam) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingparameterinformation}", locale));
				exportParamsToDoc(doc, report, status, needHiddenParamIds);
			}
			setExportProgress(status, 0.05);

			String gridMsg = StringUtil.replaceLanguage(
					"${Exportingformdatainformation}", locale);
			if (showGrid || showChart) {
				int rowsCount = 0;
				int rowsPerPage = report.getRowsPerPage();
				// Pages are fetched one at a time with the report's own page size, and totalPages
				// is read at that size.
				int totalPages = report.getTotalPages();

				for (int i = 0; i < totalPages; i++) {
					GridData gridData = report.getGridData(i).toClean();
					int rows = gridData.getData().size();
					// An empty page ends the loop and moves progress to 0.6.
					if (rows == 0) {
						setExportProgress(status, 0.6);
						break;
					}
					// The last page is trimmed so the total never goes over the cap. For example,
					// with a cap of 100, 80 rows already written and a page of 30 rows, 10 rows
					// are dropped and 20 are kept.
					if (rowsCount + rows > queryMaxRow) {
						List<List<CellData>> data = gridData.getData();
						while (rowsCount + data.size() > queryMaxRow) {
							data.remove(data.size() - 1);
						}
						rows = data.size();
					}
					rowsCount += rows;
					// "top" places the charts before the grid. Any other value, including the
					// empty string that optString returns for a missing key, places them after.
					if (chartAlign.equals("top")) {
						if (showChart) {
							exportChartsToDoc(status, report, doc, gridData);
						}

						if (showGrid) {
							status.setMessage(gridMsg);
							// The page's own row count is passed as the limit, so
							// exportGridDataToDoc trims nothing more.
							exportGridDataToDoc(status, report, doc, valueType,
									rows, gridData, pageId);
						}
					} else {
						if (showGrid) {
							status.setMessage(gridMsg);
							exportGridDataToDoc(status, report, doc, valueType,
									rows, gridData, pageId);
						}

						if (showChart) {
							exportChartsToDoc(status, report, doc, gridData);
						}
					}

					// Page progress runs from 0.5 toward 0.6.
					setExportProgress(status, 0.5 + 0.1 * ((double) i / totalPages));
					if (rowsCount >= queryMaxRow) {
						break;
					}
					// A new page follows each page written, including the last one when the loop
					// ends normally. The cap check just above skips it when the cap was reached.
					doc.newPage();
				}
			}
			setExportProgress(status, 0.9);

			if (showTail) {
				status.setMessage(StringUtil.replaceLanguage(
						"${Exportingfooterinformation}", locale));
				if (StringUtil.isNullOrEmpty(tailHtml)
						&& !StringUtil
								.isNullOrEmpty(configObj.optString("tail"))) {
					tailHtml = configObj.getString("tail");
					tailHtml = replaceAllFunc(report, status, tailHtml);
				}
				exportHtmlToDoc(doc, tailHtml);
			}
			setExportProgress(status, 0.92);

			status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
		} finally {
			setExportProgress(status, 0.99);
		}
	}

	/**
	 * Any failure while parsing the HTML is ignored and the export continues.
	 */
	private void exportHtmlToDoc(Document doc, String htmlCode) {
		try {
			ExportUtil.parseHtmlByHandler(doc, htmlCode);
		} catch (Exception e) {
		}
	}

	/**
	 * The report is stored in the session under the client id. If it is missing,
	 * EXPORT_REPORT_NOT_FOUND is thrown with the id as detail.
	 */
	private SimpleReportBO getReport(String clientId) {
		SimpleReportBO report = (SimpleReportBO) getStateModule().getSessionAttribute(clientId);
		if (report == null) {
			throw new QuararixException(FreeQueryErrorCode.EXPORT_REPORT_NOT_FOUND)
					.setDetail(clientId);
		}
		return report;
	}

	private IStateModule getStateModule() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	private IUserManagerModule getUserManagerModule() {
		return FreeQueryModule.getInstance().getUserManagerModule();
	}


	/**
	 * Adds up the relative widths of the visible columns and of the jump columns, using 80 px for
	 * any column without a "width" property. The result is never below defaultWidth. For example,
	 * three columns with no properties give three times getRelativeWidth(80), or defaultWidth when
	 * that is larger.
	 */
	public float getReportGridWidth(SimpleReportBO report, float defaultWidth) {
		GridData gridData = report.getGridData(0);
		List<ReportField> headers = gridData.getHeaders();

		if (headers == null) {
			if (report.getAllFields() == null)
				return defaultWidth;
			headers = report.getAllFields();
		}
		int totalColumnCount = headers.size();

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());

		JSONObject gridProp = configObj.has("gridProp") ? configObj
				.getJSONObject("gridProp") : new JSONObject();
		JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp
				.getJSONObject("fieldProps") : new JSONObject();

		// Jump columns have no field properties, so each one takes the default width.
		int transCount = report.getColJumpStore() == null ? 0 : report.getColJumpStore().getTransmitFieldList().size();
		float totalWidth = 0.0F;
		for (int i = 0; i < totalColumnCount + transCount; i++) {
			boolean setted = false;
			float columnWidth = 0.0F;
			if (i < totalColumnCount) {
				String outFieldId = headers.get(i).getId();

				if (fieldProps.has(outFieldId)) {
					JSONObject propObj = fieldProps.getJSONObject(outFieldId);
					String visibleKey = "visible";
					if (propObj.has(visibleKey) && !propObj.getBoolean(visibleKey)) {// 如果该列在web端暂时隐藏了则不导出
						// Hidden columns add no width at all.
						continue;
					}

					columnWidth = ExportUtil
							.getRelativeWidth(propObj.has("width") ? propObj
									.getInt("width") : 80.0F);

					setted = true;
				}
			}
			if (!setted) {
				columnWidth = ExportUtil.getRelativeWidth(80.0F);
			}
			totalWidth += columnWidth;
		}

		return Math.max(totalWidth, defaultWidth);
	}

	/**
	 * Every part is shown unless the layout's "viewState" array has an entry with that id and
	 * "checked" set to false. The result is ordered head, tail, param, grid, chart. For example,
	 * [{"id":"_graph","checked":false}] turns off only the chart.
	 */
	public static boolean[] getShowValues(SimpleReportBO report) {
		boolean showHead = true;
		boolean showTail = true;
		boolean showParam = true;
		boolean showGrid = true;
		boolean showChart = true;

		String layoutConfig = report.getLayout();
		if (!StringUtil.isNullOrEmpty(layoutConfig)) {
			JSONObject layoutObj = new JSONObject(layoutConfig);
			if (layoutObj.has("viewState")) {
				JSONArray viewState = layoutObj.getJSONArray("viewState");

				for (int i = 0; i < viewState.length(); i++) {
					JSONObject viewObj = viewState.getJSONObject(i);
					// Entries missing either key are ignored, and "checked": true changes nothing.
					if ((viewObj.has("id")) && (viewObj.has("checked"))) {
						boolean show = viewObj.getBoolean("checked");
						if (!show) {
							String id = viewObj.getString("id");
							if ("_trHeader".equals(id))
								showHead = false;
							else if ("_trTail".equals(id))
								showTail = false;
							else if ("_trParam".equals(id))
								showParam = false;
							else if ("_query_grid".equals(id))
								showGrid = false;
							else if ("_graph".equals(id)) {
								showChart = false;
							}
						}
					}
				}
			}
		}

		return new boolean[] { showHead, showTail, showParam, showGrid,
				showChart };
	}

	/**
	 * Fills a template sheet. Fixed cells are filled at their own positions and headers at the
	 * positions the template gives. Data goes from the template's first data row, each field in
	 * its mapped column. The template's tail rows are shifted below the data and then filled.
	 * Styles come from the template's first data row and are cloned only when a cell needs a
	 * different format or alignment.
	 */
	private void exportGridDataToExcelWithTemplate(ExportStatus status,
			SimpleReportBO report, HSSFWorkbook wb, HSSFSheet sheet,
			ExcelTemplateDefine template, String valueType, int queryMaxRow,
			GridData data) throws IOException {
		status.setMessage(ExportMessage.GET_GRID_DATA.toString());

		JumpStore jumpStore = report.getColJumpStore();

		List<ReportField> headers = data.getHeaders();
		if (headers == null) {
			if (report.getAllFields() == null)
				return;
			headers = report.getAllFields();
		}
		// The template needs the field list to resolve header and data columns for each field.
		template.setReportFields(headers);

		int fromRow = template.getFirstDataRow();

		HSSFRow row = null;

		List<AdditionalData> fixedData = template.getFixedData();
		// Fixed cells use their absolute row: start 0 and offset 0 leave tmpData.row unchanged.
		fillAddtionalDataToExcel(sheet, 0, fixedData, report, 0);

		List<AdditionalData> tails = template.getTailData();

		HSSFRow headRow = null;
		// Each header is written where the template places it. headRow ends up as the row of the
		// last header that was placed, and jump headers go on that row.
		for (short i = 0; i < headers.size(); i++) {
			ReportField head = headers.get(i);
			Position pos = template.getHeaderPosition(head);
			if (pos != null) {
				headRow = sheet.getRow(pos.getRow());
				if (headRow == null) {
					headRow = sheet.createRow(pos.getRow());
				}
				HSSFCell cell = headRow.getCell(pos.getCol());
				if (cell == null) {
					cell = headRow.createCell(pos.getCol());
				}
				cell.setCellValue(new HSSFRichTextString(head.getAlias()));
			}
		}
		if ((jumpStore != null) && (headRow != null)) {
			// Jump headers start at column headers.size() on that row.
			short i = (short)headers.size();
			for (String alias : jumpStore.getTransmitFieldAliasList()) {
				HSSFCell cell = headRow.createCell(i++, HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(new HSSFRichTextString(alias));
			}
		}
		int lastDataRow = 0;
		// lastDataRow is capped at 65520, which leaves room below the data. The cursor is set two
		// rows below it.
		if (fromRow + data.getData().size() <= 65520) {
			lastDataRow = fromRow + data.getData().size();
		} else {
			lastDataRow = 65520;
		}
		nextExportRowIndex = lastDataRow + 2;

		// A template without a tail (tail start 0) has no rows to move.
		if (template.getTailStartRow() > 0 && lastDataRow - template.getTailStartRow() != 0) {
			// Moves the 16 rows from the tail start by the distance to lastDataRow. For example, a
			// tail at row 10 with data from row 8 and 50 rows gives lastDataRow 58, so rows 10–25
			// move down 48 to rows 58–73.
			sheet.shiftRows(template.getTailStartRow(),
					template.getTailStartRow() + 15, lastDataRow
							- template.getTailStartRow());
		}

		// These fallback styles carry a format but no border, unlike the defaults built in
		// exportToExcel.
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

		HSSFCellStyle dateCellStyle = wb.createCellStyle();
		dateCellStyle.setDataFormat(wb.createDataFormat().getFormat(
				"yyyy-m-d"));

		HSSFCellStyle timeCellStyle = wb.createCellStyle();
		timeCellStyle.setDataFormat(wb.createDataFormat().getFormat(
				"h:mm:ss"));

		HSSFCellStyle datetimeCellStyle = wb.createCellStyle();
		datetimeCellStyle.setDataFormat(wb
				.createDataFormat().getFormat("yyyy-m-d h:mm"));

		// Each field's style is taken from its cell in the template's first data row, before the
		// data overwrites that row.
		Map<ReportField, HSSFCellStyle> cellStyles = getFieldDataCellStyles(
				sheet, template, headers, fromRow);

		// Denominator for progress. With no data rows the loop does not run, so it is never used.
		int minRow = Math.min(data.getData().size(), 65520 - fromRow);
		int rowB = fromRow;
		int rowE = 0;
		// colB records the first sheet column that receives data and becomes the left edge of the
		// merge range.
		int colB = -1;

		status.setMessage(ExportMessage.ADD_TO_FILE.toString());
		for (int i = 0; (i < data.getData().size())
				&& (fromRow + i <= 65520)
				&& !status.isInterrupted(); i++) {
			List<CellData> r = data.getData().get(i);
			// Progress runs linearly from 0 to 0.9. For example, row 50 of 100 gives 0.45.
			setExportProgress(status, 0.9 * i / minRow);

			int rownum = fromRow + i;
			if (rownum > 65535) {
				log.warn("Rows too large.");
				break;
			}
			row = sheet.createRow(fromRow + i);
			rowE = fromRow + i;

			// Cells are read by header position, and the template maps each field to a sheet
			// column. A mapped column of −1 means the field is not in the template and it is
			// skipped.
			for (short j = 0; j < r.size(); j++) {
				CellData cell = r.get(j);
				if ((cell == null) || (cell.getType() == null)) {
					continue;
				}

				ReportField field = headers.get(j);
				short dataCol = template.getDataColumn(field);
				if (dataCol == -1) {
					continue;
				}

				if (colB == -1)
					colB = dataCol;
				// Column width is measured in 1/256 of a character, so 2048 gives a hidden column
				// about 8 characters of width.
				if (sheet.getColumnWidth(dataCol) <= 0) {
					sheet.setColumnWidth(dataCol, (short)2048
							);
				}

				HSSFCell dataCell = row.getCell(dataCol);
				if (dataCell == null) {
					dataCell = row.createCell(dataCol);
				}

				HSSFCellStyle tmpStyle = null;
				tmpStyle = cellStyles.get(field);
				if (tmpStyle != null) {
					dataCell.setCellStyle(tmpStyle);
				}

				switch (cell.getType()) {
				case DATE:
					// When the template style has a different number format, it is cloned with the
					// date format and the clone replaces the field's entry in cellStyles. Later
					// rows reuse that clone instead of cloning again. The cell itself gets the
					// display text, not a date value.
					if (tmpStyle == null) {
						dataCell.setCellStyle(dateCellStyle);
					} else if (tmpStyle.getDataFormat() != dateCellStyle
							.getDataFormat()) {
						tmpStyle = cloneStyle(wb, tmpStyle);
						tmpStyle.setDataFormat(dateCellStyle.getDataFormat());
						cellStyles.put(field, tmpStyle);
						dataCell.setCellStyle(tmpStyle);
					}
					if (cell.getDateValue() != null)
						dataCell.setCellValue(cell.getDisplayValue());
					else {
						dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					}
					break;
				case DATETIME:
					if (tmpStyle == null) {
						dataCell.setCellStyle(datetimeCellStyle);
					} else if (tmpStyle.getDataFormat() != datetimeCellStyle
							.getDataFormat()) {
						tmpStyle = cloneStyle(wb, tmpStyle);
						tmpStyle.setDataFormat(datetimeCellStyle.getDataFormat());
						cellStyles.put(field, tmpStyle);
						dataCell.setCellStyle(tmpStyle);
					}
					if (cell.getDateValue() != null)
						dataCell.setCellValue(cell.getDisplayValue());
					else {
						dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					}
					break;
				case TIME:
					if (tmpStyle == null) {
						dataCell.setCellStyle(timeCellStyle);
					} else if (tmpStyle.getDataFormat() != timeCellStyle
							.getDataFormat()) {
						tmpStyle = cloneStyle(wb, tmpStyle);
						tmpStyle.setDataFormat(timeCellStyle.getDataFormat());
						cellStyles.put(field, tmpStyle);
						dataCell.setCellStyle(tmpStyle);
					}
					if (cell.getDateValue() != null) {
						dataCell.setCellValue(cell.getDisplayValue());
					} else
						dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					break;
				case STRING:
					if (tmpStyle == null) {
						// For strings, only a template style with a different alignment is cloned;
						// its other settings are kept.
						dataCell.setCellStyle(stringCellStyle);
					} else if (tmpStyle.getAlignment() != stringCellStyle
							.getAlignment()) {
						tmpStyle = cloneStyle(wb, tmpStyle);
						tmpStyle.setAlignment(stringCellStyle.getAlignment());
						cellStyles.put(field, tmpStyle);
						dataCell.setCellStyle(tmpStyle);
					}

					dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
					dataCell.setCellValue(new HSSFRichTextString(cell
							.getDisplayValue()));
					break;
				case DOUBLE:
				case LONG:
					dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					// In display-value mode the commas are removed before parsing. For example,
					// "1,234.5" is stored as 1234.5, and text that still does not parse is stored
					// as a string.
					if ((valueType != null) && valueType.equalsIgnoreCase("displayValue")) {
						if(cell.getDisplayValue() != null){
							String str = cell.getDisplayValue();
							try {
								dataCell.setCellValue(Double.parseDouble(str.replace(",", "")));
							} catch (Exception e) {
								dataCell.setCellValue(str);
							}
						}else
							dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					} else {
						dataCell.setCellValue(cell.getDoubleValue());
					}
					break;
				case INTEGER:
					dataCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
					if ((valueType != null)
							&& (valueType.equalsIgnoreCase("displayValue"))) {
						if(cell.getDisplayValue() != null){
							String str = cell.getDisplayValue();
							try {
								// "1,234" becomes 1234, while "12.5" does not parse and is stored
								// as text.
								dataCell.setCellValue(Integer.parseInt(str.replace(",", "")));
							} catch (Exception e) {
								dataCell.setCellValue(str);
							}
						}else
							dataCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
					} else {
						dataCell.setCellValue(cell.getIntValue());
					}
					break;
				default:
					break;
				}

			}

			// Jump values are looked up as in the plain grid writer and written from column
			// r.size(), just right of the row's last source column.
			if ((jumpStore != null)
					&& (jumpStore.getTransmitFieldList().size() > 0)) {
				List<String> keyId = new ArrayList<String>();
				List<String> keyVal = new ArrayList<String>();
				List<ReportField> fields = report.getAllFields();
				for (int j = 0; j < fields.size(); j++) {
					String tempId = fields.get(j).getId();
					if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
						keyId.add(tempId);
						keyVal.add(r.get(j).getDisplayValue());
					}
				}
				List<String> vals = jumpStore.getRowData(keyId, keyVal);
				if (vals != null) {
					short j = (short)(r.size() - 1);
					for (int k = 0; k < vals.size(); k++) {
						j++;
						String displayValue = vals.get(k);
						HSSFCell dataCell = row.createCell(j);
						dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
						dataCell.setCellValue(new HSSFRichTextString(
								displayValue));
					}
				}
			}
		}

		status.setMessage(ExportMessage.MERGE_REGION.toString());

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			report.setClientConfig("{}");
		}
		JSONObject json = new JSONObject(report.getClientConfig());

		if (json.has("gridProp")) {
			JSONObject gridProp = (JSONObject) json.get("gridProp");
			if (gridProp.has("mergeMaxCol") && gridProp.has("mergeZ")
					&& gridProp.has("mergeH")) {
				int mergeMaxCol = gridProp.getInt("mergeMaxCol");
				boolean mergeZ = gridProp.getBoolean("mergeZ");
				boolean mergeH = gridProp.getBoolean("mergeH");
				// With no data placed, colB is still −1, so the merge starts at column 0.
				if (colB < 0) {
					colB = 0;
				}
				if (mergeZ) {
					// The merge range is shifted by colB. For example, colB 2 and mergeMaxCol 3
					// merge within columns 2–4.
					addMergedRegionRowForExcel(sheet, rowB, rowE, colB,
							mergeMaxCol - 1 + colB);
				}
				if (mergeH) {
					addMergedRegionColForExcel(sheet, rowB, rowE, colB,
							mergeMaxCol - 1 + colB);
					addMergedRegionColGForExcel(sheet, rowB, rowE, colB,
							mergeMaxCol - 1 + colB);
				}

			}

		}

		if (tails.size() > 0) {
			// Tail cells land at lastDataRow + row − tailStartRow. For example, a tail start of 10
			// and a cell at row 12 with lastDataRow 58 go to row 60.
			fillAddtionalDataToExcel(sheet, lastDataRow, tails, report,
					template.getTailStartRow());
		}

		// Every formula cell on the sheet, template cells included, has its formula text set again
		// after rows were shifted and filled.
		resetCellFormula(sheet);
	}

	private void resetCellFormula(HSSFSheet sheet) {
		if (sheet == null)
			return;
		for (Iterator<?> rit = sheet.rowIterator(); rit.hasNext();) {
			HSSFRow row = (HSSFRow) rit.next();
			if (row == null)
				continue;
			for (Iterator<?> cit = row.cellIterator(); cit.hasNext();) {
				HSSFCell cell = (HSSFCell) cit.next();
				if (cell == null) {
					continue;
				}
				if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
					cell.setCellFormula(cell.getCellFormula());
				}
			}
		}
	}

	/**
	 * Creates a new style in wb and copies every bean property that has both a getter and a setter
	 * from tmpStyle. Callers then change the copy without touching the template's shared style.
	 * Any reflection failure is rethrown as UNKOWN_ERROR.
	 */
	public static HSSFCellStyle cloneStyle(HSSFWorkbook wb,
			HSSFCellStyle tmpStyle) {
		HSSFCellStyle result = wb.createCellStyle();
		try {
			BeanInfo bean = Introspector.getBeanInfo(HSSFCellStyle.class);
			for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				Method write = pd.getWriteMethod();
				if ((read != null) && (write != null)) {
					Object value = read.invoke(tmpStyle, new Object[0]);
					write.invoke(result, new Object[] { value });
				}
			}
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return result;
	}

	/**
	 * Copies every readable and writable bean property from src into desc, an existing font.
	 * Failures are wrapped the same way as in cloneStyle.
	 */
	public static void cloneFont(HSSFFont src, HSSFFont desc) {
		try {
			BeanInfo bean = Introspector.getBeanInfo(HSSFFont.class);
			for (PropertyDescriptor pd : bean.getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				Method write = pd.getWriteMethod();
				if ((read != null) && (write != null)) {
					Object value = read.invoke(src, new Object[0]);
					write.invoke(desc, new Object[] { value });
				}
			}
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * Returns, for each field, the style of its cell in the template's data start row. The entry
	 * is null when that row or cell does not exist, and callers then use their fallback styles.
	 */
	private Map<ReportField, HSSFCellStyle> getFieldDataCellStyles(
			HSSFSheet sheet, ExcelTemplateDefine template,
			List<ReportField> fields, int dataStartRow) {
		Map<ReportField, HSSFCellStyle> rtn = new HashMap<ReportField, HSSFCellStyle>();
		for (ReportField field : fields) {
			HSSFRow tmpRow = sheet.getRow(dataStartRow);
			if (tmpRow == null) {
				rtn.put(field, null);
				continue;
			}
			short dataCol = template.getDataColumn(field);
			HSSFCell tmpCell = tmpRow.getCell(dataCol);
			if (tmpCell == null) {
				rtn.put(field, null);
				continue;
			}
			rtn.put(field, tmpCell.getCellStyle());
		}
		return rtn;
	}

	/**
	 * Each item goes to row startRow + row − offsetRow at its own column. The first item outside
	 * 0–65535 stops processing of all the items after it. Items of type FQ_FORMULA are evaluated
	 * with TemplateFunction against the report; other items are written as literal text.
	 */
	private void fillAddtionalDataToExcel(HSSFSheet sheet, int startRow,
			List<AdditionalData> dataList, SimpleReportBO report, int offsetRow) {
		for (int i = 0; i < dataList.size(); i++) {
			AdditionalData tmpData = dataList.get(i);
			int toRow = startRow + tmpData.row - offsetRow;
			if ((toRow > 65535) || (toRow < 0)) {
				log.warn("Rows too large " + (startRow + tmpData.row - offsetRow)
						+ ":" + tmpData.value);
				break;
			}
			HSSFRow dataRow = sheet.getRow(toRow);

			if (dataRow == null) {
				dataRow = sheet.createRow(toRow);
			}
			HSSFCell dataCell = dataRow.getCell(tmpData.col);
			if (dataCell == null) {
				dataCell = dataRow.createCell(tmpData.col, HSSFCell.CELL_TYPE_STRING);
			}
			if (tmpData.cellDataType == CellDataType.FQ_FORMULA) {
				TemplateFunction templateFunction = new TemplateFunction();
				templateFunction.setCurrentReport(report);
				String value = templateFunction.execute(tmpData.value);

				// A formula cell is turned into a string cell first, so the evaluated text
				// replaces the template's formula.
				if (dataCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
					dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				}

				dataCell.setCellValue(new HSSFRichTextString(value));
			} else {
				if (dataCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
					dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				}

				dataCell.setCellValue(new HSSFRichTextString(tmpData.value));
			}
		}
	}

	/**
	 * Returns the base style unless a warning that applies to this row lists this field. Warnings
	 * are searched from last to first. Derived styles are cached by bg.size.fg.style.base, so the same
	 * look shares one workbook style.
	 */
	private HSSFCellStyle getCellStyle(HSSFWorkbook wb, HSSFCellStyle baseStyle,
			BusinessViewBO bizView, String[] warnIds, String fieldId) {
		HSSFCellStyle result = baseStyle;
		int len = warnIds.length;
		if ((bizView.getWarnings().size() == 0) || (len == 0)) { //当前报表没有预警设置或没有应用预警时返回基本样式
			return result;
		}

		JSONObject format = null;
		for (int i = len - 1; i >= 0; i--) {
			WarningBO warning = bizView.getWarning(warnIds[i]);
			if (warning != null) {
				format = new JSONObject(warning.getFormat());

				// A warning's format holds a "columns" object whose entries carry an "id". Ids not
				// found in the business view are passed over, and when no column matches, format
				// is set back to null so the next warning is tried.
				JSONObject fmtCols = format.getJSONObject("columns");
				if (fmtCols != null) {
					boolean found = false;
					Iterator<String> it = fmtCols.keys();
					while (it.hasNext()) {
						String key = it.next();
						String id = fmtCols.getJSONObject(key).getString(
								"id");
						if (fieldId.equals(id)) {
							found = true;
							break;
						}
					}
					if (found)
						break;
				}
				format = null;
			}
		}
		if (format == null) {
			return result;
		}

		// Key example: background slot 9, size 12, no font colour, bold, base style index 21 give
		// "9.12.-1.bold.21".
		StringBuilder sb = new StringBuilder();
		short bg = -1;
		if ((format.has("backColor"))
				&& (!StringUtil.isNullOrEmpty(format.getString("backColor")))) {
			bg = getCustomColorIndex(wb, format.getString("backColor"));
		}
		sb.append(bg).append(".");
		short size = 12;
		if ((format.has("fontSize"))
				&& (!StringUtil.isNullOrEmpty(format.getString("fontSize")))) {
			// A non-empty fontSize is read as an int and narrowed to a short.
			size = (short)format.getInt("fontSize");
		}
		sb.append(size).append(".");
		short fg = -1;
		if ((format.has("frontColor"))
				&& (!StringUtil.isNullOrEmpty(format.getString("frontColor")))) {
			fg = getCustomColorIndex(wb, format.getString("frontColor"));
		}
		sb.append(fg).append(".");
		String style = "normal";
		if ((format.has("fontStyle"))
				&& (!StringUtil.isNullOrEmpty(format.getString("fontStyle")))) {
			style = format.getString("fontStyle");
		}
		sb.append(style);

		// The base style is part of the key: a column keeps its own alignment and number format.
		sb.append(".").append(baseStyle.getIndex());
		String key = sb.toString();
		if (cellStyleMap.containsKey(key)) {
			result = cellStyleMap.get(key);
		} else {
			// A new style copies only the alignment, vertical alignment and data format from the
			// base. A fill is added only for a background colour.
			result = wb.createCellStyle();
			result.setAlignment(baseStyle.getAlignment());
			result.setVerticalAlignment(baseStyle.getVerticalAlignment());
			result.setDataFormat(baseStyle.getDataFormat());

			if (bg != -1) {
				result.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
				result.setFillForegroundColor(bg);
			}
			// At size 12, with no colour and a "normal" style, no font is created and the
			// workbook's default font applies.
			if ((size != 12) || (fg != -1) || (!"normal".equals(style))) {
				HSSFFont font = wb.createFont();
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints(size);
				if (fg != -1) {
					font.setColor(fg);
				}
				// "bi" means bold and italic together.
				if ("bold".equals(style))
					font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
				else if ("italic".equals(style))
					font.setItalic(true);
				else if ("bi".equals(style)) {
					font.setItalic(true);
					font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
				}
				result.setFont(font);
			}
			// Warning styles get the same thin black border as the defaults.
			setCellStyleBorder(result, (short)1, getCustomColorIndex(wb, "#000000"));
			cellStyleMap.put(key, result);
		}

		return result;
	}

	/**
	 * A null style is ignored; otherwise all four sides get the same border width and colour.
	 */
	private void setCellStyleBorder(HSSFCellStyle cellStyle, short border,
			short color) {
		if (cellStyle != null) {
			cellStyle.setBorderBottom(border);
			cellStyle.setBottomBorderColor(color);
			cellStyle.setBorderLeft(border);
			cellStyle.setLeftBorderColor(color);
			cellStyle.setBorderRight(border);
			cellStyle.setRightBorderColor(color);
			cellStyle.setBorderTop(border);
			cellStyle.setTopBorderColor(color);
		}
	}

	/**
	 * Accepts only "#RRGGBB". Any other length, or null, returns index 0xA. Each new colour
	 * overwrites the palette entry at colorIndex. For example, after a reset "#ff0000" takes slot
	 * 8 and the next new colour takes slot 9. Invalid hex digits make parseInt throw.
	 */
	private short getCustomColorIndex(HSSFWorkbook wb, String color) {
		byte[] rgb = { 0, 0, 0 };
		if ((color == null) || (color.length() != 7)) {
			return (short)(0xA);
		}
		color = color.toUpperCase();
		if (colorIndexMap.containsKey(color)) {
			return colorIndexMap.get(color).shortValue();
		}
		// Channel values above 127 wrap to negative bytes that keep the same bit pattern; 255
		// becomes −1.
		rgb[0] = (byte) Integer.parseInt(color.substring(1, 3), 16);
		rgb[1] = (byte) Integer.parseInt(color.substring(3, 5), 16);
		rgb[2] = (byte) Integer.parseInt(color.substring(5, 7), 16);

		HSSFPalette palette = wb.getCustomPalette();
		palette.setColorAtIndex(colorIndex, rgb[0], rgb[1], rgb[2]);

		this.colorIndexMap.put(color, Short.valueOf(colorIndex));
		// Post-increment returns the slot just filled and moves the counter to the next one.
		return colorIndex++;
	}

	/**
	 * Only DOUBLE and INTEGER fields get an entry. LONG and every other type keep the default
	 * numeric or typed styles in the grid writer.
	 */
	private Map<ReportField, HSSFCellStyle> getFieldDataCellStyles(
			HSSFWorkbook wb, List<ReportField> headers, DataFormatBO formater) {
		Map<ReportField, HSSFCellStyle> rtn = new HashMap<ReportField, HSSFCellStyle>();
		for (ReportField field : headers) {
			switch (field.getDataType()) {
			case DOUBLE: {
				String doubleformatString = formater.makeExcelFormat(field);
				HSSFCellStyle doubleCellStyle = wb.createCellStyle();
				setCellStyleBorder(doubleCellStyle,
						(short)1, getCustomColorIndex(wb, "#000000"));
				if (doubleformatString != null)
					doubleCellStyle.setDataFormat(wb.createDataFormat()
							.getFormat(doubleformatString));
				rtn.put(field, doubleCellStyle);
				break;
			}
			case INTEGER: {
				String intformatString = formater.makeExcelFormat(field);
				HSSFCellStyle intCellStyle = wb.createCellStyle();
				setCellStyleBorder(intCellStyle,
						(short)1, getCustomColorIndex(wb, "#000000"));
				if (intformatString != null)
					intCellStyle.setDataFormat(wb.createDataFormat()
							.getFormat(intformatString));
				rtn.put(field, intCellStyle);
				break;
			}
			default:
				break;
			}
		}

		return rtn;
	}

	/**
	 * Merges vertical runs of at least two cells with equal text, compared ignoring case, in
	 * column colB. Within each run it recurses to the next column, so a right column merges only
	 * inside its left neighbour's group. For example, with column 0 holding A, A, B, rows 0–1 are
	 * merged and column 1 is checked only in rows 0–1.
	 */
	private void addMergedRegionRowForExcel(HSSFSheet sheet, int rowB, int rowE,
			int colB, int colE) {
		if ((colB > colE) || (rowB > rowE)) {
			return;
		}

		int pB = rowB;
		// Every row from rowB to rowE must exist on the sheet, since getRow results are used
		// without a null check.
		HSSFRow row = sheet.getRow(rowB);
		HSSFCell cell = row.getCell((short)colB);
		String tempValueB = "";
		if (cell != null) {
			tempValueB = cell.toString();
		}
		int count = 0;
		for (int i = rowB + 1; i <= rowE; i++) {
			count = i;
			row = sheet.getRow(i);
			cell = row.getCell((short)colB);
			String tempValue = "";
			if (cell != null) {
				tempValue = cell.toString();
			}
			if (!tempValueB.equalsIgnoreCase(tempValue)) {
				if (i > pB + 1) {
					mergedRegionRow(sheet, pB, i - 1, colB);
					addMergedRegionRowForExcel(sheet, pB, i - 1, colB + 1, colE);
				}
				pB = i;
				tempValueB = tempValue;
			}
		}
		// The trailing run is merged when it spans at least two rows. count is the last row
		// visited, and it stays 0 when rowB equals rowE.
		if ((count >= pB + 1)) {
			mergedRegionRow(sheet, pB, count, colB);
			addMergedRegionRowForExcel(sheet, pB, count, colB + 1, colE);
		}
	}

	/**
	 * Adds a one-column region over the rows and records a CellProp for the top cell and another
	 * for each covered cell. The column passes read these markers back.
	 */
	private void mergedRegionRow(HSSFSheet sheet, int rowB, int rowE, int col) {
		HSSFRow row = sheet.getRow(rowB);
		HSSFCell cell = row.getCell((short)col);
		int span = rowE - rowB + 1;
		sheet.addMergedRegion(new Region(rowB, (short)col, rowE, (short)col));
		cellProps.put(cell, new CellProp(span, true, false));
		for (int i = rowB + 1; i <= rowE; i++) {
			row = sheet.getRow(i);
			cell = row.getCell((short)col);
			cellProps.put(cell, new CellProp(1, false, true));
		}
	}

	/**
	 * For each row, skips leading cells whose CellProp shows a vertical merge and starts at the
	 * first plain cell. It then merges runs of equal text up to colE; a marked cell breaks a run.
	 */
	private void addMergedRegionColForExcel(HSSFSheet sheet, int rowB, int rowE,
			int colB, int colE) {
		HSSFRow row = null;
		HSSFCell cell = null;
		CellProp cellProp = null;
		for (int i = rowB; i <= rowE; i++) {
			int tmpColB = 0;
			for (int k = colB; k <= colE; k++) {
				tmpColB = k;
				row = sheet.getRow(i);
				cell = row.getCell((short)k);
				cellProp = cellProps.get(cell);
				// The scan stops at the first cell that has no marker, or whose marker has both
				// flags false.
				if ((cellProp == null) || (!cellProp.hidder && (!cellProp.rowSpanChange))) {
					break;
				}
			}
			if (tmpColB < colE) {
				int pB = tmpColB;

				row = sheet.getRow(i);
				cell = row.getCell((short)tmpColB);
				String tempValueB = "";
				if (cell != null) {
					tempValueB = cell.toString();
				}
				int count = 0;
				for (int j = tmpColB + 1; j <= colE; j++) {
					count = j;
					row = sheet.getRow(i);
					cell = row.getCell((short)j);
					String tempValue = "";
					if (cell != null) {
						tempValue = cell.toString();
					}
					cellProp = cellProps.get(cell);
					if ((!tempValueB.equalsIgnoreCase(tempValue))
							|| ((cellProp != null) && ((cellProp.hidder) || (cellProp.rowSpanChange)))) {
						if (j > pB + 1) {
							mergedRegionCol(sheet, i, pB, j - 1);
						}
						pB = j;
						tempValueB = tempValue;
					}
				}
				if ((count >= pB + 1)) {
					mergedRegionCol(sheet, i, pB, count);
				}
			}
		}
	}

	/**
	 * For each row, merges horizontally neighbouring cells that have equal text and the same row
	 * span, but only where the run's first cell spans more than one row. For example, columns 0
	 * and 1 each spanning 3 rows with the same text form one region.
	 */
	private void addMergedRegionColGForExcel(HSSFSheet sheet, int rowB,
			int rowE, int colB, int colE) {
		HSSFRow row = null;
		HSSFCell cell = null;
		CellProp cellProp = null;
		for (int i = rowB; i <= rowE; i++) {
			int tmpColB = colB;
			int pB = tmpColB;
			row = sheet.getRow(i);
			cell = row.getCell((short)tmpColB);
			String tempValueB = "";
			if (cell != null) {
				tempValueB = cell.toString();
			}
			cellProp = cellProps.get(cell);
			int rowSpanB = 1;
			if (cellProp != null) {
				rowSpanB = cellProp.span;
			}
			int count = 0;
			for (int j = tmpColB + 1; j <= colE; j++) {
				count = j;
				row = sheet.getRow(i);
				cell = row.getCell((short)j);
				cellProp = cellProps.get(cell);
				String tempValue = "";
				if (cell != null) {
					tempValue = cell.toString();
				}
				int tempRowSpan = 1;
				if (cellProp != null) {
					tempRowSpan = cellProp.span;
				}
				// When the current start cell spans one row or less, it cannot begin a group, so
				// the start moves to this cell.
				if (rowSpanB <= 1) {
					pB = j;
					tempValueB = tempValue;
					rowSpanB = tempRowSpan;
				} else if (!StringUtil.equalsIgnoreCase(tempValueB, tempValue) || (rowSpanB != tempRowSpan)) {
					if (j > pB + 1) {
						mergedRegionCol(sheet, i, pB, j - 1);
					}
					pB = j;
					tempValueB = tempValue;
					rowSpanB = tempRowSpan;
				}
			}
			if ((count >= pB + 1)) {
				mergedRegionCol(sheet, i, pB, count);
			}
		}
	}

	/**
	 * Adds a one-row region from colB to colE and marks the first cell and each covered cell in
	 * cellProps.
	 */
	private void mergedRegionCol(HSSFSheet sheet, int rowIndex, int colB,
			int colE) {
		HSSFRow row = sheet.getRow(rowIndex);
		HSSFCell cell = row.getCell((short)colB);
		sheet.addMergedRegion(new Region(rowIndex, (short)colB, rowIndex, (short)colE));
		cellProps.put(cell, new CellProp(1, true, false));
		for (int i = colB + 1; i <= colE; i++) {
			row = sheet.getRow(rowIndex);
			cell = row.getCell((short)i);
			cellProps.put(cell, new CellProp(1, false, true));
		}
	}

	/**
	 * Renders each chart to PNG at the size in its definition (600×400 when none is given). Each
	 * image is anchored at the cursor on a grid of 72-pixel columns and 19-pixel rows, and the
	 * images are stacked one below another.
	 */
	private void exportChartsToExcel(SimpleReportBO report,
			HSSFWorkbook workbook, HSSFSheet sheet, HSSFPatriarch patriarch, String chartAlign,
			GridData data) throws Exception {
		List<IChartBO> charts = report.getCharts();
		if ((charts == null) || (charts.size() == 0)) {
			return;
		}

		List<ByteArrayOutputStream> chartStreams = new ArrayList<ByteArrayOutputStream>();
		List<int[]> sizes = new ArrayList<int[]>();
		for (IChartBO chart : charts) {
			BaseChartData chartData = null;
			// −1 means the chart uses the current chunk's rows; otherwise it fetches its own
			// number of rows.
			int chartDataRows = chart.getChartDataRows(true, false);
			if (-1 == chartDataRows){
				chartData = report.getChartData(data);
			}else{
				GridData gridData = report.getChartGridData(chartDataRows).toClean();
				chartData = report.getChartData(gridData);
			}

			ByteArrayOutputStream baos = chart.getPng(chartData);

			int width = 600;
			int height = 400;
			JSONObject chartObj = chart.getChartDefine()
					.getChartDefineJSONObject().optJSONObject("chart");
			if (chartObj != null) {
				width = chartObj.optInt("width", width);
				height = chartObj.optInt("height", height);
			}

			sizes.add(new int[] { width, height });
			chartStreams.add(baos);
		}

		if (chartStreams.size() == 0) {
			return;
		}

		int startCol = 0;
		int unitWidth = 72;
		int unitHeight = 19;

		for (int i=0;i<chartStreams.size();i++) {
			ByteArrayOutputStream stream = chartStreams
					.get(i);
			int width = sizes.get(i)[0];
			int height = sizes.get(i)[1];

			// Rounds up. For example, 600×400 gives 400/19 = 21 with a remainder, so 22 rows, and
			// 600/72 = 8 with a remainder, so 9 columns.
			int fixRow = (height % unitHeight == 0) ? 0 : 1;
			int fixCol = (width % unitWidth == 0) ? 0 : 1;

			int rowL = height / unitHeight + fixRow;
			int colL = width / unitWidth + fixCol;

			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0,
					(short) (0 + startCol), nextExportRowIndex,
					(short) (colL + startCol), nextExportRowIndex + rowL);
			patriarch.createPicture(anchor, workbook.addPicture(
					stream.toByteArray(), HSSFWorkbook.PICTURE_TYPE_PNG));
			// The cursor moves by rowL directly instead of through incNextExportRowIndex.
			nextExportRowIndex += rowL;
		}

		// Leaves one blank row below the charts.
		incNextExportRowIndex();
	}

	/**
	 * Builds one "name: value" string for each shown parameter and groups the strings by layout
	 * row. It then adds a borderless table with as many equal-width columns as the widest row.
	 * Parameters that are not displayed are added to the set passed in, or to a new set when it is
	 * null.
	 */
	private void exportParamsToDoc(Document doc, SimpleReportBO report,
			ExportStatus status, Set<String> needHiddenParamIds)
			throws IOException, DocumentException {
		List<ReportParameterBO> params = report.getAllParams();
		if ((params == null) || (params.size() == 0)) {
			return;
		}

		if (needHiddenParamIds == null) {
			needHiddenParamIds = new HashSet<String>();
		}
		for (ReportParameterBO param : params) {
			if (!param.isDisplay()) {
				needHiddenParamIds.add(param.getId());
			}
		}
		int colCount = 0;

		List<List<String>> datas = new ArrayList<List<String>>();

		String paramLayout = report.getBusinessView().getParamLayout();
		JSONArray paramRows = JSONArray.fromString(paramLayout);

		Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());

		for (int i = 0; i < paramRows.length(); i++) {
			JSONArray rowParams = paramRows.getJSONArray(i);
			int cc = 0;

			List<String> data = new ArrayList<String>();

			for (int j = 0; j < rowParams.length(); j++) {
				JSONObject paramJson = rowParams.getJSONObject(j);

				String id = paramJson.getString("id");
				if ((!id.equals("EMPTY")) && (!needHiddenParamIds.contains(id))) {
					if(!id.startsWith("APPARAM."))
					{
						ReportParameterBO param = report.getParamById(id);
						if (param != null) {
							String name = param.getAlias();
							if (StringUtil.isNullOrEmpty(name)) {
								name = param.getName();
							}
							String[] parameterValue = null;
							// The value order is the parameter's display value, then entry 1 of
							// the panel's value array, then entry 0.
							if (report != null && report.getParameterPanel() != null) {
								parameterValue = report.getParameterPanel().getParameterValue(id);
							}
							String value = param.getDisplayValue();
							if (StringUtil.isNullOrEmpty(value)) {
								if (parameterValue != null && parameterValue.length > 1) {
									value = parameterValue[1];
								}
								if (StringUtil.isNullOrEmpty(value) && parameterValue != null
										&& parameterValue.length > 0) {
									value = parameterValue[0];
								}
							}
							data.add(name + StringUtil.replaceLanguage("${Colon}", locale) + value);
						}
					}else
					{
						IParameter param = report.getParameterPanel().getParams().get(id);
						String name = param.getAlias();
						if (StringUtil.isNullOrEmpty(name)) {
							name = param.getName();
						}
						String value = null;
						try {
							value = (String) param.getClass().getMethod("getCurrentDisplayValue",new Class<?>[]{}).invoke(param, new Object[]{});
							if (StringUtil.isNullOrEmpty(value)) {
								value = (String) param.getClass().getMethod("getCurrentValue").invoke(param);
							}
						} catch (IllegalArgumentException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (SecurityException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (IllegalAccessException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (InvocationTargetException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						} catch (NoSuchMethodException e) {
							throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
						}
						data.add(name + StringUtil.replaceLanguage("${Colon}", locale) + value);
					}
					cc++;
				}
			}
			if (cc != 0) {
				if (cc > colCount) {
					colCount = cc;
				}
				datas.add(data);
			}

		}
		if (datas.size() > 0) {

			String clientConfig = report.getClientConfig();
			if (StringUtil.isNullOrEmpty(clientConfig)) {
				report.setClientConfig("{}");
			}
			JSONObject configObj = new JSONObject(report.getClientConfig());

			JSONObject gridProp = configObj.has("gridProp") ? configObj
					.getJSONObject("gridProp") : new JSONObject();

			int tableHAlign = 0;
			if ((gridProp.has("alignCenter"))
					&& (gridProp.getBoolean("alignCenter"))) {
				tableHAlign = 1;
			}

			// Equal column widths. For example, 4 columns get 25 each.
			double normalWidth = 100.0D / colCount;
			int totalCols = colCount * 1;
			Table table = new Table(totalCols);
			table.setAlignment(tableHAlign);
			float[] widths = new float[totalCols];
			for (int i = 0; i < totalCols; i++) {

				double width = normalWidth;

				widths[i] = (float) width;
			}
			int cc = colCount;
			float tWidth = 0.0F;
			// The table width is 50% for a single column and 100% for two or more.
			while (cc-- > 0) {
				if (tWidth >= 100.0F) {
					break;
				}
				tWidth += 50.0F;
			}
			table.setWidth(tWidth);

			table.setWidths(widths);
			table.setBorderColor(Color.WHITE);

			for (int row = 0; row < datas.size(); row++) {
				List<String> data = datas.get(row);
				int len = data.size();
				for (int col = 0; col < totalCols; col++) {
					// An interruption returns before the table is added to the document.
					if (status.isInterrupted()) {
						return;
					}
					// Shorter rows are padded with empty cells up to the column count.
					String text = (col < len) && (data.get(col) != null) ? data
							.get(col) : "";
					ExportUtil instance = ExportUtil.getInstance();
					ExportUtil.QuararixChunk chunk = instance.new QuararixChunk(text);
					Cell cell = new Cell(chunk);
					cell.setBorderColor(Color.WHITE);
					cell.setLeading(15.0F);
					table.setPadding(3.0F);
					table.setBorderColor(Color.WHITE);

					table.addCell(cell);
				}
			}
			table.setOffset(1.0F);
			doc.add(table);
		}
	}

	/**
	 * Builds one iText table for the grid. Headers are swapped for their output-field versions,
	 * data is trimmed to the cap, and widths, alignments and colours are resolved from the config,
	 * the page theme or the system settings. The header and body cells are then added, with merge
	 * spans taken from the wrappers.
	 */
	private void exportGridDataToDoc(ExportStatus status, SimpleReportBO report,
			Document doc, String valueType, int queryMaxRow, GridData gridData,
			String pageId) throws IOException, DocumentException {
		List<ReportField> headers = gridData.getHeaders();
		if (headers == null) {
			if (report.getAllFields() == null)
				return;
			headers = report.getAllFields();
		}
		int totalColumnCount = headers.size();
		if ((headers == null) || (totalColumnCount == 0)) {
			return;
		}
		List<ReportField> list = report.getOutputFields().toList();
		List<ReportField> newHeaders = new ArrayList<>();

		// Each header is replaced by the output field with the same refId, keeping the order.
		for (ReportField reportField : headers) {
			boolean isChange = false;
			for (ReportField reportField2 : list) {
				if(reportField.getRefId().equals(reportField2.getRefId()))
				{
					newHeaders.add(reportField2);
					isChange = true;
					break;
				}
			}
			if(!isChange)
				newHeaders.add(reportField);
		}

		// clear and addAll change the header list in place: the one held by gridData, or the one
		// from report.getAllFields() when that was the fallback.
		headers.clear();
		headers.addAll(newHeaders);

		List<List<CellData>> data = gridData.getData();
		// The data list is trimmed in place down to queryMaxRow rows.
		while (data.size() > queryMaxRow) {
			data.remove(data.size() - 1);
		}

		JumpStore jumpStore = report.getColJumpStore();

		String clientConfig = report.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());

		JSONObject gridProp = configObj.has("gridProp") ? configObj
				.getJSONObject("gridProp") : new JSONObject();

		JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp
				.getJSONObject("fieldProps") : new JSONObject();


		java.util.Map<String, String> hiddenFields = new HashMap<String, String>();
		for (int i = 0; i < totalColumnCount; i++) {
			String fieldId = headers.get(i).getId();
			if (fieldProps.has(fieldId)) {

				JSONObject propObj = fieldProps.getJSONObject(fieldId);

				String visibleKey = "visible";
				if (propObj.has(visibleKey) && !propObj.getBoolean(visibleKey)) {// 如果该列在web端暂时隐藏了则不导出
					hiddenFields.put(i + "", fieldId);
				}
			}
		}

		int hiddenColumnCount = hiddenFields.size();

		// The table has one column per visible field plus one per jump field. Zero columns raises
		// EXPORT_REPORT_COLUMN_NOT_FOUND.
		int colCount = totalColumnCount - hiddenColumnCount;
		int transCount = 0;
		if (jumpStore != null) {
			transCount = jumpStore.getTransmitFieldList().size();
		}
		colCount += transCount;
		if (colCount <= 0) {
			throw new QuararixException(FreeQueryErrorCode.EXPORT_REPORT_COLUMN_NOT_FOUND);
		}
		Table table = new Table(colCount);
		table.setPadding(3.0F);
		table.setOffset(1.0F);

		float[] columnWidth = new float[colCount];
		int[] columnAlign = new int[colCount];

		float totalWidth = 0.0F;
		int j = 0;
		for (int i = 0; i < totalColumnCount+transCount; i++) {
				if(!hiddenFields.containsKey(i+""))
				{
				boolean setted = false;
				if(i < totalColumnCount)
				{
					String outFieldId = headers.get(i).getId();
					if (fieldProps.has(outFieldId)) {
						JSONObject propObj = fieldProps.getJSONObject(outFieldId);

						columnWidth[j] = ExportUtil.getRelativeWidth(propObj.has("width") ? propObj.getInt("width") : 80.0F);
						if (propObj.has("align")) {
							String align = propObj.getString("align");
							// LEFT maps to 0, RIGHT to 2 and any other value to 1, which are
							// iText's left, right and center codes. Columns without an "align"
							// property are left-aligned.
							columnAlign[j] = "LEFT".equals(align) ? 0 : "RIGHT".equals(align) ? 2 : 1;
						} else {
							columnAlign[j] = 0;
						}
						setted = true;
					}
				}
				if (!setted) {
					columnWidth[j] = ExportUtil.getRelativeWidth(80.0F);
					columnAlign[j] = 0;
				}
				totalWidth += columnWidth[j];
				j++;
			}
		}

		// Width as a percentage of the page, used only when it reaches 100. For example, 600 units
		// on a 595-wide page give about 100.8%. Narrower grids keep the table's default width.
		float widthPercent = (float)(totalWidth * 100.0D / doc.getPageSize().getWidth());
		if (widthPercent >= 100.0F) {
			table.setWidth(widthPercent);
		}

		table.setWidths(columnWidth);

		int tableHAlign = 0;
		if ((gridProp.has("alignCenter")) && (gridProp.getBoolean("alignCenter"))) {
			tableHAlign = 1;
		}
		table.setAlignment(tableHAlign);

		// The colour, size and style defaults below come from gridProp when present.
		String hbc = gridProp.has("headerBackgroundColor") ? gridProp
				.getString("headerBackgroundColor") : "#E6EBFF";

		String rowHeaderBackgroundColor = gridProp.has("rowHeaderBackgroundColor") ? gridProp.getString("rowHeaderBackgroundColor")
				: "#E6EBFF";
		String hfc = gridProp.has("headerFontColor") ? gridProp.getString("headerFontColor")
				: "#000000";
		String headerFontSize = gridProp.has("headerFontSize") ? gridProp
				.getString("headerFontSize") : "12";
		String headerFontStyle = gridProp.has("headerFontStyle") ? gridProp
				.getString("headerFontStyle") : "normal";

		String bgc = gridProp.has("bgColor") ? gridProp.getString("bgColor")
				: "#FCFAF6";

		String spc = gridProp.has("spColor") ? gridProp.getString("spColor")
				: "#E6EBFF";
		String dataFontSize = gridProp.has("fontSize") ? gridProp
				.getString("fontSize") : "12";

		String gdc = gridProp.has("gridDataFontColor") ? gridProp
				.getString("gridDataFontColor") : "#000000";

		JSONObject gridStyle = new JSONObject();
		JSONObject pageThemeObject = new JSONObject();
		if (!StringUtil.isNullOrEmpty(pageId)) {
			pageThemeObject = (JSONObject) FreeQueryModule.getInstance().getStateModule()
					.getSessionAttribute("pageTheme_" + pageId);
		}
		// A non-empty page theme from the session, keyed "pageTheme_" plus pageId, overrides
		// gridProp. The system settings are read only when there is no theme and
		// useSystemDefaultValue is true.
		if ((null != pageThemeObject) && (!pageThemeObject.isEmpty())) {
			gridStyle = pageThemeObject.optJSONObject("grid");
			if (gridStyle == null) {
				gridStyle = new JSONObject();
			}
			if (gridStyle.has("headerBackgroundColor")) {
				String color = gridStyle.optString("headerBackgroundColor");
				if (!StringUtil.isNullOrEmpty(color)) {
					hbc = color;
				}

			}

			if (gridStyle.has("rowHeaderBackgroundColor")) {
				String color = gridStyle.optString("rowHeaderBackgroundColor");
				if (!StringUtil.isNullOrEmpty(color)) {
					rowHeaderBackgroundColor = color;
				}
			}

			if (gridStyle.has("gridHeaderFont")) {
				JSONObject font = gridStyle.optJSONObject("gridHeaderFont");
				String color = font.optString("color");
				if (!StringUtil.isNullOrEmpty(color)) {
					hfc = color;
				}

				String fontSize = font.optString("fontSize");
				if (!StringUtil.isNullOrEmpty(fontSize)) {
					headerFontSize = fontSize;
				}

				String fontWeight = font.optString("fontWeight");
				if (!StringUtil.isNullOrEmpty(fontWeight)) {
					headerFontStyle = fontWeight;
				}
			}

			if (gridStyle.has("bgColor")) {
				String color = gridStyle.optString("bgColor");
				if (!StringUtil.isNullOrEmpty(color)) {
					bgc = color;
				}
			}

			if (gridStyle.has("spColor")) {
				String color = gridStyle.optString("spColor");
				if (!StringUtil.isNullOrEmpty(color)) {
					spc = color;
				}
			}

			if (gridStyle.has("gridDataFont")) {
				JSONObject font = gridStyle.optJSONObject("gridDataFont");
				String color = font.optString("color");
				if (!StringUtil.isNullOrEmpty(color)) {
					gdc = color;
				}

				String fontSize = font.optString("fontSize");
				if (!StringUtil.isNullOrEmpty(fontSize)) {
					dataFontSize = fontSize;
				}
			}
		} else {
			boolean useSystemDefaultValue = false;
			if (gridProp.has("useSystemDefaultValue")) {
				useSystemDefaultValue = gridProp
						.getBoolean("useSystemDefaultValue");
			}

			if (useSystemDefaultValue) {
				ISystemConfig config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_HEADERFONT");
				headerFontStyle = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "normal";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_HEADER_BACKGROUND");
				hbc = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#E6EBFF";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_HEADER_FONT_COLOR");
				hfc = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#000000";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_HEADER_FONT_SIZE");
				headerFontSize = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "12";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_GRIDDATA_BACKGROUND");
				bgc = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#FCFAF6";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_SPACINGLINE_BACKGROUND");
				spc = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#E6EBFF";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_ROW_HEADER_BACKGROUND");
				rowHeaderBackgroundColor = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#E6EBFF";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_DATA_FONT_SIZE");
				dataFontSize = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "12";

				config = ConfigClientService.getInstance().getSystemConfig(
						"REPORT_DATA_FONT_COLOR");
				gdc = (config != null)
						&& (!StringUtil.isNullOrEmpty(config.getValue())) ? config
						.getValue() : "#000000";
			}
		}

		Color headerBgColor = StringUtil.parseToColor(hbc);
		Color headerFontColor = StringUtil.parseToColor(hfc);

		Color rbc = StringUtil.parseToColor(rowHeaderBackgroundColor);

		// The header font size is converted from pixels to points. The style codes 0–3 are iText's
		// normal, bold, italic and bold-italic.
		float size = ExportUtil.getPointByPixel(Float.parseFloat(headerFontSize));
		int style = "bi".equals(headerFontStyle) ? 3 : "bold"
				.equals(headerFontStyle) ? 1
				: "italic".equals(headerFontStyle) ? 2 : 0;
		List<String> headerTexts = new ArrayList<String>();
		for (int i = 0; i < totalColumnCount; i++) {
			if(!hiddenFields.containsKey(i+""))
			{
				ReportField field = headers.get(i);
				String text = field.getAlias();
				headerTexts.add(text);
			}
		}
		if (transCount > 0) {
			for (String text : jumpStore.getTransmitFieldAliasList()) {
				headerTexts.add(text);
			}
		}

		// Header texts are padded to the column count, so every column gets a header cell.
		while (headerTexts.size() < colCount) {
			headerTexts.add("");
		}

		// Multi-level headers replace the single header row entirely.
		String multiHeaderStr = report.getMultiHeaders();
		if (!StringUtil.isNullOrEmpty(multiHeaderStr)) {
			exportGridHeader(report, hiddenFields, table, headerBgColor,
					headerFontColor, size, style);
		} else {
			for (int i = 0; i < colCount; i++) {
				String headerText = headerTexts.get(i) == null ? ""
						: headerTexts.get(i);
				ExportUtil instance = ExportUtil.getInstance();
				Cell cell = new Cell(instance.new QuararixPhrase(headerText, size, style,
						headerFontColor));
				cell.setBackgroundColor(headerBgColor);
				// Horizontal 1 is center and vertical 5 is middle in iText's alignment codes.
				cell.setHorizontalAlignment(1);
				cell.setVerticalAlignment(5);

				cell.setLeading(15.0F);
				table.setPadding(3.0F);
				table.addCell(cell);
			}
		}

		int mergeMaxCol = gridProp.has("mergeMaxCol") ? gridProp
				.getInt("mergeMaxCol") : 0;
		boolean mergeZ = gridProp.has("mergeZ") ? gridProp.getBoolean("mergeZ")
				: false;
		boolean mergeH = gridProp.has("mergeH") ? gridProp.getBoolean("mergeH")
				: false;
		// When neither merge is on, mergeMaxCol becomes 0. Then no cells get the row-header colour
		// and cellDataToWrapper does not merge.
		if ((!mergeZ) && (!mergeH)) {
			mergeMaxCol = 0;
		}

		int rowB = 0;
		int rowE = data.size() - 1;
		int colB = 0;
		int colE = mergeMaxCol - 1;
		// cellDataToWrapper reads the range in this order: first row, first column, last row, last
		// column.
		int[] range = new int[] { rowB, colB, rowE, colE };

		List<List<CellDataWrapper>> wrappers = new ArrayList<List<CellDataWrapper>>();
		if (data.size() > 0) {
			wrappers = cellDataToWrapper(data, status, mergeMaxCol, mergeZ,
					mergeH, range);
		}

		Color bgColor = StringUtil.parseToColor(bgc);
		Color spColor = StringUtil.parseToColor(spc);
		float fontSize = ExportUtil.getPointByPixel(Float
				.parseFloat(dataFontSize));
		Color gridDataFontColor = StringUtil.parseToColor(gdc);
		int rowCount = wrappers.size();

		double baseProgress = status.getProgress();
		double targetProgress = 0.85D;
		double deltaProgress = baseProgress > targetProgress ? 0.0D
				: targetProgress - baseProgress;
		boolean isExportDispValue = (valueType != null)
				&& (valueType.equalsIgnoreCase("displayValue"));
		for (int i = 0; i < wrappers.size() && !status.isInterrupted(); i++) {
			List<CellDataWrapper> cellWrappers = wrappers.get(i);
			// Progress runs linearly up to 0.85 across the wrapped rows.
			setExportProgress(status, baseProgress + deltaProgress * i
					/ rowCount);

			List<String> rowTexts = new ArrayList<String>();
			List<CellDataWrapper> rowWrappers = new ArrayList<CellDataWrapper>();

			for (int ii = 0; ii < cellWrappers.size(); ii++) {
				// ii is the data column index, so hidden columns are skipped by the same index
				// keys used for the header.
				if(!hiddenFields.containsKey(ii+""))
				{
					String text = null;

					CellDataWrapper cellWrapper = cellWrappers.get(ii);
					rowWrappers.add(cellWrapper);
					CellData cell = cellWrapper.getCellData();
					if (isExportDispValue) {
						text = cell.getDisplayValue();
					} else {
						// In raw-value mode each type is formatted from its typed value. An empty
						// result falls back to the display value.
						switch (cell.getType()) {
						case DATE:
							text = StringUtil.DateToyyyyMMdd(cell.getDateValue());
							break;
						case DATETIME:
							text = StringUtil.DateToyyyyMMddHHmmss(cell
									.getDateValue());
							break;
						case TIME:
							text = StringUtil.DateToHHmmss(cell.getDateValue());
							break;
						case STRING:
							text = cell.getStringValue();
							break;
						case DOUBLE:
							// NaN is shown as a single space.
							if (Double.isNaN(cell.getDoubleValue())) {
								text = " ";
							} else {
								double doubleValue = cell.getDoubleValue();

								text = "" + StringUtil.formatDoubleValue(doubleValue);
							}
							break;
						case INTEGER:
							text = cell.getIntValue()+"";
							break;
						case LONG:
							text = cell.getLongValue()+"";
							break;
						default:
							break;
						}

						if (StringUtil.isNullOrEmpty(text)) {
							text = cell.getDisplayValue();
						}
					}

					rowTexts.add(text);
				}
			}

			if (transCount > 0) {
				List<String> keyId = new ArrayList<String>();
				List<String> keyVal = new ArrayList<String>();
				List<ReportField> fields = report.getAllFields();
				int j1 = 0;
				for (j1 = 0; j1 < fields.size(); j1++) {
					String tempId = fields.get(j1).getId();
					if (jumpStore.getRelatedFieldIdMap().values().contains(tempId)) {
						keyId.add(tempId);
						// Key values are taken by position in report.getAllFields(), as in the
						// Excel writers.
						keyVal.add(cellWrappers.get(j1)
								.getCellData().getDisplayValue());
					}
				}
				List<String> texts = jumpStore.getRowData(keyId, keyVal);
				if (texts != null) {
					rowTexts.addAll(texts);
				}

			}

			while (rowTexts.size() < colCount) {
				rowTexts.add("");
			}

			for (int j1 = 0; j1 < colCount; j1++) {
				String text = rowTexts.get(j1) == null ? ""
						: rowTexts.get(j1);
				ExportUtil instance = ExportUtil.getInstance();
				Cell cell = new Cell(instance.new QuararixPhrase(text, fontSize, -1,
						gridDataFontColor));

				// The first mergeMaxCol columns use the row-header colour. The other columns
				// alternate by row: even rows get bgColor and odd rows get spColor.
				Color color = j1 < mergeMaxCol ? rbc : i % 2 == 0 ? bgColor
						: spColor;

				cell.setBackgroundColor(color);
				cell.setVerticalAlignment(5);
				// Cells covered by a span are not added, because the spanning cell fills their
				// place. Jump columns lie past the wrappers and have no span.
				if (j1 < rowWrappers.size()) {
					CellDataWrapper wrapper = rowWrappers.get(j1);
					if (!wrapper.isVisible()) {
						continue;
					}
					if (wrapper.getRowSpan() > 1) {
						cell.setRowspan(wrapper.getRowSpan());
						// Vertical 4 aligns a merged cell's text to the top.
						cell.setVerticalAlignment(4);
					}
					if (wrapper.getColSpan() > 1) {
						cell.setColspan(wrapper.getColSpan());
					}
				}

				cell.setHorizontalAlignment(columnAlign[j1]);

				cell.setLeading(15.0F);
				table.setPadding(3.0F);
				table.addCell(cell);
			}
		}

		table.setOffset(1.0F);
		doc.add(table);
	}

	/**
	 * multiHeaders holds one array per column, each with one {id, label} entry per header level.
	 * Entries sharing an id merge: in the same column they add a row span, and in the same row
	 * they add a column span. Hidden columns get a column span of 0 and are not added to the
	 * table.
	 */
	private void exportGridHeader(SimpleReportBO report,
			Map<String, String> hiddenFields, Table table, Color headerBgColor,
			Color headerFontColor, float size, int style)
			throws BadElementException {
		JSONArray multiHeaders = JSONArray.fromString(report.getMultiHeaders());

		// The number of header levels is taken from the first column, and each column's array is
		// read at every level.
		int headerRowCount = multiHeaders.getJSONArray(0).length();
		int headerColumnCount = multiHeaders.length();

		Map<String, CellDataWrapper> headMap = new HashMap<String, CellDataWrapper>();
		CellDataWrapper[][] heads = new CellDataWrapper[headerRowCount][headerColumnCount];
		for (int rowIndex = 0; rowIndex < headerRowCount; rowIndex++) {
			for (int colIndex = 0; colIndex < headerColumnCount; colIndex++) {
				JSONObject tempcell = multiHeaders.getJSONArray(colIndex)
						.getJSONObject(rowIndex);
				String label = tempcell.getString("label");
				CellData cellData = new CellData();
				cellData.setDisplayValue(label);
				CellDataWrapper wrapper = new CellDataWrapper(cellData);
				wrapper.setRowNum(rowIndex);
				wrapper.setColNum(colIndex);
				heads[rowIndex][colIndex] = wrapper;

				String id = tempcell.getString("id");
				CellDataWrapper existCell = headMap.get(id);
				if (existCell == null) {
					headMap.put(id, wrapper);
					if (hiddenFields.containsKey(String.valueOf(colIndex))) {
						wrapper.setColSpan(0);
					}
				} else {
					if (existCell.getColNum() == colIndex) {
						existCell.setRowSpan(existCell.getRowSpan() + 1);
						wrapper.setRowSpan(0);
					}

					if (existCell.getRowNum() == rowIndex) {
						if (!hiddenFields.containsKey(String.valueOf(colIndex))) {
							existCell.setColSpan(existCell.getColSpan() + 1);
						}

						wrapper.setColSpan(0);
					}
				}
			}

		}

		for (int i = 0; i < heads.length; i++) {
			CellDataWrapper[] headrow = heads[i];
			for (int j = 0; j < headrow.length; j++) {
				CellDataWrapper head = headrow[j];

				// Cells with a span of 0 are covered by a neighbour or hidden, so they are
				// skipped.
				if ((head.getColSpan() == 0) || (head.getRowSpan() == 0))
					continue;
				String headerText = head.getCellData().getDisplayValue();

				ExportUtil instance = ExportUtil.getInstance();
				Cell cell = new Cell(instance.new QuararixPhrase(headerText, size, style,
						headerFontColor));
				cell.setBackgroundColor(headerBgColor);
				cell.setHorizontalAlignment(1);

				cell.setVerticalAlignment(5);

				cell.setLeading(15.0F);
				cell.setColspan(head.getColSpan());
				cell.setRowspan(head.getRowSpan());
				table.setPadding(3.0F);

				table.addCell(cell);
			}
		}
	}

	/**
	 * Renders each chart to a PNG image, then groups the images into rows that fit the page width.
	 * Each image row becomes one borderless table with the column count of the widest row.
	 */
	private void exportChartsToDoc(ExportStatus status, SimpleReportBO report,
			Document doc, GridData data) throws Exception {
		List<IChartBO> charts = report.getCharts();
		if ((charts == null) || (charts.size() == 0)) {
			return;
		}
		float docWidth = doc.getPageSize().getWidth();
		float offset = 80.0F;

		List<Image> images = new ArrayList<Image>();

		for (IChartBO chart : charts) {
			BaseChartData chartData = null;
			int chartDataRows = chart.getChartDataRows(true, false);
			// Subtotals are applied to the data before the chart data is built from it.
			report.processSubtotal(data, chart.getChartDefine());
			if (-1 == chartDataRows){
				chartData = report.getChartData(data);
			}else{
				GridData gridData = report.getChartGridData(chartDataRows).toClean();
				chartData = report.getChartData(gridData);
			}

			if (status.isInterrupted()) {
				return;
			}

			ByteArrayOutputStream baos = chart.getPng(chartData);
			if (baos != null) {
				int width = 600;
				int height = 400;
				JSONObject chartObj = chart.getChartDefine()
						.getChartDefineJSONObject().optJSONObject("chart");
				if (chartObj != null) {
					width = chartObj.optInt("width", width);
					height = chartObj.optInt("height", height);
				}
				Image image = streamToImage(baos, width, height);
				images.add(image);
			}
		}

		if (images.size() > 0) {
			float lastX = 0.0F;

			int colCount = 0;
			float space = 5.0F;

			float pageWidth = doc.getPageSize().getWidth();

			List<List<Image>> imgTable = new ArrayList<List<Image>>();
			List<Image> imgRow = new ArrayList<Image>();

			int len = images.size();

			for (int i=0;i< len;i++) {
				Image img = images.get(i);
				float width = img.getWidth();
				// Moves to a new row when the next image would pass the page width. The first
				// image in a row is added even if it is wider than the page. For example, widths
				// 300 and 300 on a 595-wide page end up in two rows, since 305 + 300 = 605.
				if (lastX + width > pageWidth) {
					int cc = imgRow.size();
					if (cc > 0) {
						imgTable.add(imgRow);

						if (cc > colCount) {
							colCount = cc;
						}

						imgRow = new ArrayList<Image>();
						lastX = 0.0F;
					}
				}

				imgRow.add(img);
				lastX += width + space;

				if (i == len - 1) {
					imgTable.add(imgRow);
					if (imgRow.size() > colCount)
						colCount = imgRow.size();
				}
			}

			for (List<Image> imgs : imgTable) {
				Table table = new Table(colCount);
				table.setWidth(100.0F);
				table.setAlignment(0);

				table.setBorderColor(Color.WHITE);

				for (int i = 0; i < colCount; i++) {
					if (status.isInterrupted()) {
						return;
					}
					Cell cell = null;
					if (i < imgs.size()) {
						Image img = imgs.get(i);
						float w = img.getWidth();
						// The relative width is capped at the page width minus 80.
						float newWidth = ExportUtil.getRelativeWidth(w);
						if (newWidth > docWidth - offset) {
							newWidth = docWidth - offset;
						}
						float h = img.getHeight();
						float newHeight = (float)(h * newWidth * 1.0D / w);

						// In float arithmetic this adds 13 to the height. For example, 200 becomes
						// (13.33 + 1) × 15 − 2 = 213.
						newHeight = (newHeight / 15.0F + 1.0F) * 15.0F - 2.0F;

						img.scaleToFit(newWidth, newHeight);

						cell = new Cell(img);
						cell.setBorderColor(Color.WHITE);
						cell.setLeading(15.0F);
					} else {
						// A blank cell pads rows that have fewer images than colCount.
						cell = new Cell(" ");
					}
					table.setBorderColor(Color.WHITE);
					table.setOffset(1.0F);
					table.addCell(cell);
				}
				doc.add(table);
			}
		}
	}

	/**
	 * Wraps every cell, then applies the vertical and horizontal merge passes over the given range
	 * when merging is on. A null input returns null.
	 */
	private List<List<CellDataWrapper>> cellDataToWrapper(
			List<List<CellData>> datas, ExportStatus status, int mergeMaxCol,
			boolean mergeZ, boolean mergeH, int[] range) {
		if (datas == null) {
			return null;
		}

		List<List<CellDataWrapper>> result = new ArrayList<List<CellDataWrapper>>();

		for (List<CellData> cellDatas : datas) {
			List<CellDataWrapper> wrappers = new ArrayList<CellDataWrapper>();
			for (CellData cellData : cellDatas) {
				wrappers.add(new CellDataWrapper(cellData));
			}
			result.add(wrappers);
		}

		if ((mergeMaxCol > 0) && (range.length > 3)) {
			int rowB = range[0];
			int colB = range[1];
			int rowE = range[2];
			int colE = range[3];
			if (mergeZ) {
				addMergedRegionRowForDoc(result, status, rowB, rowE, colB, colE);
			}
			if (mergeH) {
				addMergedRegionColForDoc(result, status, rowB, rowE, colB, colE);
				addMergedRegionColGForDoc(result, status, rowB, rowE, colB, colE);
			}
		}

		return result;
	}

	/**
	 * Replaces each template call, such as CurrentUserName(...), with the value TemplateFunction
	 * gives for the report. A call's match ends at its first ")". EvalString calls become empty.
	 * Flag 8 is Pattern.MULTILINE. An interrupted status makes the method return null.
	 */
	public static String replaceAllFunc(SimpleReportBO report,
			ExportStatus status, String text) {
		if (StringUtil.isNullOrEmpty(text)) {
			return text;
		}
		TemplateFunction templateFunction = new TemplateFunction();
		templateFunction.setCurrentReport(report);
		String regex = "(CurrentUserAlias|CurrentUserName|CurrentReportName|CurrentUserGroupName|CurrentUserID|CurrentTime|CurrentDate|GetParamValue|CurrentUserDefaultDepartmentName|EvalString)\\(.*?\\)";
		StringBuffer sb = new StringBuffer();
		Pattern pattern = Pattern.compile(regex, 8);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			if ((status != null) && (status.isInterrupted())) {
				return null;
			}

			String formula = matcher.group();

			String ret = formula.startsWith("EvalString") ? "" : templateFunction.execute(formula);

			// quoteReplacement makes any "$" or "\" in the result literal text instead of group
			// references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(ret));
		}

		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Returns a new mutable HashSet, empty for a null array, with entries that optString gives as
	 * null left out. Callers add more ids to this set later.
	 */
	public static Set<String> arrayToSet(JSONArray arr) {
		Set<String> result = new HashSet<String>();
		if (arr == null) {
			return result;
		}
		for (int i = 0; i < arr.length(); i++) {
			String s = arr.optString(i, null);
			if (s != null) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * The array follows the set's iteration order; a null set gives an empty array.
	 */
	public static JSONArray setToArray(Set<String> set) {
		JSONArray result = new JSONArray();
		if (set == null) {
			return result;
		}
		for (String s : set) {
			result.put(s);
		}
		return result;
	}

	/**
	 * The document version of the vertical merge. It compares display values ignoring case,
	 * recurses into the next column within each run, and stops when the user interrupts.
	 */
	private void addMergedRegionRowForDoc(
			List<List<CellDataWrapper>> wrappers, ExportStatus status,
			int rowB, int rowE, int colB, int colE) {
		if (status.isInterrupted()) {
			return;
		}

		if (colB > colE) {
			return;
		}

		int pB = rowB;
		String tempValueB = wrappers.get(rowB)
				.get(colB).getCellData().getDisplayValue();
		int count = 0;
		for (int i = rowB + 1; i <= rowE; i++) {
			count = i;
			String tempValue = wrappers.get(i)
					.get(colB).getCellData().getDisplayValue();

			if (!tempValueB.equalsIgnoreCase(tempValue)) {
				if (i > pB + 1) {
					mergedRegionRow(wrappers, pB, i - 1, colB);
					addMergedRegionRowForDoc(wrappers, status, pB, i - 1,
							colB + 1, colE);
				}
				pB = i;
				tempValueB = tempValue;
			}
		}

		if (count >= pB + 1) {
			mergedRegionRow(wrappers, pB, count, colB);
			addMergedRegionRowForDoc(wrappers, status, pB, count, colB + 1, colE);
		}
	}

	/**
	 * The top wrapper takes the full row span and the wrappers below it become invisible.
	 */
	private void mergedRegionRow(List<List<CellDataWrapper>> wrappers,
			int rowB, int rowE, int col) {
		int rowSpan = rowE - rowB + 1;

		wrappers.get(rowB).get(col).setRowSpan(rowSpan);
		for (int i = rowB + 1; i <= rowE; i++)
			wrappers.get(i).get(col).setVisible(false);
	}

	/**
	 * For each row, skips leading wrappers that are invisible or span two or more rows. It then
	 * merges runs of equal display text, where a covered or vertically merged wrapper breaks a
	 * run.
	 */
	private void addMergedRegionColForDoc(
			List<List<CellDataWrapper>> wrappers, ExportStatus status,
			int rowB, int rowE, int colB, int colE) {
		for (int i = rowB; i <= rowE; i++) {
			if (status.isInterrupted()) {
				return;
			}
			int tmpColB = 0;
			for (int k = colB; k <= colE; k++) {
				tmpColB = k;
				CellDataWrapper cellData = wrappers.get(i).get(k);
				if ((cellData.isVisible()) && (cellData.getRowSpan() < 2)) {
					break;
				}
			}

			if (tmpColB < colE) {
				int pB = tmpColB;
				String tempValueB = wrappers.get(i).get(tmpColB).getCellData().getDisplayValue();
				int count = 0;
				for (int j = tmpColB + 1; j <= colE; j++) {
					count = j;
					CellDataWrapper cellWrappers = wrappers.get(i).get(j);
					String tempValue = cellWrappers.getCellData().getDisplayValue();
					if ((!StringUtil.equalsIgnoreCase(tempValueB, tempValue))
							|| (!cellWrappers.isVisible()) || (cellWrappers.getRowSpan() > 1)) {
						if (j > pB + 1) {
							mergedRegionCol(wrappers, i, pB, j - 1);
						}
						pB = j;
						tempValueB = tempValue;
					}
				}
				if (count >= pB + 1)
					mergedRegionCol(wrappers, i, pB, count);
			}
		}
	}

	/**
	 * Merges neighbouring wrappers with equal text and the same row span, but only where the run's
	 * first wrapper spans more than one row, as in the Excel pass.
	 */
	private void addMergedRegionColGForDoc(
			List<List<CellDataWrapper>> wrappers, ExportStatus status,
			int rowB, int rowE, int colB, int colE) {
		for (int i = rowB; i <= rowE; i++) {
			if (status.isInterrupted()) {
				return;
			}

			int tmpColB = colB;
			int pB = tmpColB;
			CellDataWrapper wrapper = wrappers.get(i).get(tmpColB);
			String tempValueB = wrapper.getCellData().getDisplayValue();
			int rowSpanB = wrapper.getRowSpan();
			int count = 0;

			for (int j = tmpColB + 1; j <= colE; j++) {
				count = j;
				wrapper = wrappers.get(i).get(j);
				String tempValue = wrapper.getCellData().getDisplayValue();
				int tempRowSpan = wrapper.getRowSpan();
				if (rowSpanB <= 1) {
					pB = j;
					tempValueB = tempValue;
					rowSpanB = tempRowSpan;
				} else if (!StringUtil.equalsIgnoreCase(tempValueB, tempValue) || (rowSpanB != tempRowSpan)) {
					if (j > pB + 1) {
						mergedRegionCol(wrappers, i, pB, j - 1);
					}
					pB = j;
					tempValueB = tempValue;
					rowSpanB = tempRowSpan;
				}
			}
			if (count >= pB + 1)
				mergedRegionCol(wrappers, i, pB, count);
		}
	}

	/**
	 * The first wrapper takes the full column span and the wrappers to its right become invisible.
	 */
	private void mergedRegionCol(List<List<CellDataWrapper>> wrappers,
			int rowIndex, int colB, int colE) {
		int colSpan = colE - colB + 1;

		wrappers.get(rowIndex).get(colB).setColSpan(colSpan);
		for (int i = colB + 1; i <= colE; i++)
			wrappers.get(rowIndex).get(i).setVisible(false);
	}

	/**
	 * Builds an iText image from the PNG bytes and aligns it left. A BadElementException is logged
	 * and rethrown as an IOException.
	 */
	private Image streamToImage(ByteArrayOutputStream baos, int width,
			int height) throws IOException {
		Image result = null;
		try {
			result = Image.getInstance(baos.toByteArray());
			result.scaleAbsolute(width, height);
			result.scalePercent(100.0F);
			result.setAlignment(0);
			return result;
		} catch (BadElementException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}
}
