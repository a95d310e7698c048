package quararix.freequery.querydata.store;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.FieldType;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.repository.SystemConfig;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * 在业务视图的数据源上执行报表查询的结果存储：按页取数（数据库支持时用分页SQL，否则跳过前面的行），
 * 统计总行数，取字段的不同值，计算非SQL的计算字段、小计与总计，最后按字段的脱敏规则处理数据。
 * <p>
 * 报表SQL由 SQLBuilder 根据视图的表表达式和查询状态生成；表表达式的准备语句在查询前、清理语句在查询后，
 * 在同一个连接上执行。
 */
public class DBSQLResultStore extends SQLResultStore {
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	/**
	 * Column names that paging SQL adds (Oracle's row number, SQL Server's identity column); they are
	 * not data.
	 */
	private static final Set<String> PAGING_COLUMNS = new LinkedHashSet<String>();
	static {
		PAGING_COLUMNS.add("ROWNUM_");
		PAGING_COLUMNS.add("QWERTYUIOP");
	}

	private boolean closed;
	private String executeSql;
	private SimpleReportBO simpleReportBO;

	public DBSQLResultStore(String bizViewId, BusinessViewState viewState) {
		super(bizViewId, viewState);
	}

	/**
	 * Whether query results are kept in local HSQL database files (system setting HSQL_UseFile).
	 */
	public static boolean isHsqlUseFile() {
		SystemConfig config = SystemConfigService.getInstance().getSystemConfig("HSQL_UseFile");
		return config != null && "true".equalsIgnoreCase(config.getValue());
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Cancels a query still running; the store is not used again.
	 */
	public void close() {
		closed = true;
		try {
			cancenQuery();
		} catch (SQLException e) {
			log.debug(e.getMessage(), e);
		}
	}

	public void setSimpleReportBO(SimpleReportBO simpleReportBO) {
		this.simpleReportBO = simpleReportBO;
	}

	private DataSource getDataSource(BusinessViewBO view) {
		DataSource ds = view.getTempDataSource() != null ? view.getTempDataSource() : view.getDataSource();
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_DATASOURCE_DELETED).setDetail(view.getId());
		return ds;
	}

	private DBType getDbType(DataSource ds) {
		return viewState.getDbType() != null ? viewState.getDbType() : ds.getDriverType();
	}

	/**
	 * The report's SQL: the raw statement for a raw SQL report, the select over the view otherwise.
	 */
	private String buildSql(Expression tableExpression) {
		return viewState.isRawSQL() ? SQLBuilder.getRawSQL(tableExpression, viewState) : SQLBuilder.getSQL(
				tableExpression, viewState);
	}

	public String getExecuteSql() {
		if (executeSql == null)
			executeSql = buildSql(getView().getTableExpression());
		return executeSql;
	}

	@Override
	protected GridData getGridDataInternal(int pageNum) {
		return getGridDataInternal(pageNum, true);
	}

	/**
	 * One page of rowsPerPage rows, pages counted from 0.
	 */
	@Override
	protected GridData getGridDataInternal(int pageNum, boolean useFormat) {
		BusinessViewBO view = getView();
		if (view.isProcedureView())
			return getProcedurePage(pageNum, useFormat);
		if (view.isJavaQuery())
			return getJavaQueryPage(pageNum, useFormat);
		int rowsPerPage = getRowsPerPage();
		GridData data = fetch(view, pageNum * rowsPerPage, rowsPerPage, useFormat);
		return finish(data, pageNum, rowsPerPage, useFormat);
	}

	/**
	 * All the rows of the report.
	 */
	public GridData getGridDataFromDatabase() {
		BusinessViewBO view = getView();
		if (view.isProcedureView())
			return getProcedurePage(-1, true);
		if (view.isJavaQuery())
			return getJavaQueryPage(-1, true);
		GridData data = fetch(view, 0, Integer.MAX_VALUE, true);
		return finish(data, 0, Integer.MAX_VALUE, true);
	}

