/*
 * Streams a report's rows as delimited text and reports progress and messages to the session's
 * ExportStatus. The text is written as GBK unless the request names another encoding. export picks
 * one of two paths. exportGridData writes one in-memory grid page. exportDataFromSql runs the
 * view's SQL, raw SQL or stored procedure on a pooled connection, converts each result column by
 * its declared type, and hands each row to writeRow. Both paths leave out columns whose client
 * config under gridProp.fieldProps sets visible to false, and both check the status for an
 * interrupt before each row. For MySQL-type sources without cursor fetch, the SQL path reads the
 * result in LIMIT pages of 50000 rows; its finally block then closes the cursor, runs any trailing
 * multi-SQL statements, drops the per-database temp tables, and commits and closes the connection,
 * in that order.
 */
package quararix.freequery.export;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.SQLPartBuilder;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.querydata.store.ResultSetDecorator;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SysParams;
import quararix.log.PreparedStatementWarp;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.ExportType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class CSVExport extends Export {

	private static final Logger LOG = Logger.getLogger(CSVExport.class);
	/**
	 * When true, the column title row is not written. The request parameter ignoreHeader=true has
	 * the same effect, and either one alone is enough. In the SQL path this also suppresses the
	 * header text.
	 */
	private boolean ignoreHeader = false;

	public boolean isIgnoreHeader() {
		return ignoreHeader;
	}

	public void setIgnoreHeader(boolean ignoreHeader) {
		this.ignoreHeader = ignoreHeader;
	}

	@Override
	public ExportType getExportType() {
		return ExportType.CSV;
	}

	/**
	 * Java-query views go to the grid path, and so do views whose data source catalog element has
	 * type SCRIPTDATASOURCE. Every other view is streamed straight from the database by
	 * exportDataFromSql.
	 */
	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report)
			throws IOException {
		BusinessViewBO view = report.getBusinessView();
		if(view.isJavaQuery()){
			exportGridData(request,os,report);
		}else{
			String dsId = view.getDataSourceID();
			ICatalogElement ds = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(dsId);
			if(CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())){
				exportGridData(request, os, report);
			}else{
				exportDataFromSql(request,os,report);
			}
		}
	}
	
	/**
	 * Writes only page 0 of the report's grid data. Before fetching, rows-per-page is set on the
	 * report and its view state to the smallest of the user's query limit, maxRow and 65535. Both
	 * values are set back to the saved size at the end of the method. Writing follows the same
	 * order as the SQL path: encoding, optional BOM, title row, then rows.
	 */
	private void exportGridData(HttpServletRequest request, OutputStream os,
			SimpleReportBO report) throws IOException  {
		String valueType = request.getParameter("valueType");
		String delimiter = request.getParameter("delimiter");
		ExportStatus status = (ExportStatus) FreeQueryModule.getInstance()
				.getStateModule().getSessionAttribute("ExportStatus");
		if (status == null) {
			status = new ExportStatus();
		}
		double currProgress = 0.00;

		status.setMessage(quararix.freequery.export.ExportMessage.GET_GRID_DATA.toString());
		status.setProgress(currProgress);
		
		String maxRowStr = request.getParameter("maxRow");
		int maxRow = Integer.MAX_VALUE;
		// A non-numeric maxRow makes parseInt throw NumberFormatException. Zero or a negative
		// value leaves the cap at Integer.MAX_VALUE, so only the user limit and 65535 apply.
		if (!StringUtil.isNullOrEmpty(maxRowStr)
				&& Integer.parseInt(maxRowStr) > 0) {
			maxRow = Integer.parseInt(maxRowStr);
		}
		int rows = report.getRowsPerPage();
		int rowsPerPage = 65535;
		int queryMaxRow = FreeQueryModule.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
		// Example: a user limit of 100000 with maxRow 200 gives min(min(100000, 200), 65535) =
		// 200. With no maxRow the result is min(100000, 65535) = 65535.
		queryMaxRow = Math.min(Math.min(queryMaxRow, maxRow), rowsPerPage);	
		report.setRowsPerPage(queryMaxRow);
		report.setRowsPerPageToViewState(queryMaxRow);
		currProgress += 0.02;
		status.setProgress(currProgress);
		int pageIndex = 0;
		GridData data = report.getGridData(pageIndex).toClean();
		// A request attribute takes precedence over the request parameter of the same name. With
		// both empty, CSV falls back to GBK, so the platform-default writer below is only reached
		// by a subclass whose export type is not CSV.
		String codeType = request.getAttribute("codeType")!=null?(String)request.getAttribute("codeType"):request.getParameter("codeType");
		if(StringUtil.isNullOrEmpty(codeType) && getExportType().equals(ExportType.CSV)){
			codeType = "GBK";
		}
		
		PrintWriter pw;
		if (StringUtil.isNullOrEmpty(codeType)) {
			pw = new PrintWriter(os);
		} else {
			// An unknown encoding name makes OutputStreamWriter throw
			// UnsupportedEncodingException, which is an IOException and propagates to the caller
			// before anything is written.
			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,codeType)),false);
		}
		// The byte order mark is written only when isBOM is exactly "true" and the encoding is
		// exactly "UTF-8". The comparison is case-sensitive, so "utf-8" gets no mark. In UTF-8 the
		// character encodes as the bytes EF BB BF.
		if ("true".equals(request.getParameter("isBOM")) && "UTF-8".equals(codeType)) {
			pw.print('\uFEFF');
		}
		
		// An empty page writes nothing, not even the title row; only a BOM, if one was requested,
		// reaches the stream at the final flush.
		if(data.getRowsCount()>0){
			List<List<CellData>> cellDataList=data.getData();
			List<ReportField> headers = data.getHeaders();
			if(headers==null){
				if(report.getAllFields()==null){
					return;
				}
				headers=report.getAllFields();
			}
			int totalColumnCount = headers.size();

			// The report itself is changed here: an empty client config is replaced with "{}" so
			// that the JSON parse below succeeds.
			String clientConfig = report.getClientConfig();
			if(StringUtil.isNullOrEmpty(clientConfig)){
				report.setClientConfig("{}");
			}
			JSONObject configObj = new JSONObject(report.getClientConfig());
			JSONObject gridProp = configObj.has("gridProp") ? configObj.getJSONObject("gridProp") : new JSONObject();
			JSONObject fieldProps = gridProp.has("fieldProps") ? gridProp.getJSONObject("fieldProps") : new JSONObject();
			// Keys are column positions as strings and values are field ids. Only fields whose
			// props explicitly set visible to false are added. Example: headers F1, F2, F3 with
			// fieldProps {"F2":{"visible":false}} give the map {"1":"F2"}.
			Map<String, String> hiddenFields = new HashMap<String, String>();
			for (int i = 0; i < totalColumnCount; i++) {
				String fieldId = headers.get(i).getId();
				if (fieldProps.has(fieldId)) {
					JSONObject propObj = fieldProps.getJSONObject(fieldId);
					String k = "visible";
					if (propObj.has(k)) {
						if (!propObj.getBoolean(k)) {
							hiddenFields.put(i + "", fieldId);
						}
					}
				}
			}
			if (!isIgnoreHeader()
					&& !"true".equals(request.getParameter("ignoreHeader"))) {
				List<ReportField> reportFieldList = headers;
				boolean printed = false;
				for (int i = 0; i < reportFieldList.size(); i++) {
					if (!hiddenFields.containsKey(i + "")) {
						// The delimiter goes between the visible columns, none after the last one.
						if (printed) {
							pw.print(delimiter);
						}
						printed = true;
						pw.print(reportFieldList.get(i).getAlias());
					}
				}
				pw.println();
			}
			currProgress += 0.1;
			status.setProgress(currProgress);
			// The pattern groups thousands, so row 12345 appears in the status message as 12,345.
			DecimalFormat df = new DecimalFormat("###,##0");
			String addFileMsn = quararix.freequery.export.ExportMessage.ADD_TO_FILE.toString();
			status.setMessage(addFileMsn);
			for(int i=0;i<cellDataList.size();i++){			
				// Once the status is interrupted, every remaining row is skipped, but the loop
				// keeps running to the end, and the trailer steps below still run.
				if(!status.isInterrupted() && i<cellDataList.size()){
					if(i>0){
						status.setMessage(addFileMsn+", "+StringUtil.getLanguageValue("Rowshavebeenexported")+":"+df.format(i+1));
						status.setProgress(1.00*i/cellDataList.size());
						// The progress value moves linearly from currProgress up to 0.98. Example:
						// row 500 of 1000 with currProgress 0.12 gives 0.86 * 0.5 + 0.12 = 0.55.
						status.setProgress((0.98-currProgress)*i/cellDataList.size()+currProgress);
					}
					boolean printed = false;
					for(int j=0;j<cellDataList.get(i).size();j++){
						if (!hiddenFields.containsKey(j + "")) {
							String value = "";
							// valueType=displayValue writes the cells' display strings. A null
							// display value falls back to the NULL_SHOW setting, or to an empty
							// string. The delimiter parameter must be present, because
							// indexOf(null) throws NullPointerException.
							if(valueType != null && valueType.equalsIgnoreCase("displayValue")){
								value=cellDataList.get(i).get(j).getDisplayValue();
								if (value == null) {
									String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
									if(configValue==null){
										value = "";
									}else{
										value = configValue;
									}
								} else if (value.indexOf(delimiter) >= 0) {
									// In a regex replacement, \" stands for a literal quote, so
									// each quote becomes two before the whole value is wrapped in
									// quotes.
									value = value.replaceAll("\"", "\\\"\\\"");
									value = '"' + value + '"';
								} else if (value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) {
									value = '"' + value.replace("\"", "\"\"") + '"';
								} else {
									String mode = request.getParameter("mode");
									if (mode != null
											&& mode.equalsIgnoreCase("excel")) {
										// A leading tab is added only to values that needed no
										// quoting, and only when mode=excel.
										value = '\t' + value;
									}
								}
							} else {
								// Without displayValue, the typed cell value is written. Numbers
								// use getIntegerData or getDoubleData. Dates use fixed patterns in
								// the JVM's default time zone. Types not listed here are written
								// as an empty string.
								ValueType dataType = cellDataList.get(i).get(j).getType();
								switch (dataType) {
								case INTEGER:
									int intValue=cellDataList.get(i).get(j).getIntValue();
									value = getIntegerData(intValue);
									break;
								case DOUBLE:
									double doubleValue=cellDataList.get(i).get(j).getDoubleValue();
									value = getDoubleData(doubleValue);
									break;
								case STRING:
									value = cellDataList.get(i).get(j).getStringValue();
									if (value == null) {
										String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
										if(configValue==null){
											value = "";
										}else{
											value = configValue;
										}
									} else if ((value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0) && getExportType() == ExportType.CSV) {
										value = value.replaceAll("\"", "\"\"");
										value = '"' + value + '"';
									}else {
										//Excel模式下前加制表符，按文本打开
										String mode = request.getParameter("mode");
										if (mode != null
												&& mode.equalsIgnoreCase("excel")) {
											value = '\t' + value;
										}
									} 
									// getStringData then quotes every non-empty value that is not
									// already fully quoted. As a result, each non-empty string,
									// including a tab-prefixed one or the NULL_SHOW text, ends up
									// inside quotes.
									value = getStringData(value);
									break;
								case DATE:
									SimpleDateFormat dateFormat = new SimpleDateFormat(
											"yyyy-MM-dd");
									Date date=cellDataList.get(i).get(j).getDateValue();
									if (date != null) {
										value = dateFormat.format(date);
									}
									break;
								case TIME:
									SimpleDateFormat timeFormat = new SimpleDateFormat(
											"HH:mm:ss");
									Date time=cellDataList.get(i).get(j).getDateValue();
									if (time != null) {
										value = timeFormat.format(time);
									}
									break;
								case DATETIME:
									SimpleDateFormat datetimeFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date dateTime=cellDataList.get(i).get(j).getDateValue();
									if (dateTime != null) {
										value = datetimeFormat.format(dateTime);
									}
									break;
								default:
									break;
								}
							}
							// The delimiter is printed only between visible cells, matching the
							// title row.
							if (printed) {
								pw.print(delimiter);
							}
							printed = true;
							pw.print(value);
						}
					}
					// println ends the row with the JVM line separator, so row endings depend on
					// the platform the server runs on.
					pw.println();
				}
			}
		}
		report.setRowsPerPage(rows);
		report.setRowsPerPageToViewState(rows);
		status.setProgress(0.98);
		status.setMessage(quararix.freequery.export.ExportMessage.DOWNLOAD_FILE.toString());
		// The writer is flushed but not closed, so the caller's stream stays open. Any encoding
		// bytes still buffered are pushed out here.
		pw.flush();
	
	}

	/**
	 * Streams rows from a live result set instead of loading a page. It builds the query for the
	 * view type, reads rows until the data ends, the row cap is reached or the export is
	 * interrupted, and then writes an optional aggregate row. Any exception is rethrown as
	 * SQL_ERROR with the SQL text, and the connection is released in the finally block.
	 */
	protected void exportDataFromSql(HttpServletRequest request,
			OutputStream os, SimpleReportBO report) throws IOException {
		String delimiter = request.getParameter("delimiter");
		final String maxRowStr = request.getParameter("maxRow");
		String mode = request.getParameter("mode");
		String valueType = request.getParameter("valueType");
		boolean displayValue = "displayValue".equalsIgnoreCase(valueType);

		String charset;
		String exportType = request.getParameter("result");

		String headerText = request.getParameter("headerText");
		String tailText = request.getParameter("tailText");
		ExportStatus status = (ExportStatus) FreeQueryModule.getInstance()
				.getStateModule().getSessionAttribute("ExportStatus");
		if (status == null) {
			status = new ExportStatus();
		}
		double currProgress = 0.00;

		status.setMessage(quararix.freequery.export.ExportMessage.EXECUTE_REPORT.toString());
		status.setProgress(currProgress);

		int maxRow = Integer.MAX_VALUE;
		if (!StringUtil.isNullOrEmpty(maxRowStr)) {
			// Empty or negative maxRow means no cap, and the user's query limit then lowers
			// whatever is left. Example: maxRow 500 with a user limit of 10000 gives 500. That cap
			// stops reading only when the result parameter is "part"; otherwise it only scales the
			// progress value.
			maxRow = Integer.parseInt(maxRowStr);
		}

		if (maxRow < 0) {
			maxRow = Integer.MAX_VALUE;
		}

		int queryMaxRow = FreeQueryModule.getInstance().getUserManagerModule()
				.getCurrentUserQueryMaxRow();

		if (queryMaxRow < maxRow) {
			maxRow = queryMaxRow;
		}
		
		List<ReportField> headers = report.getAllFields();
		int totalColumnCount = headers.size();
		String clientConfig = report.getClientConfig();
		if(StringUtil.isNullOrEmpty(clientConfig)){
			report.setClientConfig("{}");
		}
		JSONObject configObj = new JSONObject(report.getClientConfig());
		JSONObject gridProp = configObj.has("gridProp")?configObj.getJSONObject("gridProp"):new JSONObject();
		JSONObject fieldProps = gridProp.has("fieldProps")?gridProp.getJSONObject("fieldProps"):new JSONObject();
		
		// The five flags returned by ExportHelper are read by position: head, tail, parameters,
		// grid and chart.
		boolean[] shows = ExportHelper.getShowValues(report);
		boolean showHead = shows[0];
		boolean showTail = shows[1];
		boolean showParam = shows[2];
		boolean showGrid = shows[3];
		boolean showChart = shows[4];
		showHead = false;
		headerText = null;
		showTail = false;
		tailText = null;
		if (showHead && headerText==null && configObj.has("header")) {
			headerText = configObj.getString("header");
			headerText = ExportHelper.replaceAllFunc(report, status, headerText);
		}
		if (showTail && tailText==null && configObj.has("tail")) {
			tailText = configObj.getString("tail");
			tailText = ExportHelper.replaceAllFunc(report, status, tailText);
		}
		
		// Same rule as in the grid path, but here hidden columns are matched by field id through
		// containsValue, because the output field list of the view state can differ in order from
		// the report's field list.
		Map<String, String> hiddenFields = new HashMap<String, String>();
		for (int i = 0; i < totalColumnCount; i++) {
			String fieldId = headers.get(i).getId();
			if (fieldProps.has(fieldId)) {
				JSONObject propObj = fieldProps.getJSONObject(fieldId);
				String k = "visible";
				if (propObj.has(k)) {
					if (!propObj.getBoolean(k)) {
						hiddenFields.put(i + "", fieldId);
					}
				}
			}
		}
		
		BusinessViewState viewState = report.buildViewState();
		// Each string column is re-decoded from this charset with StringUtil.changeCharsetFrom
		// before it is formatted.
		charset = viewState.getCharset();
		Connection dbConn = null;
		Statement dbStat = null;
		ResultSet dbRs = null;
		BusinessViewBO view = report.getBusinessView();
		boolean isProcedureView = view.isProcedureView();
		boolean isRawSqlView = view.isRawSqlView();
		boolean useQuotationMarks = isUseQuotationMarks();
		// The result store is borrowed from the pool under the view id and view state. It runs the
		// multi-SQL prepare statements, feeds the calculator for non-SQL fields, and supplies the
		// aggregate row.
		DBSQLResultStoreKey key = new DBSQLResultStoreKey(
				report.getBusinessViewId(), viewState);
		DBSQLResultStore store = DBSQLResultStorePool.getInstance()
				.borrowRequestObject(key);
		String sql = null;
		String originalSql = null;
		String frontSql = null;
		String backSql = null;
		Expression expr = null;
		if (!isProcedureView) {
			expr = view.getTableExpression();
			// Parameter values from the view state are put into the table expression before any
			// SQL is built from it.
			SQLBuilder.setParametersValue(expr, viewState);
		}
		currProgress += 0.02;
		status.setProgress(currProgress);
		DataSource dataSource = view.getDataSource();
		boolean isMysqlType = DBType.MYSQL == viewState.getDbType()||DBType.INFOBRIGHT == viewState.getDbType();
		// MySQL and Infobright normally get client-side paging. Any jdbc:mysql URL containing
		// useCursorFetch=true turns paging off, whatever defaultFetchSize holds, because the flag
		// is cleared after the size check in every case. Those sources then run a single query.
		if (isMysqlType) {
			String url=dataSource.getUrl();
			if(url!=null && url.startsWith("jdbc:mysql") && url.contains("useCursorFetch=true")){
				int index=url.indexOf("defaultFetchSize=");
				if(index>0){
					index+="defaultFetchSize=".length();
					int endIndex=url.indexOf('&',index);
					if(endIndex<0){
						endIndex=url.length();
					}
					try {
						int size=Integer.parseInt(url.substring(index, endIndex));
						if(size>0){
							isMysqlType=false;
						}
					} catch (NumberFormatException e) {
					}
				}
				isMysqlType=false;
			}
			
		}
		if (isMysqlType) {
			LOG.warn("MySQL should use useCursorFetch=true&defaultFetchSize=10000 in URL");
		}
		// Number of rows each LIMIT page asks for when paging is on.
		int limitPerQuery = 50000;
		try {
			dbConn = ConnectionPool.getInstance().getConnection(view.getDataSourceID());
			// A non-zero isolation setting turns autocommit off when the connection supports
			// transactions. closeDBObject later commits and turns autocommit back on before
			// closing.
			if(dataSource.getTransactionIsolation()!=0){
				if(DbUtil.supportsTransactions(dbConn)){
					dbConn.setAutoCommit(false);
				}
			}
			if (!isProcedureView) {
				// A multi-SQL expression holds several SQL items, and getOutputSql picks the one
				// that produces output. Items before it are not run one by one: only item 0 is
				// run, split on the split regex, and only when the output index is above 0. The
				// item right after the output one is run in the finally block. Example: three
				// items with output index 1 run item 0, query item 1, then run item 2.
				if(expr!=null && expr.isMutilSql()){
					if(expr.getOutputSql()>0){
						String prepareSQL=expr.getExpressionItems().get(0).getSQLPart().getSqlStr();
						store.runPrepareSQL(dbConn,prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));						
					}
					expr=(Expression) expr.getExpressionItems().get(expr.getOutputSql());
				}
				if(!isRawSqlView){
					sql=originalSql = SQLBuilder.getSQL(expr, viewState);
					if(isMysqlType){
						// The first page asks for rows starting at offset 0, at most limitPerQuery
						// of them. Later pages are built from originalSql inside the paging loop.
						sql = SQLLimits.mysqlLimit(originalSql, 0, limitPerQuery);
					}
					if (viewState.getDbType() != DBType.INFORMIX) {
						dbStat = dbConn.createStatement();
						// The running statement is handed to the export status while the query
						// executes.
						status._setRunningStat(dbStat);
						try {
							// Fetch size 1000 is only a hint; drivers that reject it throw, and
							// that is ignored here.
							dbStat.setFetchSize(1000);
						} catch (Exception e) {
						}
						if(viewState.getDbType()==DBType.ALIYUN_ANALYTIC_DB){
							DataSource ds = DataSourceService.getInstance().getDataSource(viewState.getDsId());
							// For AnalyticDB, the SQL is rewritten by AliyunAnalyticDBHelper using
							// the data source URL.
							sql=AliyunAnalyticDBHelper.dealEngine(sql,ds.getUrl());
						}
						LOG.debug(sql);
						long t1 = System.currentTimeMillis();
						dbRs =dbStat.executeQuery(sql) ;
						long t2 = System.currentTimeMillis();
						LOG.debug("executeQuery: " + (t2 - t1) + "ms.");
					} else {
						//Informix的多条sql分开执行，最后一条作为查询
						PreparedStatement dbPrep = null;
						// Example: "create ...; insert ...; select ..." executes the first two
						// statements, closes any result sets they return, and queries with the
						// third. For Informix, cleanup later drops the FQIfxTemp table on the same
						// connection.
						List<String> str = StringUtil.split(sql,";");
						int len = str.size()-1;
						for(int i=0;i<len;i++){
							dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i),dataSource.getDriverType());
							boolean hasRs=PreparedStatementWarp.execute(dbPrep,DBSQLUtil.createSQLLog(dataSource.getAlias(), view.getId(),FreeQueryModule.getInstance().getStateModule(), str.get(i)));
							if (hasRs) {
								ResultSet tmpRs = dbPrep.getResultSet();
								tmpRs.close();
							}
							dbPrep.close();
						}
					
						dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1),dataSource.getDriverType());
						try {
							dbPrep.setFetchSize(1000);
						} catch (Exception e) {
						}
						dbRs = PreparedStatementWarp.executeQuery(dbPrep,DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), str.get(str.size()-1)));
					}
					// When the report's export type is null or "refresh", the plain result set is
					// kept. Any other value wraps it in ResultSetDecorator with the view state and
					// view.
					if(null == report.getExportType() || "refresh".equals(report.getExportType())){
					}else{
						dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
					}
				}else{
					sql = originalSql = SQLBuilder.getRawSQL(expr, viewState);
					if (isMysqlType) {
						// The raw query is wrapped as a derived table, so LIMIT paging applies to
						// the whole raw statement.
						originalSql = "select * from (" + originalSql + ") as limit_t";
						sql=SQLLimits.mysqlLimit(originalSql, 0, limitPerQuery);
					}
					if (viewState.getDbType() == DBType.ALIYUN_ANALYTIC_DB) {
						DataSource ds = DataSourceService.getInstance().getDataSource(viewState.getDsId());
						sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
					}
					dbStat = dbConn.createStatement();
					status._setRunningStat(dbStat);
					try {
						dbStat.setFetchSize(1000);
					} catch (Exception e) {}
					LOG.debug(sql);
					long t1 = System.currentTimeMillis();
					dbRs = dbStat.executeQuery(sql);	
					dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
					long t2 = System.currentTimeMillis();
					LOG.debug("executeQuery: " + (t2 - t1) + "ms.");
					if(null == report.getExportType() || "refresh".equals(report.getExportType())){
					}else{
						dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
					}
					//原生报表需要重新确定输出列，以防有变动
					resetDetectOutputFields(report, dbRs, viewState);
				}
			} else {
				// Procedure views take their result set from runProcedure. The owning statement is
				// fetched from that result set so the finally block can close it.
				dbRs = runProcedure(viewState, view, dbConn, viewState.getDbType());
				if(null == report.getExportType() || "refresh".equals(report.getExportType())){
				}else{
					dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
				}
				dbStat = dbRs.getStatement();
			}
			currProgress += 0.1;
			status.setProgress(currProgress);
			
			ResultSetMetaData rsMeta = dbRs.getMetaData();

			String codeType = request.getAttribute("codeType")!=null?(String)request.getAttribute("codeType"):request.getParameter("codeType");
			if(StringUtil.isNullOrEmpty(codeType) && getExportType().equals(ExportType.CSV)){
				codeType = "GBK";
			}
			PrintWriter pw;
			if (StringUtil.isNullOrEmpty(codeType)) {
				pw = new PrintWriter(os);
			} else {
				pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,codeType)),false);
			}
			if ("true".equals(request.getParameter("isBOM")) && "UTF-8".equals(codeType)) {
				pw.print('\uFEFF');
			}
			
			// Header text, when present, is written only for CSV. Column titles come from the view
			// state's output fields, which for raw SQL views were just rebuilt from the result
			// metadata.
			if(!isIgnoreHeader()
					&& !"true".equals(request.getParameter("ignoreHeader"))){
				if(headerText!=null && !"".equals(headerText)
						&& getExportType().equals(ExportType.CSV)){
					pw.print(headerText);
					pw.println();
				}
				
				Iterator<ReportField> it = viewState.getOutputFields().iterator();
				boolean printed = false;
				while (it.hasNext()) {
					ReportField field = it.next();
					if (hiddenFields.containsValue(field.getId())) continue;
					if (printed) {
						pw.print(delimiter);
					}
					printed = true;
					pw.print(field.getAlias());
				}
				pw.println();
			}

			int count = 0;
			int columnCount = rsMeta.getColumnCount();
			
			// For procedure views, each report field is mapped, in order, to the result column
			// index of the procedure field whose id equals the field's refId. Fields with no match
			// add nothing, so the list can be shorter than the field list, and its size replaces
			// the column count. Example: fields A and B referring to procedure fields at indexes 3
			// and 1 give [3, 1], so output column 1 reads result column 3.
			List<Integer> outputIndex = null;
			if (isProcedureView) {
				outputIndex = new ArrayList<Integer>();
				ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
				BasicProcedure proc = FreeQueryDAOFactory
						.getBasicProcedureDAO().load(query.getProcedureId());
				List<BasicProcedureField> procFields = proc.getFields();
				loop:for (ReportField outputField : report.getAllFields()) {
					for (int i = 0; i < procFields.size(); i++) {
						BasicProcedureField procField = procFields.get(i);
						if (procField.getId().equals(outputField.getRefId())) {
							outputIndex.add(procField.getIndex());
							continue loop;
						}
					}
				}
			}
			// One formatter, one transform-rule helper and one calculator are shared by all rows.
			// The calculator reads from the borrowed store at the row index set before each row.
			DataFormatBO format = new DataFormatBO();
			TransformRuleBO ruleBO = new TransformRuleBO();
			String ruleId = null;
			Calculator calculator = new Calculator();
			calculator.setResultStore(store);
			
			GridData result = new GridData();
			List<ReportField> allHeaders = viewState.getOutputFields();
			List<ReportField> fheaders = new ArrayList<ReportField>();
			if(allHeaders!=null){
				for (ReportField field : allHeaders) {
					if (!hiddenFields.containsValue(field.getId())) {
						fheaders.add(field);
					}
				}
			}
			result.setHeaders(fheaders);
			result.setOrderBys(viewState.getOrderBys());
			// A subtotal counts only when it has at least one X or Y axis entry. Its all-total
			// flag is cleared on the shared view state for the length of the export and set back
			// after the rows are written. When the flag was set, a pipe with no group columns is
			// created, and the store's aggregate data is written as one last row.
			boolean hasSubtotal = viewState.getSubtotal()!=null && 
					(viewState.getSubtotal().getXAxis().size()>0 || viewState.getSubtotal().getYAxis().size()>0);
			SubtotalCalculator.IPipe subtotalPipe = null;
			boolean isAllTotal = false;
			boolean isTotalFirst=false;
			if(hasSubtotal){
				isAllTotal = viewState.getSubtotal().isAllTotal();
				viewState.getSubtotal().setAllTotal(false);
				if(isAllTotal){
					subtotalPipe = new SubtotalCalculator(format,ruleBO, viewState.getSubtotal(),result,viewState).createPipe(new int[]{});		
					SubtotalSetting subtotalSetting=report.getSubtotalSetting();
					if(subtotalSetting!=null && subtotalSetting.isTotal() && subtotalSetting.isTotalFirst()){
						isTotalFirst=true;
					}
				}
			}
						
			// Admins get every column. For other users, a field with a catalog element needs REF
			// access on it. A field without one needs REF access only if a resource node exists
			// for its id; otherwise it is accessible. writeRow prints "--" for columns that are
			// not accessible.
			boolean[] accessibleList = new boolean[viewState.getOutputFields().size()];
			if (!FreeQueryModule.getInstance().
					getUserManagerModule().isAdmin(FreeQueryModule.getInstance()
							.getStateModule().getCurrentUser().getId())){
				for (int i = 0; i < viewState.getOutputFields().size(); i++){
					ReportField field = viewState.getOutputFields().get(i);
					ICatalogElement element = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(field.getId());
					boolean isAccessible = false;
					if (element != null){
						isAccessible = FreeQueryModule.getInstance()
								.getCatalogTreeModule().isAccessible(element.getId(), PurviewType.REF);
					}
					else {
						if(null == FreeQueryModule.getInstance().getCatalogTreeModule().getResourceNodeById(field.getId())) {
							isAccessible = true;
						} else {
							isAccessible = FreeQueryModule.getInstance()
									.getCatalogTreeModule().isAccessible(field.getId(), PurviewType.REF);
						}
						
					}
					accessibleList[i] = isAccessible;
				}
			}
			else {
				Arrays.fill(accessibleList, true);
			}
			// Hidden columns are left out of the flags so they line up with the printed cells.
			boolean[] visibleAccessible = new boolean[accessibleList.length];
			int visibleCount = 0;
			for (int i = 0; i < accessibleList.length; i++) {
				ReportField field = viewState.getOutputFields().get(i);
				if (!hiddenFields.containsValue(field.getId())) {
					visibleAccessible[visibleCount++] = accessibleList[i];
				}
			}
			// Example: fields A, B and C with B hidden and flags true, false, true give [true,
			// true], one flag per printed cell.
			accessibleList = Arrays.copyOf(visibleAccessible, visibleCount);
			
			currProgress = 0.12;
			status.setProgress(currProgress);
			String addFileMsn = quararix.freequery.export.ExportMessage.ADD_TO_FILE.toString();
			status.setMessage(addFileMsn);			
			// NULL_SHOW is read once for the whole export. It replaces null string values only,
			// because numeric nulls are marked null and printed empty.
			String configValue = ConfigService.getInstance().getConfigValue(SysParams.NULL_SHOW);
			double progress = currProgress;
			// With no row cap, progress cannot be computed from a total. Instead, every time more
			// than 2 seconds pass, progress grows by step, and step shrinks by 0.001 down to
			// 0.002. Example: after five ticks from 0.12, progress is 0.12 + 0.01 + 0.009 + 0.008
			// + 0.007 + 0.006 = 0.16. It is capped at 0.98.
			double step = 0.01;
			DecimalFormat df = new DecimalFormat("###,##0");
			long t1 = System.currentTimeMillis();
			boolean finished = false;	
			int pageNum = 0;
			// The outer loop runs once per LIMIT page and the inner loop once per row, so count
			// keeps growing across pages.
			while (!finished) {
				while (dbRs.next()) {
					if(status.isInterrupted()) {
						finished = true;
						break;
					}	
					
					// The cap is checked before count is increased, so exactly maxRow rows are
					// written. Example: maxRow 500 stops when the 501st row is read.
					if ("part".equals(exportType) && count >= maxRow) {
						finished = true;
						break;
					}
					
					count++;
					List<CellData> rowCellData = new ArrayList<CellData>(viewState.getOutputFields().size());
					// The calculator's row index is zero-based, one behind count.
					calculator.setRow(count - 1);
					String rows = df.format(count);
					status.setMessage(addFileMsn + ", "
							+ StringUtil.getLanguageValue("Rowshavebeenexported") + ":" + rows);
					if (maxRow == Integer.MAX_VALUE) {
						long t2 = System.currentTimeMillis();
						if (t2 - t1 > 2000) {
							t1 = t2;
							progress += step;
							step = Math.max(step - 0.001, 0.002);
							status.setProgress(Math.min(0.98, progress));
						}
					} else {
						status.setProgress((0.98-currProgress)*count/maxRow+currProgress);
					}
					// A flush every 1000 rows pushes buffered text to the stream during long
					// exports.
					if(count%1000 == 0){
						pw.flush();
					}
					if (isProcedureView && outputIndex !=null) {
						columnCount = outputIndex.size();						
					}
					// i is the 1-based result column and also the position + 1 in the output field
					// list, so that list must hold at least columnCount fields. Hidden columns are
					// skipped here, which keeps each row's cells in line with accessibleList.
					for (int i = 1; i <= columnCount; i++) {
						ReportField field = viewState.getOutputFields().get(i-1);
						if (hiddenFields.containsValue(field.getId())) continue;
						
						AbstractFieldBO innerField = field.getBusinessViewField()!=null ?
								field.getBusinessViewField().getReferencedField() : null;
						boolean useCalculator = false;
						// A field that is not built into the SQL is computed instead: its value is
						// replaced by calculate() evaluating the field's expression on the current
						// row. For INTEGER and DATETIME this happens only when the value is not
						// null; for the other types it happens every time.
						if (!useCalculator && innerField != null) {
							if (innerField instanceof BusinessViewCalcFieldBO) {
								useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
							} else if (innerField instanceof CalcFieldBO){
								useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
							} else if (innerField instanceof BusinessAttributeBO)	{
								useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
							}
						}
						String value = "";
						ValueType dataType = viewState.getOutputFields().get(i-1).getDataType();			
						CellData cell = new CellData();
						cell.setType(dataType);
						
						int rspoint = i;
						if(isProcedureView&&outputIndex!=null){
							rspoint = outputIndex.get(i-1);
						}
						switch (dataType) {
						case INTEGER:
							int tmpInt = 0;
							// Text columns are parsed as integers. An empty string leaves 0, and
							// since getString did not return null, wasNull is false and the cell
							// prints as 0. Non-numeric text throws SQL_TYPE_ERROR naming the
							// column alias.
							switch (rsMeta.getColumnType(rspoint)) {
							case Types.NVARCHAR:
							case Types.LONGVARCHAR:
							case Types.CHAR:
							case Types.VARCHAR:
								try {
									String str = dbRs.getString(rspoint);
									if (!StringUtil.isNullOrEmpty(str)) {
										tmpInt = Integer.parseInt(dbRs.getString(rspoint));
									}
								} catch (NumberFormatException ex) {
									throw new QuararixException(
											FreeQueryErrorCode.SQL_TYPE_ERROR)
											.setDetail(StringUtil.getLanguageValue("Put")
													+ " '"
													+ viewState.getOutputFields().get(i-1).getAlias()
													+ "' "
													+ StringUtil.getLanguageValue("Convertfromstringtointeger"));
								}
								break;
							default:
								tmpInt = dbRs.getInt(rspoint);
								break;
							}
							// In display mode, a transform rule wins when it exists and returns a
							// non-null value; otherwise the field's data format is applied. Raw
							// mode keeps the plain decimal text. A SQL NULL only marks the cell
							// null, which writeRow prints as empty.
							if (!dbRs.wasNull()) {
								if ("displayValue".equalsIgnoreCase(valueType)) {
									ruleId = viewState.getOutputFields().get(i-1).getTransformRule();
									if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformInteger(tmpInt,
											ruleId, viewState)!=null){
										value = ruleBO.transformInteger(tmpInt,
												ruleId, viewState);
									}else{
										value = format.formatInteger(tmpInt, viewState.getOutputFields().get(i-1).getDataFormat());
									}
								}
								else {
									value = Integer.toString(tmpInt);
								}
								if (useCalculator) {
									value = calculate(field, calculator);
								}
							} else {
								cell.setNull(true);
							}
							cell.setIntValue(tmpInt);
							cell.setDisplayValue(value);
							break;
						// Parsing and null handling are the same as for INTEGER. Outside display
						// mode the display value stays empty, because writeRow formats the double
						// value itself in raw mode.
						case DOUBLE:
							double tmpDouble = 0;
							switch (rsMeta.getColumnType(rspoint)) {
							case Types.NVARCHAR:
							case Types.LONGVARCHAR:
							case Types.CHAR:
							case Types.VARCHAR:
								try {
									String str = dbRs.getString(rspoint);
									if (!StringUtil.isNullOrEmpty(str)) {
										tmpDouble = Double.parseDouble(dbRs.getString(rspoint));
									}
								} catch (NumberFormatException ex) {
									throw new QuararixException(
											FreeQueryErrorCode.SQL_TYPE_ERROR)
											.setDetail(StringUtil.getLanguageValue("Put")
													+ " '"
													+ viewState.getOutputFields().get(i-1).getAlias()
													+ "' "
													+ StringUtil.getLanguageValue("Convertfromstringtointeger"));
								}
								break;
							default:
								tmpDouble = SQLExecutor.getDoubleValue(
										viewState.getDbType(), dbRs, rspoint);
								break;
							}
							if (!dbRs.wasNull()) {
								if ("displayValue".equalsIgnoreCase(valueType)) {
									ruleId=viewState.getOutputFields().get(i-1).getTransformRule();
									if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(tmpDouble,
											ruleId, viewState)!=null){
										value = ruleBO.transformDouble(tmpDouble,
												ruleId, viewState);
									}else{
										value = format.formatDouble(tmpDouble, viewState.getOutputFields().get(i-1).getDataFormat());
									}
								}
							} else {
								cell.setNull(true);
							}
							if (useCalculator) {
								value = calculate(field, calculator);
							}
							cell.setDoubleValue(tmpDouble);
							cell.setDisplayValue(value);
							break;
						case STRING:
						case ASCII:
							// The value goes through charset re-decoding, StringUtil.suppressZero
							// and then a transform rule or data format. After that, null becomes
							// the NULL_SHOW text, and the value is quoted when it holds the
							// delimiter or a line break, or gets an excel tab prefix otherwise.
							value = dbRs.getString(rspoint);
							value = StringUtil.changeCharsetFrom(value, charset);
							value = StringUtil.suppressZero(value);
							String orgValue = value;
							ruleId=viewState.getOutputFields().get(i-1).getTransformRule();
							if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(value,
									ruleId, viewState)!=null){
								value = ruleBO.transformString(value,
										ruleId, viewState);
							}else if(value!=null){
								value = format.formatString(value, viewState.getOutputFields().get(i-1).getDataFormat());
							}
							if (value == null) {
								if(configValue==null){
									value = "";
								}else{
									value = configValue;
								}
							} else if (value.indexOf(delimiter) >= 0) {
								// Inner quotes are doubled and the value is quoted; writeRow prints
								// a value quoted here as it is.
								value = value.replaceAll("\"", "\\\"\\\"");
								value = '"' + value + '"';
							} else if (value.indexOf("\n") >= 0 || value.indexOf("\r") >= 0) {
								value = '"' + value.replace("\"", "\"\"") + '"';
							} else {
								if ("excel".equalsIgnoreCase(mode)) {
									value = '\t' + value;
								}
							}
							
							if (useCalculator) {
								value = calculate(field, calculator);
							}
							// The unformatted string is kept as the string value; raw mode prints
							// this one, quoted by writeRow, while display mode prints the
							// formatted display value.
							cell.setStringValue(orgValue);
							cell.setDisplayValue(value);
							break;
						
						case DATE:
							Date d = null;
							switch(rsMeta.getColumnType(rspoint)) {
							// A numeric date column is read as an int and parsed with the yyyyMMdd
							// pattern, so an eight-digit year-month-day number becomes a date. A
							// parse failure throws DATE_FORMAT_ERROR.
							case Types.NUMERIC:
							case Types.INTEGER:
							case Types.DOUBLE:
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd");
								try {
									d = dateFormat.parse(Integer.toString(dbRs.getInt(rspoint)));
								} catch (ParseException e) {
									throw new QuararixException(
											FreeQueryErrorCode.DATE_FORMAT_ERROR,e);
								}
								break;
							default:
								d = dbRs.getDate(rspoint);
								break;
							}
							// Order of choice: a non-null transform-rule result first, then the
							// data format in display mode, then StringUtil.DateToyyyyMMdd. A null
							// date leaves the display value empty.
							if (d != null) {
								ruleId = viewState.getOutputFields().get(i-1).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(d, ruleId, viewState)!=null){
									value = ruleBO.transformDate(d, ruleId, viewState);
								}else if(displayValue){
										value = format.formatDate(d, viewState.getOutputFields().get(i-1).getDataFormat());						
								}else{
									value = StringUtil.DateToyyyyMMdd(d);
								}
							}
							
							if (useCalculator) {
								value = calculate(field, calculator);
							}
							cell.setDateValue(ValueType.DATE, d);
							cell.setDisplayValue(value);
							break;
						case TIME:
							// Same order as DATE, with StringUtil.DateToHHmmss as the raw
							// fallback.
							Time t = dbRs.getTime(rspoint);
							if (t != null) {
								ruleId=viewState.getOutputFields().get(i-1).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(t, ruleId, viewState)!=null){
									value = ruleBO.transformTime(t, ruleId, viewState);
								}else if(displayValue){
									value = format.formatTime(t, viewState.getOutputFields().get(i-1).getDataFormat());						
								}else{
									value = StringUtil.DateToHHmmss(t);
								}
							}	
							
							if (useCalculator) {
								value = calculate(field, calculator);
							}
							cell.setDateValue(ValueType.TIME, t);
							cell.setDisplayValue(value);
							break;
						case DATETIME:
							// Same order as DATE, with StringUtil.DateToyyyyMMddHHmmss as the raw
							// fallback.
							Timestamp ts = dbRs.getTimestamp(rspoint);
							if (ts!=null) {
								ruleId=viewState.getOutputFields().get(i-1).getTransformRule();
								if(ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(ts, ruleId, viewState)!=null){
									value = ruleBO.transformTimestamp(ts, ruleId, viewState);
								}else if(displayValue){
									value = format.formatTimestamp(ts, viewState.getOutputFields().get(i-1).getDataFormat());						
								}else{
									value = StringUtil.DateToyyyyMMddHHmmss(ts);
								}
								if (useCalculator) {
									value = calculate(field, calculator);
								}
							} 
							cell.setDateValue(ValueType.DATETIME, ts);
							cell.setDisplayValue(value);
							break;
						}
						rowCellData.add(cell);
					}					
					writeRow(rowCellData, accessibleList, pw, displayValue, delimiter, useQuotationMarks);
				}
				// An interrupt or the row cap ends the export here without fetching another page.
				if (finished) {
					break;
				}
				// Without MySQL paging the single result set is the whole answer, so one pass is
				// enough.
				if (!isMysqlType) {
					finished = true;
					break;
				}

				// A page shorter than limitPerQuery means no more data. Example: after page 0,
				// count 50000 is not below 50000, so page 1 is fetched; 73000 rows after page 1 is
				// below 100000, so the export stops.
				if (count < limitPerQuery * (pageNum + 1)) {// 返回的数据条数不足一页
					finished = true;
					break;
				}

				pageNum++;
				// The old cursor and statement are closed before the next page is queried on the
				// same connection.
				closeDBObject(dbRs,dbStat,null);
				dbStat = null;
				dbRs = null;
				if (frontSql == null) {
					// The next page starts at limitPerQuery * pageNum. Example: pageNum 2 asks for
					// 50000 rows starting at offset 100000.
					sql = SQLLimits.mysqlLimit(originalSql,limitPerQuery * pageNum, limitPerQuery);
				} else {
					sql = SQLLimits.mysqlLimit(frontSql, limitPerQuery * pageNum, limitPerQuery) + backSql;
				}
				dbStat = dbConn.createStatement();
				status._setRunningStat(dbStat);
				LOG.debug(sql);
				long t11 = System.currentTimeMillis();
				dbRs = dbStat.executeQuery(sql);
				if (isRawSqlView) {
					dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
				}
				if (!(null == report.getExportType() || "refresh".equals(report.getExportType()))) {
					dbRs = ResultSetDecorator.resultSetWarp(dbRs, viewState, view);
				}
				long t12 = System.currentTimeMillis();
				LOG.debug("executeQuery: " + (t12 - t11) + "ms.");
			}

			// The aggregate row from the store goes through writeRow with the same access flags,
			// after all data rows.
			if(subtotalPipe!=null){
				List<CellData> rowCellData = store.getAggregateData();
				writeRow(rowCellData, accessibleList, pw, displayValue, delimiter, useQuotationMarks);
			}
			if(hasSubtotal){
				viewState.getSubtotal().setAllTotal(isAllTotal);
			}
			// Tail text goes last with no line break after it, and only for CSV.
			if(tailText!=null && !"".equals(tailText)
					&& getExportType().equals(ExportType.CSV)){
				pw.print(tailText);
			}

			currProgress = 0.98;
			status.setProgress(currProgress);
			status.setMessage(quararix.freequery.export.ExportMessage.DOWNLOAD_FILE.toString());
			pw.flush();

		} catch (Exception e) {
			// Every failure, including a parse or conversion error, is rethrown as SQL_ERROR with
			// the last SQL text as detail. For procedure views that text is null.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e)
					.setDetail(sql);
		} finally {
			// Cursor and statement are closed first, so the trailing multi-SQL item and the
			// temp-table drops can run on the same connection. Errors from the trailing statements
			// are ignored. The connection is committed and closed last.
			closeDBObject(dbRs, dbStat, null);
			if(expr!=null && expr.isMutilSql() && 
					expr.getOutputSql()<expr.getExpressionItems().size()-1){
				String prepareSQL=expr.getExpressionItems().get(expr.getOutputSql()+1).getSQLPart().getSqlStr();
				try {
					store.runPrepareSQL(dbConn,prepareSQL.split(SQLSplitRegex.SPLIT_REGEX_STRING));
				} catch (SQLException e) {
				}
			}
			cleanup(report, viewState, dbConn);
			closeDBObject(null, null, dbConn);
		}
	}
	
	/**
	 * Reads every row from the pipe into memory until read returns null, then writes them all.
	 * With isTotalFirst, the last row read is moved to the front; this needs at least one row,
	 * because remove on an empty list throws IndexOutOfBoundsException.
	 */
	protected void writeRowFromPipe(boolean[] accessibleList,SubtotalCalculator.IPipe pipe,
			PrintWriter pw,boolean displayValue,String delimiter,boolean isTotalFirst
			,boolean useQuotationMarks){
		
		AggregateMethod[] methods=pipe.getAggregateMethods();
		List<List<CellData>> allData = new ArrayList<List<CellData>>();
		while(true){
			List<CellData> rowCellData=null;
			rowCellData = pipe.read();
			if(rowCellData!=null){
				allData.add(rowCellData);
			}else{
				if(isTotalFirst){
					List<CellData> total=allData.remove(allData.size()-1);
					allData.add(0, total);
				}
				for (List<CellData> rowCellData1 : allData) {
					if(rowCellData1==null){
						break;
					}
					for(int i=0;i<methods.length;i++){
						AggregateMethod method = methods[i];
						// Numeric cells in aggregated columns get quotes around a non-empty
						// display value unless it already starts with a quote. Example: 1,234
						// becomes "1,234", which writeRow then prints unchanged in display mode.
						if(method!=null&&method!=AggregateMethod.NULL){
							CellData cell = rowCellData1.get(i);
							if(cell.getType()==ValueType.INTEGER||cell.getType()==ValueType.DOUBLE){
								if(!StringUtil.isNullOrEmpty(cell.getDisplayValue())&&!cell.getDisplayValue().startsWith("\"")){
									cell.setDisplayValue("\"" + cell.getDisplayValue() + "\"");
								}
							}
						}
					}
					writeRow(rowCellData1, accessibleList,pw, displayValue, delimiter, useQuotationMarks);
				}
				return;
			}
		}
	}
	/**
	 * Prints one line per row. A null cell is printed empty, and an inaccessible column prints
	 * "--". Display mode prints the prepared display strings, and raw mode formats the typed
	 * value. The delimiter follows every position except the last, including inaccessible ones, so
	 * columns keep their places.
	 */
	protected void writeRow(List<CellData> rowData,boolean[] accessibleList,
			PrintWriter pw,boolean displayValue,String delimiter,boolean useQuotationMarks){
		
		// Only as many cells as both lists hold are written. Example: five cells with four flags
		// write four cells.
		int len=Math.min(rowData.size(), accessibleList.length);
		
		for(int j=0;j<len;j++){
			CellData cell=rowData.get(j);
			if (accessibleList[j]==true) {
				// Null marks come only from numeric SQL NULLs, so a null-marked cell prints empty
				// even when NULL_SHOW is set.
				if(cell.isNull()){
					pw.print("");
				}
				else if(displayValue){					
					if (cell.getDisplayValue() == null) {						
						pw.print("");						
					} else {						
						String value=cell.getDisplayValue();
						// In display mode, values the row builder has already quoted are printed as
						// they are. Other non-empty values are quoted and inner quotes are doubled.
						// For example, ab"c is written as "ab""c".
						if(!StringUtil.isNullOrEmpty(value)
								&& !(value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))){
							if(value.contains("\"")){
								value=value.replace("\"", "\"\"");
							}
							value = "\"" + value + "\"";
						}
						pw.print(value);
					}
				}else{
					String value="";
					switch (cell.getType()) {
					// Raw integers use pattern #0 and doubles use StringUtil.formatDoubleValue,
					// both without quotes.
					case INTEGER:
						pw.print(getIntegerData(cell.getIntValue()));						
						break;
					case DOUBLE:
						pw.print(getDoubleData(cell.getDoubleValue()));						
						break;
					case DATE:
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date date=cell.getDateValue();
						if (date != null) {
							value = dateFormat.format(date);
						}
						pw.print(value);		
						break;
					case TIME:
						SimpleDateFormat timeFormat = new SimpleDateFormat(
								"HH:mm:ss");
						Date time=cell.getDateValue();
						if (time != null) {
							value = timeFormat.format(time);
						}
						pw.print(value);		
						break;
					case DATETIME:
						SimpleDateFormat datetimeFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date dateTime=cell.getDateValue();
						if (dateTime != null) {
							value = datetimeFormat.format(dateTime);
						}
						pw.print(value);		
						break;
					default:
						// Strings and any other type are always quoted, with inner quotes doubled.
						// A null string becomes "", which is two quote characters.
						value=cell.getStringValue();
						if(value==null) {
							value = "";
						}
						//字段值一律加上双引号，值内的双引号转义为两个
						if(value!=null && value.contains("\"")){
							value = value.replace("\"", "\"\"");
						}
						value = "\"" + value + "\"";
						pw.print(value);
						break;
					}	
					
				}
			} else {
				pw.print("--");
			}
			
			// No delimiter after the last printed cell.
			if (j != (len - 1)) {
				pw.print(delimiter);
			}
		}
		pw.println();
	}
	
	//原生报表无法预先得到输出列，需要分析结果集重新确定输出列
	protected void resetDetectOutputFields(SimpleReportBO report, ResultSet dbRs, BusinessViewState viewState) {
		// Column names come from the label, or from the name when the label is empty. A repeated
		// name gets the first free numeric suffix: ID, NAME, ID becomes ID, NAME, ID1, and ID2 is
		// used if ID1 is already taken. Any failure is rethrown as SQL_ERROR.
		ResultSetMetaData rsmd = null;
		List<String> lst = new ArrayList<String>();
		List<ValueType> tLst = new ArrayList<ValueType>();
		try {
			rsmd = dbRs.getMetaData();
			int cLen = rsmd.getColumnCount();
			for(int i=1; i<=cLen; i++) {
				String cName = rsmd.getColumnLabel(i);
				if(StringUtil.isNullOrEmpty(cName))
					cName = rsmd.getColumnName(i);
				if(lst.contains(cName)) {
					int suffix = 0;
					while(lst.contains(cName + ++suffix)) ;
					cName = cName + suffix;
				}
				lst.add(cName);
				int sqlType = rsmd.getColumnType(i);
				ValueType cType = DbUtil.getValueType(sqlType, null);
				// DECIMAL or NUMERIC with scale 0 and precision below 10 holds at most
				// 999,999,999, which fits in an int, so it becomes INTEGER. BIGINT can exceed int
				// and becomes DOUBLE.
				if((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) 
						&& (rsmd.getScale(i) == 0) && rsmd.getPrecision(i) < 10) {
					cType = ValueType.INTEGER;
				} else if(sqlType == Types.BIGINT) {
					cType = ValueType.DOUBLE;
				}
				tLst.add(cType);
				
			}
			
			List<ReportField> reportFields = new ArrayList<ReportField>();
			List<ReportField> bvReportFields = viewState.getOutputFields();
			for(int i=0; i<lst.size(); i++) {
				String fieldName = lst.get(i);
				ValueType fieldType = tLst.get(i);
				ReportField rField = createRawSqlReportField(fieldName, fieldType);
				// An existing output field with the same name passes its data type, format and
				// transform rule to the rebuilt field. The matching uses exact, case-sensitive
				// names.
				for (ReportField reportField : bvReportFields) {
					if (reportField.getName().equals(rField.getName())) {
						rField.setDataType(reportField.getDataType());
						rField.setFormat(reportField.getDataFormat());
						rField.setTransformRule(reportField.getTransformRule());
					}
				}
				reportFields.add(rField);
			}
			List<BusinessViewOutputFieldBO> veiwFields = report.getBusinessView().getOutputFieldList();
				
			// Business view output fields whose name matches supply the alias printed as the
			// column title and the id used for hiding and access checks.
			for (BusinessViewOutputFieldBO viewField : veiwFields) {
				String viewFieldName = viewField.getName();
				for (ReportField reportField : reportFields) {
					String reportFieldName = reportField.getName();
					if (StringUtil.equals(viewFieldName, reportFieldName)) {
						reportField.setAlias(viewField.getAlias());
						reportField.setId(viewField.getId());
					}
				}
			}
			
			// The view state's list is refilled in place, so code holding that list sees the
			// rebuilt fields.
			viewState.getOutputFields().clear();
			for (ReportField reportField : reportFields) {
				viewState.getOutputFields().add(reportField);
			}
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}		
		
	}
	/**
	 * Builds the field on a new XML element. The raw SQL field id is the enum constant name joined
	 * to the column name, so column AMOUNT gets TEXT_FIELD.AMOUNT. The alias starts out equal to
	 * the name.
	 */
	public ReportField createRawSqlReportField(String fieldName, ValueType fieldType) {
		ReportField ret = new ReportField(XmlUtility.newDocument().createElement("field"));
		String fieldId = FieldType.TEXT_FIELD.name() + "." + fieldName;
		ret.setRawSqlFieldId(fieldId);
		ret.setName(fieldName);
		ret.setAlias(fieldName);
		ret.setDataType(fieldType);
		return ret;
	}
	protected void cleanup(SimpleReportBO report, BusinessViewState viewState, Connection dbConn) {
		try {
			// Procedure views and an unknown database type skip cleanup. Informix drops FQIfxTemp
			// and MSSQL drops #tb. An SQLException, for example when the table does not exist, is
			// ignored.
			if (report.getBusinessView().isProcedureView()) return;
			if (viewState.getDbType() == null) return;
			Statement stat;
			switch (viewState.getDbType()) {
			case INFORMIX:				
				stat = dbConn.createStatement();
				try {
					stat.executeUpdate("drop table FQIfxTemp");
				} finally {
					stat.close();
				}
				break;
			case MSSQL:
				stat = dbConn.createStatement();
				try {
					stat.executeUpdate("drop table #tb");
				} finally {
					stat.close();
				}
				break;
			}
		} catch (SQLException e) {
		}
	}		
	
	/**
	 * Builds the call text, registers output parameters, binds inputs and executes. Oracle and
	 * TimesTen functions get a "? =" prefix: "{ call p( ?) }" becomes "{ ? =  call p( ?) }", with
	 * the return value at index 1.
	 */
	protected ResultSet runProcedure(BusinessViewState viewState, BusinessViewBO view,
			Connection dbConn,DBType dbType) throws SQLException, ParseException {
		ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
		BasicProcedure proc = FreeQueryDAOFactory
				.getBasicProcedureDAO().load(query.getProcedureId());
		if (proc == null) {
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS)
					.setDetail(query.getProcedureId());
		}
		boolean isPgSQL = dbType == DBType.POSTGRESQL||dbType == DBType.GREENPLUM||dbType == DBType.GAUSSDB; 
		String sql = "";
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
			sql = getExecableSQL(proc, dbType);
		} else {
			sql = getCallableSQL(proc, dbType);
		}
		
		if ((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && 
				"function".equals(proc.getDesc())) {
			sql = "{ ? = " + sql.substring(1);
		}
		CallableStatement call = dbConn.prepareCall(sql);
		int resultIndex = getProcQueryResultSetIndex(viewState);
		
		String[] resultIndexs = null;
		
		if ((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && 
				"function".equals(proc.getDesc())) {
			call.registerOutParameter(1, getResultSetType(viewState.getDbType()));
		} else if (!StringUtil.isNullOrEmpty(proc.getResultIndexs())) {
			int resultSetType=getResultSetType(viewState.getDbType());
			resultIndexs = proc.getResultIndexs().split(",");
			for(int i=0;i<resultIndexs.length;i++){
				int parseInt = Integer.parseInt(resultIndexs[i]);
				if(parseInt>0){
					call.registerOutParameter(parseInt, resultSetType);
				}
			}	
		}
		
		setProcedureParams(viewState, query, proc, call);

		ResultSet rs = null;
		// For MACRO procedures, every further result is fetched with KEEP_CURRENT_RESULT, and the
		// last result set is returned.
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO) {
			rs = call.executeQuery();
			while (call.getMoreResults(Statement.KEEP_CURRENT_RESULT)) {
				rs = call.getResultSet();
			}
			return rs;
		}
		
		boolean hasResultSet = call.execute();
		
		// Oracle, Oracle OCI and the PostgreSQL family read the result set from an output
		// parameter. The parameter is chosen from resultIndexs at position resultIndex, or
		// defaults to 1.
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI || isPgSQL) {
			if (resultIndexs != null) {
				rs = (ResultSet) call.getObject(Integer.parseInt(resultIndexs[resultIndex]));
			} else {
				rs = (ResultSet) call.getObject(1);
			}
			return rs;
		} else if (hasResultSet) {
			rs = call.getResultSet();
			return rs;
		} else {
			// Update counts are stepped over until the resultIndex-th result set, counted from 0.
			// Example: an update count, then rs0, then rs1 with resultIndex 1 returns rs1. When
			// the results run out (update count -1), "No ResultSet" is thrown.
			int rsCount = 0;
			while (true) {
				if (hasResultSet) {
					rs = call.getResultSet();
					if (rsCount == resultIndex) {
						return rs;
					}
					rsCount++;
				} else {
					if (call.getUpdateCount() < 0) {
						throw new QuararixException(
								FreeQueryErrorCode.SQL_ERROR).setDetail("No ResultSet");
					}
				}
				
				hasResultSet = call.getMoreResults();
			}
		}
	}

	/**
	 * Example: schema S, name PKG.P, two parameters, resultIndexs "3" and quote character " on a
	 * non-Oracle source give { call "S"."P"( ?,?,?) }. With no placeholders at all, the trailing
	 * space after "(" becomes ")", giving { call "P"() }.
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff = new StringBuilder();
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if(StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString = "";
		}
		buff.append("{ ");
		
		// For the PostgreSQL family the call has a ? = return slot, so setProcedureParams shifts
		// every input index by one.
		if (dbType == DBType.POSTGRESQL||dbType == DBType.GREENPLUM||dbType == DBType.GAUSSDB) {
			buff.append("? = ");
		}
		
		buff.append("call ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema())) {
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		}
		
		buff.append(identifierQuoteString);
		
		//非Oracle时只取名称中第一个点之后的部分
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		}
		else{
			int index = proc.getName().indexOf('.');
			if (index < 0) {
				buff.append(proc.getName());
			} else {
				buff.append(proc.getName().substring(index + 1));
			}
		}
		
		buff.append(identifierQuoteString);
		buff.append("( ");
		for (int i = 0; i < proc.getParams().size(); i++) {
			buff.append("?,");
		}
		if (!StringUtil.isNullOrEmpty(proc.getResultIndexs())) {
			String[] resultIndexs = proc.getResultIndexs().split(",");
			for (int i = 0; i < resultIndexs.length; i++) {
				int parseInt = Integer.parseInt(resultIndexs[i]);
				if (parseInt > 0) {
					buff.append("?,");
				}
			}
		}
		buff.setCharAt(buff.length() - 1, ')');
		buff.append(" }");
		return buff.toString();
	}
	
	/**
	 * Works like getCallableSQL but uses EXEC and no identifier quotes. With no parameters, () is
	 * added except on Teradata. Teradata V12 has its outer braces removed: "{ EXEC S.P( ?)}"
	 * becomes " EXEC S.P( ?)".
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType) {
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema())) {
			buff.append(proc.getSchema()).append('.');
		}
		
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI) {
			buff.append(proc.getName());
		}
		else{
			int index = proc.getName().indexOf('.');
			if (index < 0) {
				buff.append(proc.getName());
			} else {
				buff.append(proc.getName().substring(index + 1));
			}
		}
		if (proc.getParams().size() > 0) {
			buff.append("( ");
			for (int i = 0; i < proc.getParams().size(); i++) {
				buff.append("?,");
			}
			if (!StringUtil.isNullOrEmpty(proc.getResultIndexs())) {
				String[] resultIndexs = proc.getResultIndexs().split(",");
				for (int i = 0; i < resultIndexs.length; i++) {
					int parseInt = Integer.parseInt(resultIndexs[i]);
					if (parseInt > 0) {
						buff.append("?,");
					}
				}
			}
			buff.setCharAt(buff.length() - 1, ')');
		} else if(!(dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12)){
				buff.append("()");
		}
		buff.append("}");
		//TERADATA_V12去掉首尾的大括号
		if(dbType == DBType.TERADATA_V12) {
			return buff.substring(1, buff.length()-1);
		}
		return buff.toString();
	}

	/**
	 * Oracle output result sets are registered with the code returned here; every other database
	 * uses Types.OTHER.
	 */
	private int getResultSetType(DBType dbType) {
		switch(dbType) {
		case ORACLE:
			return -10;
		default:
			return Types.OTHER;
		}
	}	
	
	/**
	 * Each view output parameter's value is bound to every procedure parameter mapped from its
	 * children. Indexes are shifted by one for the PostgreSQL family and for Oracle or TimesTen
	 * functions, whose index 1 is the return value. An empty value for a non-string type binds SQL
	 * NULL.
	 */
	private void setProcedureParams(BusinessViewState viewState, ProcedureQuery query,
			BasicProcedure proc, CallableStatement call) throws SQLException,
			ParseException {
		Map<String, BasicProcedureParam> paramIdToProcParam = new HashMap<String, BasicProcedureParam>();
		for (BasicProcedureParam param : proc.getParams()) {
			paramIdToProcParam.put(param.getId(), param);
		}		
		DBType dbType = proc.getDataSource().getDriverType();
		boolean isPgSQL = dbType == DBType.POSTGRESQL||dbType == DBType.GREENPLUM||dbType == DBType.GAUSSDB
				||((dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) && "function".equals(proc.getDesc())); 
		
		// The database type here comes from the procedure's own data source, not from the view
		// state.
		int paramIndexOffset = isPgSQL?1:0;
		
		Map<String, ParamValue> paramValues = viewState.getParamValues();
		// Formats are created once per call and reused. Whichever branch creates a format first
		// fixes its pattern for the rest of the call: StrValue uses seconds, DateValue uses
		// minutes.
		SimpleDateFormat dateFormat = null;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat datetimeFormat = null;
		for (OutputParameter outputParam : viewState.getOutputParameters()) {
			ParamValue paramValue=paramValues.get(outputParam
					.getId());
			for(String paramId:outputParam.getChildren()){
				for(String basicProcParamId:query.getBasicProcParamIdByParamId(paramId)){				
					BasicProcedureParam param = paramIdToProcParam.get(basicProcParamId);
					
					int index = param.getIndex() + paramIndexOffset;
					
					if ((Object) paramValue instanceof StrValue) {
						String value = ((StrValue) (Object) paramValue).getValue();
						// One leading single quote and everything from the last single quote on
						// are removed, so 'abc' binds as abc.
						if (value != null && value.length() > 0 && value.charAt(0) == '\'') {
							value = value.substring(1, value.lastIndexOf('\''));
						}
						LOG.debug("proc param " + index + " value:" + value);						
						switch (param.getDataType()) {
						case INTEGER:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.INTEGER);
							}else{
								call.setInt(index, Integer.parseInt(value));
							}
							break;
						case DOUBLE:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.DOUBLE);
							}else{
								call.setDouble(index, Double.parseDouble(value));
							}
							break;
						case STRING:
							call.setString(index, value);
							break;
						case DATE:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.DATE);
							}else{
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}	
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.TIME);
							}else{
								if (timeFormat == null) {
									timeFormat = new SimpleDateFormat("HH:mm:ss");
								}
								call.setTime(index, new java.sql.Time(timeFormat
										.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.TIMESTAMP);
							}else{
								if (datetimeFormat == null) {
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								}
								call.setTimestamp(index, new java.sql.Timestamp(
										datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if ((Object) paramValue instanceof NumValue) {
						// Integer parameters take the number cut toward zero (3.7 binds 3). String
						// parameters take Double.toString, so 5 binds "5.0".
						switch (param.getDataType()) {
						case INTEGER:
							call.setInt(index, (int) ((NumValue) (Object) paramValue)
									.getNumber());
							break;
						case DOUBLE:
							call.setDouble(index, ((NumValue) (Object) paramValue)
									.getNumber());
							break;
						case STRING:
							call.setString(index, Double
									.toString(((NumValue) (Object) paramValue).getNumber()));
							break;
						}
					} else if ((Object) paramValue instanceof DateValue) {
						String value = ((DateValue) (Object) paramValue).getValue();
						switch (param.getDataType()) {
						case DATE:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.DATE);
							}else{
								if (dateFormat == null) {
									dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								}	
								call.setDate(index, new java.sql.Date(dateFormat.parse(value).getTime()));
							}
							break;
						case TIME:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.TIME);
							}else{
								if (timeFormat == null) {
									timeFormat = new SimpleDateFormat("HH:mm");
								}
								call.setTime(index, new java.sql.Time(timeFormat
										.parse(value).getTime()));
							}
							break;
						case DATETIME:
							if(StringUtil.isNullOrEmpty(value)){
								call.setNull(index, java.sql.Types.TIMESTAMP);
							}else{
								if (datetimeFormat == null) {
									datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								}
								call.setTimestamp(index,  new java.sql.Timestamp(
										datetimeFormat.parse(value).getTime()));
							}
							break;
						}
					} else if (paramValue instanceof MultiValue) {
						// A multi-value is bound as its SQL text and only to a string parameter;
						// any other type throws PARAM_TYPE_ERROR.
						String value = SQLPartBuilder.getSQLPart((MultiValue) paramValue).getSqlStr();
						if(param.getDataType()==ValueType.STRING){
							call.setString(index, value);
						}else{
							throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName() + ":" + param.getDataType());
						}
						
					} else if(paramValue==null){
						// With no value at all, SQL NULL is bound with the type matching the
						// parameter; a type not listed keeps -1.
						int type=-1;
						switch (param.getDataType()) {
						case INTEGER:
							type=Types.INTEGER;
							break;
						case DOUBLE:
							type=Types.DOUBLE;
							break;
						case STRING:
							type=Types.VARCHAR;
							break;
						case DATE:
							type=Types.DATE;
							break;
						case TIME:
							type=Types.TIME;
							break;
						case DATETIME:
							type=Types.TIMESTAMP;
							break;
						}
						call.setNull(index, type);
					}else {
						throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(paramValue.getClass().getName());
					}
				}
			}
		}		
		
	}

	/**
	 * Takes the preview text of the referenced calculated field's or attribute's expression, trims
	 * it, and parses it with the calculator positioned at the caller's current row. Parse errors
	 * are logged and give null, as does any other field kind. The field's business view field must
	 * be non-null; the column loop ensures this by calling only when a referenced field was found.
	 */
	protected String calculate(ReportField field, Calculator calculator) throws SQLException {
		String exp = "";
		BusinessViewOutputFieldBO output = field.getBusinessViewField();
		Object value = null;
		if (output.getReferencedField() instanceof BusinessViewCalcFieldBO || output.getReferencedField() instanceof CalcFieldBO
				|| output.getReferencedField() instanceof BusinessAttributeBO) {
			if (output.getReferencedField() instanceof BusinessViewCalcFieldBO) {
				BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) output.getReferencedField();
				exp = calcField.getExpression().getPreviewText();
			} else if(output.getReferencedField() instanceof CalcFieldBO) {
				CalcFieldBO calcField = (CalcFieldBO) output.getReferencedField();
				exp = calcField.getExpression().getPreviewText();
			} else if(output.getReferencedField() instanceof BusinessAttributeBO) {
				BusinessAttributeBO attField = (BusinessAttributeBO) output.getReferencedField();
				exp = attField.getExpression().getPreviewText();
			}
			exp = exp.trim();
			CalcExprLexer lexer = new CalcExprLexer(new StringReader(exp));
			CalcExprParser parser = new CalcExprParser(lexer);
			parser.setCalculator(calculator);
			parser.setExpr(exp);
			try {
				value = parser.expr();
			} catch (RecognitionException e) {				
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (TokenStreamException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			}
		}
		return value==null?null:value.toString();
	}

	/**
	 * Each resource is closed on its own, so a failure in one step does not stop the next. With
	 * autocommit off, the connection is committed and autocommit is switched back on before close.
	 * Passing null for the connection just closes the cursor and statement.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (dbConn != null && DbUtil.supportsTransactions(dbConn)) {
				if (!dbConn.getAutoCommit()) {
					dbConn.commit();
					dbConn.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Content type and extension both come from the export type, which is CSV for this class.
	 */
	@Override
	public String getContentType() {
		return getExportType().getContentType();
	}

	@Override
	public String getExtension() {
		return getExportType().getExtension();
	}

	
	/**
	 * No grouping separator is used, so 1234567 prints as 1234567 and -42 as -42.
	 */
	public String getIntegerData(int intValue) {
		return new DecimalFormat("#0").format(intValue);
	}

	
	public String getDoubleData(double doubleValue) {
		return StringUtil.formatDoubleValue(doubleValue);
	}
	
	
	/**
	 * Non-empty values are quoted unless they both start and end with a quote. Example: abc
	 * becomes "abc", "abc" stays as it is, and "a becomes ""a". A single quote character counts as
	 * already quoted.
	 */
	public String getStringData(String stringValue) {
		if(!StringUtil.isNullOrEmpty(stringValue)
				&& (!stringValue.startsWith("\"")
					|| !stringValue.endsWith("\""))){
			stringValue="\""+stringValue+"\"";
		}
		return stringValue;
	}
	
	/**
	 * 获取过程查询结果输出索引
	 * 
	 * @param viewState
	 */
	private int getProcQueryResultSetIndex(BusinessViewState viewState){
		// Reads the text after the field id's second dot up to the next dot. Example:
		// V.X.PROCFIELD2.COL gives PROCFIELD2, and so index 1; PROCFIELD gives 0. No output fields
		// give -1. An id without those dots makes substring throw StringIndexOutOfBoundsException.
		if(viewState != null){
			List<ReportField> outputFields = viewState.getOutputFields();
			if(outputFields != null && outputFields.size() > 0){
				String bizViewFieldId = outputFields.get(0).getId();
				
				//取第二个点之后的内容
				String procFieldId = bizViewFieldId.substring(
						bizViewFieldId.indexOf(".", bizViewFieldId.indexOf(".", 0) + 1) + 1);
				//取出内容中第一个点之前的部分，形如PROCFIELD或PROCFIELDx
				String prefix = procFieldId.substring(0, procFieldId.indexOf("."));
				return "PROCFIELD".equals(prefix) ? 0 : Integer.parseInt(prefix.replace("PROCFIELD", "")) - 1;
			}
		}
		return -1;
	}
	
	/**
	 * 是否使用引号包裹列值
	 */
	protected boolean isUseQuotationMarks() {
		// Subclasses can override this hook; CSV export passes true to writeRow.
		return true;
	}
}