	/**
	 * Calculated fields that the database does not compute, subtotals and totals; the result is
	 * wrapped for the masking rules of its fields.
	 */
	private GridData finish(GridData data, int pageNum, int rowsPerPage, boolean useFormat) {
		boolean viewFields = !viewState.isRawSQL();
		for (ReportField field : data.getHeaders())
			viewFields = viewFields && field.getBusinessViewField() != null;
		if (viewFields)
			new Calculator().calculate(this, pageNum, data);
		SubtotalSetting subtotal = viewState.getSubtotal();
		if (!viewState.isRawSQL() && SQLBuilder.isSubtotaled(viewState)) {
			SubtotalCalculator calculator = new SubtotalCalculator(new DataFormatBO(), new TransformRuleBO(), subtotal,
					data, viewState);
			int fetched = data.getRowsCount();
			calculator.calculate();
			boolean lastPage = fetched < rowsPerPage || (long) (pageNum + 1) * rowsPerPage >= getDataRows(true);
			if (subtotal.isTotal() && subtotal.isAllTotal()
					&& (subtotal.isTotalFirst() ? pageNum == 0 : lastPage))
				calculator.insertTotalAll(getTotalAllCellData(useFormat));
		}
		return GridDataDecorator.resultSetWarp(data, viewState);
	}

	/**
	 * Runs the report's query and reads rows start to start + rows - 1 into report cells.
	 */
	private GridData fetch(BusinessViewBO view, int start, int rows, boolean useFormat) {
		DataSource ds = getDataSource(view);
		SQLExecutor.assertDBLicense(ds.getId());
		Expression tableExpression = view.getTableExpression();
		String sql = buildSql(tableExpression);
		executeSql = sql;
		boolean limit = rows != Integer.MAX_VALUE
				&& (viewState.isRawSQL() ? SQLLimits.isSupportRawSQLLimit(ds) : SQLLimits.isSupportLimit(ds));
		String runSql = limit ? SQLLimits.getLimitSql(ds, sql, start, rows) : sql;
		// a data source whose paging form is not known gets its SQL back unchanged: rows are skipped
		limit = limit && !runSql.equals(sql);
		GridData raw = execute(view, ds, tableExpression.getSQLPart(), runSql, limit ? 0 : start, rows, useFormat);
		return toReportGrid(raw, useFormat);
	}

	/**
	 * Runs the statements on one connection: the table's prepare statements, the query and the
	 * clean-up statements. The query may be several statements (SQL Server paging); its last result
	 * set is read.
	 */
	private GridData execute(BusinessViewBO view, DataSource ds, SQLPart tablePart, String sql, int skip, int rows,
			boolean useFormat) {
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		DBType dbType = getDbType(ds);
		StuckSQLTask stuck = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds.getId());
			if (ds.getTransactionIsolation() != 0 && DbUtil.supportsTransactions(conn))
				conn.setAutoCommit(false);
			prepare(conn, tablePart);
			stat = conn.createStatement();
			runningStat = stat;
			stuck = new StuckSQLTask(sql);
			boolean hasResult = PreparedStatementWarp.execute(stat,
					DBSQLUtil.createSQLLog(view, FreeQueryModule.getInstance().getStateModule(), sql));
			while (!hasResult && stat.getUpdateCount() != -1)
				hasResult = stat.getMoreResults();
			if (!hasResult)
				throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA).setDetail(sql);
			rs = stat.getResultSet();
			for (int i = 0; i < skip && rs.next(); i++)
				;
			return SQLExecutor.getResultSet(rs, rows, useFormat, viewState.getCharset(), dbType);
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			if (isCancel)
				log.debug("query cancelled: " + sql);
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(sql);
		} finally {
			if (stuck != null)
				stuck.cancel();
			runningStat = null;
			cleanup(conn, tablePart, dbType);
			closeDBObject(rs, stat, conn);
		}
	}

	/** Runs the table's prepare statements, where it has any. */
	private void prepare(Connection conn, SQLPart tablePart) throws SQLException {
		if (!StringUtil.isNullOrEmpty(tablePart.getPrepareSqlStr()))
			runPrepareSQL(conn, tablePart.getPrepareSqlStr().split(SQLSplitRegex.SPLIT_REGEX_STRING));
	}

	private void cleanup(Connection conn, SQLPart tablePart, DBType dbType) {
		if (conn == null)
			return;
		try {
			if (!StringUtil.isNullOrEmpty(tablePart.getCleanupSqlStr()))
				runPrepareSQL(conn, tablePart.getCleanupSqlStr().split(SQLSplitRegex.SPLIT_REGEX_STRING));
			if (dbType == DBType.MSSQL)
				runPrepareSQL(conn, new String[] { "drop table #tb" });
		} catch (SQLException e) {
			// the temporary table of SQL Server paging exists only after a later page
			log.debug(e.getMessage());
		}
	}

	/**
	 * Runs each non-blank statement; the first failure ends the run.
	 */
	public void runPrepareSQL(Connection conn, String[] sqls) throws SQLException {
		for (String sql : sqls) {
			if (StringUtil.isNullOrEmpty(sql) || sql.trim().length() == 0)
				continue;
			Statement stat = conn.createStatement();
			try {
				PreparedStatementWarp.execute(stat, DBSQLUtil.createSQLLog(getView(), FreeQueryModule.getInstance()
						.getStateModule(), sql));
			} finally {
				stat.close();
			}
		}
	}

	/**
	 * Puts the columns of the query in the order of the report fields (found by the fields' column
	 * aliases, else by position), gives each cell its field's type and formats the display value
	 * with the field's transform rule or data format. A raw SQL report takes its fields from the
	 * columns.
	 */
	private GridData toReportGrid(GridData raw, boolean useFormat) {
		List<String> labels = raw.getColumnLabels();
		List<Integer> dataColumns = new ArrayList<Integer>();
		for (int i = 0; i < labels.size(); i++) {
			if (!PAGING_COLUMNS.contains(labels.get(i).toUpperCase()))
				dataColumns.add(i);
		}
		List<ReportField> fields;
		int[] columns;
		if (viewState.isRawSQL()) {
			fields = new ArrayList<ReportField>();
			columns = new int[dataColumns.size()];
			for (int i = 0; i < dataColumns.size(); i++) {
				columns[i] = dataColumns.get(i);
				fields.add(rawField(labels.get(columns[i]), raw, columns[i]));
			}
			viewState.setOutputFields(fields);
		} else {
			fields = viewState.getOutputFields();
			columns = new int[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				columns[i] = i < dataColumns.size() ? dataColumns.get(i) : -1;
				for (int c : dataColumns) {
					if (labels.get(c).equalsIgnoreCase(fields.get(i).getTempId()))
						columns[i] = c;
				}
			}
		}
		DataFormatBO format = new DataFormatBO();
		TransformRuleBO transform = new TransformRuleBO();
		// the column of each warning of the view (SQLBuilder): a value above 0 marks the row
		Map<Integer, String> warningColumns = new HashMap<Integer, String>();
		if (viewState.getWarnings() != null)
			for (WarningBO warning : viewState.getWarnings())
				for (int c : dataColumns)
					if (labels.get(c).equalsIgnoreCase(SQLBuilder.WARNING_COLUMN + warning.getId()))
						warningColumns.put(c, warning.getId());
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		GridData data = new GridData();
		for (List<CellData> rawRow : raw.getData()) {
			List<CellData> row = new ArrayList<CellData>(fields.size());
			for (int i = 0; i < fields.size(); i++) {
				CellData cell = columns[i] < 0 ? new CellData() : rawRow.get(columns[i]);
				ReportField field = fields.get(i);
				toFieldType(cell, field.getDataType());
				if (useFormat && !cell.isNull())
					formatCell(cell, field, format, transform);
				row.add(cell);
			}
			for (Map.Entry<Integer, String> warning : warningColumns.entrySet()) {
				Object mark = rawRow.get(warning.getKey()).getValue();
				if (mark instanceof Number && ((Number) mark).doubleValue() > 0)
					data.setWarning(rows.size(), warning.getValue());
			}
			rows.add(row);
		}
		data.setHeaders(fields);
		List<String> headers = new ArrayList<String>();
		for (ReportField field : fields)
			headers.add(field.getAlias());
		data.setStringHeaders(headers);
		data.setColumnNames(raw.getColumnNames());
		data.setColumnLabels(raw.getColumnLabels());
		data.setOrderBys(viewState.getOrderBys());
		data.setData(rows);
		return data;
	}

	/**
	 * The report field of a column of a raw SQL report: the view's output field of that name, else the
	 * text field of that name (the id a raw SQL column has in CSVExport).
	 */
	private ReportField rawField(String label, GridData raw, int column) {
		Element elem = XmlUtility.newDocument().createElement(ReportField.EL_FIELD);
		String id = FieldType.TEXT_FIELD.name() + "." + label;
		for (BusinessViewOutputFieldBO output : getView().getOutputFieldList()) {
			if (label.equalsIgnoreCase(output.getName()))
				id = output.getId();
		}
		elem.setAttribute(ReportField.ATTR_ID, id);
		ReportField field = new ReportField(elem);
		field.setRawSqlFieldId(id);
		field.setAliasFromRawQuery(label);
		ValueType type = raw.getData().isEmpty() ? null : raw.getData().get(0).get(column).getType();
		field.setDataType(type == null ? ValueType.STRING : type);
		return field;
	}

	/**
	 * Gives the cell the type of its field; the value stays and the getters convert it.
	 */
	private static void toFieldType(CellData cell, ValueType type) {
		if (type == null || type == cell.getType())
			return;
		switch (type) {
		case INTEGER:
		case LONG:
		case DOUBLE:
			if (cell.getValue() instanceof Number || cell.getValue() == null)
				cell.setType(type);
			break;
		case STRING:
		case ASCII:
			if (!cell.isNull()) {
				cell.setStringValue(cell.getStringValue());
				cell.setType(type);
			}
			break;
		case DATE:
		case TIME:
		case DATETIME:
			if (cell.getDateValue() != null || cell.getValue() == null)
				cell.setType(type);
			break;
		default:
			break;
		}
	}

	/**
	 * A transform rule that gives a text wins; else the field's data format.
	 */
	private void formatCell(CellData cell, ReportField field, DataFormatBO format, TransformRuleBO transform) {
		String rule = field.getTransformRule();
		String text = null;
		if (transform.hasTransformRule(rule)) {
			switch (cell.getType()) {
			case INTEGER:
				text = transform.transformInteger(cell.getIntValue(), rule, viewState);
				break;
			case DOUBLE:
				text = transform.transformDouble(cell.getDoubleValue(), rule, viewState);
				break;
			case DATE:
				text = transform.transformDate(cell.getDateValue(), rule, viewState);
				break;
			case TIME:
				text = transform.transformTime(cell.getDateValue(), rule, viewState);
				break;
			case DATETIME:
				text = transform.transformTimestamp(cell.getDateValue(), rule, viewState);
				break;
			default:
				text = transform.transformString(cell.getStringValue(), rule, viewState);
			}
		}
		if (text != null) {
			cell.setDisplayValue(text);
			cell.setUseTransformRule(true);
			return;
		}
		String dataFormat = field.getDataFormat();
		switch (cell.getType()) {
		case INTEGER:
			cell.setDisplayValue(format.formatInteger(cell.getIntValue(), dataFormat));
			break;
		case LONG:
			cell.setDisplayValue(format.formatLong(cell.getLongValue(), dataFormat));
			break;
		case DOUBLE:
			cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), dataFormat));
			break;
		case DATE:
			cell.setDisplayValue(format.formatDate(cell.getDateValue(), dataFormat));
			break;
		case TIME:
			cell.setDisplayValue(format.formatTime(cell.getDateValue(), dataFormat));
			break;
		case DATETIME:
			cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), dataFormat));
			break;
		case STRING:
		case ASCII:
			cell.setDisplayValue(format.formatString(cell.getStringValue(), dataFormat));
			break;
		default:
			break;
		}
	}

	/**
	 * The row count of the report. With compute the count query runs when the count is not known
	 * yet; without it an unknown count is -1.
	 */
	public int getDataRows(boolean compute) {
		if (dataRows >= 0 || !compute)
			return dataRows;
		BusinessViewBO view = getView();
		// a procedure is called, not counted: its rows are those of its first result set
		if (view.isProcedureView())
			return getProcdureGridData(-1).stream().findFirst().map(GridData::getRowsCount).orElse(0);
		// a Java query counts its own rows (Integer.MAX_VALUE: not known)
		if (view.isJavaQuery()) {
			dataRows = javaQueryData().getRowCount();
			rowsCount = dataRows;
			return dataRows;
		}
		DataSource ds = getDataSource(view);
		SQLExecutor.assertDBLicense(ds.getId());
		Expression tableExpression = view.getTableExpression();
		String sql = viewState.isRawSQL() ? "select count(*) from (" + SQLBuilder.getRawSQL(tableExpression, viewState)
				+ ") T_COUNT" : SQLBuilder.getCountSQL(tableExpression, viewState);
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		SQLPart tablePart = tableExpression.getSQLPart();
		try {
			conn = ConnectionPool.getInstance().getConnection(ds.getId());
			prepare(conn, tablePart);
			stat = conn.createStatement();
			runningCountStat = stat;
			rs = PreparedStatementWarp.executeQuery(stat,
					DBSQLUtil.createSQLLog(view, FreeQueryModule.getInstance().getStateModule(), sql));
			dataRows = rs.next() ? rs.getInt(1) : 0;
			rowsCount = dataRows;
			return dataRows;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_TOTAL_ROW, e).setDetail(sql);
		} finally {
			runningCountStat = null;
			cleanup(conn, tablePart, getDbType(ds));
			closeDBObject(rs, stat, conn);
		}
	}

	/**
	 * Integer.MAX_VALUE when the report does not count its rows (count setting 0).
	 */
	public int getAllDataRowCount() {
		if (getRetrieveCountSettingValue() == 0)
			return Integer.MAX_VALUE;
		return getDataRows(true);
	}

	/**
	 * The rows are always counted, so the count is never given up.
	 */
	public boolean isTooMuchRows() {
		return false;
	}

	/**
	 * The values of one report field (by id, else by name), without repeats, at most maxCount.
	 */
	public List<CellData> getDistinctValue(String fieldName, int maxCount) {
		ReportField field = viewState.getReportFieldById(fieldName);
		if (field == null && viewState.getOutputFields() != null) {
			for (ReportField f : viewState.getOutputFields()) {
				if (fieldName.equals(f.getName()) || fieldName.equals(f.getAlias()))
					field = f;
			}
		}
		if (field == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(fieldName);
		BusinessViewBO view = getView();
		DataSource ds = getDataSource(view);
		SQLExecutor.assertDBLicense(ds.getId());
		ReportField oldDistinct = viewState.getDistinctField();
		viewState.setDistinctField(field);
		try {
			Expression tableExpression = view.getTableExpression();
			String sql = SQLBuilder.getSQL(tableExpression, viewState);
			GridData raw = execute(view, ds, tableExpression.getSQLPart(), sql, 0, maxCount, true);
			List<CellData> rtn = new ArrayList<CellData>();
			DataFormatBO format = new DataFormatBO();
			TransformRuleBO transform = new TransformRuleBO();
			for (List<CellData> row : raw.getData()) {
				CellData cell = row.get(0);
				toFieldType(cell, field.getDataType());
				if (!cell.isNull())
					formatCell(cell, field, format, transform);
				rtn.add(cell);
			}
			return rtn;
		} finally {
			viewState.setDistinctField(oldDistinct);
		}
	}

	/**
	 * The total row over all the report's rows: the subtotal's value fields aggregated, the first
	 * cell labelled with the total text when it has no value. Empty without a subtotal setting (the
	 * exports take the size of the row).
	 */
	public List<CellData> getTotalAllCellData(boolean useFormat) {
		SubtotalSetting subtotal = viewState.getSubtotal();
		if (subtotal == null || viewState.isRawSQL())
			return new ArrayList<CellData>();
		BusinessViewBO view = getView();
		DataSource ds = getDataSource(view);
		Expression tableExpression = view.getTableExpression();
		String sql = SQLBuilder.getTotalAllSQL(tableExpression, viewState);
		GridData raw = execute(view, ds, tableExpression.getSQLPart(), sql, 0, 1, useFormat);
		if (raw.getData().isEmpty())
			return new ArrayList<CellData>();
		List<CellData> row = toReportGrid(raw, useFormat).getData().get(0);
		CellData first = row.get(0);
		// the query's null column may read as an empty text (SQLExecutor) or a cell not marked null
		if ((first.isNull() || StringUtil.isNullOrEmpty(first.getStringValue())) && !StringUtil.isNullOrEmpty(subtotal.getTotalDesc())) {
			first.setNull(false);
			first.setStringValue(subtotal.getTotalDesc());
			first.setDisplayValue(subtotal.getTotalDesc());
		}
		return row;
	}

	/**
	 * The total row written after the data in an export.
	 */
	public List<CellData> getAggregateData() {
		return getTotalAllCellData(true);
	}

	/**
	 * The database's plan of the report's query: "explain" on MySQL, PostgreSQL and their kin,
	 * DBMS_XPLAN on Oracle; other databases are refused.
	 */
	public GridData explain() {
		BusinessViewBO view = getView();
		DataSource ds = getDataSource(view);
		String sql = getExecuteSql();
		switch (getDbType(ds)) {
		case MYSQL:
		case INFOBRIGHT:
		case GBASE:
		case POSTGRESQL:
		case GREENPLUM:
		case GAUSSDB:
		case VERTICA:
		case CLICK_HOUSE:
		case IMPALA:
		case PRESTO:
			return SQLExecutor.execute(ds.getId(), "explain " + sql, Integer.MAX_VALUE, true, false);
		case ORACLE:
		case ORACLE_OCI:
			SQLExecutor.executeUpdate(ds.getId(), "explain plan for " + sql);
			return SQLExecutor.execute(ds.getId(), "select * from table(dbms_xplan.display)", Integer.MAX_VALUE,
					true, false);
		default:
			throw new QuararixException(FreeQueryErrorCode.SQL_UNSUPPORTED_TYPE_EXPLAIN).setDetail(String
					.valueOf(ds.getDriverType()));
		}
	}

	/**
	 * The columns of the report's query and their types, read from the result set metadata without
	 * fetching rows; each column as name!@#$%alias (both its label), as BusinessViewBO.setOutputFields reads it.
	 */
	public Map<String, ValueType> getFieldsBySql() {
		BusinessViewBO view = getView();
		DataSource ds = getDataSource(view);
		SQLExecutor.assertDBLicense(ds.getId());
		Expression tableExpression = view.getTableExpression();
		String sql = buildSql(tableExpression);
		SQLPart tablePart = tableExpression.getSQLPart();
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ds.getId());
			prepare(conn, tablePart);
			stat = conn.createStatement();
			stat.setMaxRows(1);
			rs = PreparedStatementWarp.executeQuery(stat,
					DBSQLUtil.createSQLLog(view, FreeQueryModule.getInstance().getStateModule(), sql));
			ResultSetMetaData meta = rs.getMetaData();
			Map<String, ValueType> rtn = new LinkedHashMap<String, ValueType>();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				rtn.put(meta.getColumnLabel(i) + "!@#$%" + meta.getColumnLabel(i), DbUtil.getValueType(meta.getColumnType(i), null));
			return rtn;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			cleanup(conn, tablePart, getDbType(ds));
			closeDBObject(rs, stat, conn);
		}
	}

	public Set<String> getFieldNamesBySql() {
		return new LinkedHashSet<String>(getFieldsBySql().keySet());
	}

	public List<ValueType> getFieldTypesBySql() {
		return new ArrayList<ValueType>(getFieldsBySql().values());
	}

	/**
	 * One page of the first result set of a stored procedure view; the report fields are the
	 * procedure's fields, found by their index in the result set. A negative page gives all rows.
	 */
	private GridData getProcedurePage(int pageNum, boolean useFormat) {
		List<GridData> results = getProcdureGridData(-1);
		GridData raw = results.isEmpty() ? new GridData() : results.get(0);
		List<ReportField> fields = viewState.getOutputFields();
		ProcedureQuery query = (ProcedureQuery) getView().getMainQuery();
		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		int[] columns = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			columns[i] = -1;
			for (BasicProcedureField procField : proc.getFields()) {
				if (procField.getId().equals(fields.get(i).getRefId()))
					columns[i] = procField.getIndex() - 1;
			}
		}
		int rowsPerPage = getRowsPerPage();
		int start = pageNum < 0 ? 0 : pageNum * rowsPerPage;
		int end = pageNum < 0 ? raw.getRowsCount() : Math.min(raw.getRowsCount(), start + rowsPerPage);
		dataRows = raw.getRowsCount();
		rowsCount = dataRows;
		return toReportRows(raw.getData().subList(start, end), columns, useFormat);
	}

	/**
	 * The rows of the report fields, each field's cell taken from its column of the given rows (an
	 * empty cell where it has none), typed and formatted as the field says.
	 */
	private GridData toReportRows(List<List<CellData>> rawRows, int[] columns, boolean useFormat) {
		List<ReportField> fields = viewState.getOutputFields();
		DataFormatBO format = new DataFormatBO();
		TransformRuleBO transform = new TransformRuleBO();
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		for (List<CellData> rawRow : rawRows) {
			List<CellData> row = new ArrayList<CellData>();
			for (int i = 0; i < fields.size(); i++) {
				CellData cell = columns[i] >= 0 && columns[i] < rawRow.size() ? rawRow.get(columns[i]) : new CellData();
				toFieldType(cell, fields.get(i).getDataType());
				if (useFormat && !cell.isNull())
					formatCell(cell, fields.get(i), format, transform);
				row.add(cell);
			}
			rows.add(row);
		}
		GridData data = new GridData();
		data.setHeaders(fields);
		data.setOrderBys(viewState.getOrderBys());
		data.setData(rows);
		return GridDataDecorator.resultSetWarp(data, viewState);
	}

	/**
	 * The Java query of a Java query view, made from its definition, with the values of the view's
	 * parameters bound to the query's parameters.
	 */
	private IJavaQueryData javaQueryData() {
		JavaQuery query = (JavaQuery) getView().getMainQuery();
		try {
			query.initJavaQueryData();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
		IJavaQueryData data = query.getJavaQueryData();
		Map<String, ParamValue> values = viewState.getParamValues();
		for (Map.Entry<String, String> entry : query.getParamMap().entrySet()) {
			ParamValue value = values == null ? null : findValue(values, entry.getValue());
			if (value != null)
				data.setParameterValue(entry.getKey(), value.getValue(), value.getValue());
		}
		return data;
	}

	/**
	 * One page of the rows of a Java query view (a negative page gives all rows); the report fields
	 * are the fields of the query's definition, found by their names among the query's output fields.
	 */
	private GridData getJavaQueryPage(int pageNum, boolean useFormat) {
		IJavaQueryData query = javaQueryData();
		int rowsPerPage = getRowsPerPage();
		GridData raw = pageNum < 0 ? query.getGridData(0, query.getRowCount())
				: query.getGridData(pageNum * rowsPerPage, rowsPerPage);
		JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(
				((JavaQuery) getView().getMainQuery()).getJavaQueryDefineId());
		List<JavaQueryOutputField> outputs = query.getOutputFields();
		List<ReportField> fields = viewState.getOutputFields();
		int[] columns = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			columns[i] = -1;
			for (JavaQueryDefineField defineField : define.getFields()) {
				if (!defineField.getId().equals(fields.get(i).getRefId()))
					continue;
				for (int c = 0; c < outputs.size(); c++) {
					if (outputs.get(c).getName().equals(defineField.getName()))
						columns[i] = c;
				}
			}
		}
		return toReportRows(raw.getData(), columns, useFormat);
	}

	/**
	 * Calls the procedure of a stored procedure view with the parameter values bound to its
	 * parameters, and reads each result set it returns. A page number of 0 or more keeps that page
	 * of each result set.
	 */
	public List<GridData> getProcdureGridData(int pageNum) {
		BusinessViewBO view = getView();
		DataSource ds = getDataSource(view);
		SQLExecutor.assertDBLicense(ds.getId());
		ProcedureQuery query = (ProcedureQuery) view.getMainQuery();
		BasicProcedure proc = FreeQueryDAOFactory.getBasicProcedureDAO().load(query.getProcedureId());
		if (proc == null)
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(query.getProcedureId());
		DBType dbType = getDbType(ds);
		String quote = StringUtil.isNullOrEmpty(ds.getIdentifierQuoteString()) ? "" : ds.getIdentifierQuoteString();
		StringBuilder sql = new StringBuilder("{call ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema()))
			sql.append(quote).append(proc.getSchema()).append(quote).append('.');
		sql.append(quote).append(proc.getName()).append(quote).append('(');
		for (int i = 0; i < proc.getParams().size(); i++)
			sql.append(i > 0 ? "," : "").append('?');
		sql.append(")}");
		executeSql = sql.toString();

		Map<String, ParamValue> values = viewState.getParamValues();
		Connection conn = null;
		CallableStatement call = null;
		List<GridData> rtn = new ArrayList<GridData>();
		try {
			conn = ConnectionPool.getInstance().getConnection(ds.getId());
			call = conn.prepareCall(executeSql);
			runningStat = call;
			for (BasicProcedureParam param : proc.getParams()) {
				String paramId = query.getParamMap().get(param.getId());
				ParamValue value = paramId == null || values == null ? null : findValue(values, paramId);
				bindProcedureParam(call, param.getIndex(), param.getDataType(), value);
			}
			boolean hasResult = call.execute();
			int rowsPerPage = getRowsPerPage();
			while (true) {
				if (hasResult) {
					ResultSet rs = call.getResultSet();
					try {
						if (pageNum > 0)
							for (int i = 0; i < pageNum * rowsPerPage && rs.next(); i++)
								;
						rtn.add(SQLExecutor.getResultSet(rs, pageNum < 0 ? Integer.MAX_VALUE : rowsPerPage, true,
								viewState.getCharset(), dbType));
					} finally {
						rs.close();
					}
				} else if (call.getUpdateCount() == -1) {
					break;
				}
				hasResult = call.getMoreResults();
			}
			return rtn;
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(executeSql);
		} finally {
			runningStat = null;
			closeDBObject(null, call, conn);
		}
	}

	/**
	 * The value of a parameter, given under its own id or under the output parameter that holds it.
	 */
	private ParamValue findValue(Map<String, ParamValue> values, String paramId) {
		if (values.containsKey(paramId))
			return values.get(paramId);
		if (viewState.getOutputParameters() != null) {
			for (OutputParameter output : viewState.getOutputParameters()) {
				if (output.getChildren().contains(paramId))
					return values.get(output.getId());
			}
		}
		return null;
	}

	/**
	 * Binds the value's text (a quoted literal without its quotes) as the parameter's type; no value
	 * binds SQL null.
	 */
	private static void bindProcedureParam(CallableStatement call, int index, ValueType type, ParamValue value)
			throws SQLException, ParseException {
		String text = value == null ? null : value.getValue();
		if (text != null && text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
			text = text.substring(1, text.length() - 1).replace("''", "'");
		if (StringUtil.isNullOrEmpty(text) && type != ValueType.STRING) {
			call.setNull(index, sqlType(type));
			return;
		}
		switch (type) {
		case INTEGER:
			call.setInt(index, (int) Double.parseDouble(text));
			break;
		case LONG:
			call.setLong(index, (long) Double.parseDouble(text));
			break;
		case DOUBLE:
			call.setDouble(index, Double.parseDouble(text));
			break;
		case DATE:
			call.setDate(index, new Date(new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime()));
			break;
		case TIME:
			call.setTime(index, new Time(new SimpleDateFormat("HH:mm:ss").parse(text).getTime()));
			break;
		case DATETIME:
			call.setTimestamp(index, new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text)
					.getTime()));
			break;
		default:
			if (text == null)
				call.setNull(index, Types.VARCHAR);
			else
				call.setString(index, text);
		}
	}

	private static int sqlType(ValueType type) {
		switch (type) {
		case INTEGER:
			return Types.INTEGER;
		case LONG:
			return Types.BIGINT;
		case DOUBLE:
			return Types.DOUBLE;
		case DATE:
			return Types.DATE;
		case TIME:
			return Types.TIME;
		case DATETIME:
			return Types.TIMESTAMP;
		default:
			return Types.VARCHAR;
		}
	}
}
