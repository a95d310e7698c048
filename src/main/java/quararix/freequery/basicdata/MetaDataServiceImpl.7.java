package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.hibernate.dialect.DB2400Dialect;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BasicState;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.jdbc.ScriptConnection;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class MetaDataServiceImpl {

	private ICatalogTreeModule catalogTreeModule;

	public GridData getTableDataByPage(String tabId, int page, int count) {
		boolean isCopiedTable = false;
		if (tabId.startsWith("TABREF")) {// 复制表单独处理
			// A copied-table id is mapped to its source table id by keeping everything from the
			// first dot on, e.g. "TABREF.x1" becomes "TAB.x1"; the flag remembers the original
			// kind for the query state.
			tabId = "TAB" + tabId.substring(tabId.indexOf('.'));
			isCopiedTable = true;
		}

		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(tabId);
		if (catalogElement == null) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}

		// Only base tables, base views and their reference forms can be paged; any other catalog
		// type is reported as a missing table.
		CatalogElementType type = CatalogElementType.valueOf(catalogElement.getType());
		if (type != CatalogElementType.BASETABLE && type != CatalogElementType.BASETABLE_REF
				&& type != CatalogElementType.BASEVIEW && type != CatalogElementType.BASEVIEW_REF) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}

		// The read-permission check runs before any DAO load or database access.
		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.READ);

		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tabId);
		if (table == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		GridData data = null;

		// 获取表页数据时，需要在SQL返回的结果中过滤掉在BasicTable中不存在的字段
		List<BasicField> fields = getFieldsOfTable(catalogElement.getId()); // 获取表字段

		// ------------------------------------针对多数据源情况------------------------------------
		String dataSourceId = "";
		// All data sources whose id has this prefix share the single pooled connection registered
		// under the bare id.
		if (table.getDataSource().getId().startsWith("DS.QuararixUnionDB.")) { // 针对导入本地文件数据源
			dataSourceId = "DS.QuararixUnionDB";
		} else {
			dataSourceId = table.getDataSource().getId();
		}
		// ------------------------------------针对多数据源END------------------------------------

		ICatalogElement ele = catalogTreeModule.getCatalogElementById(dataSourceId);
		if (ele.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())) {// 脚本数据源
			Connection conn = null;
			try {
				conn = ConnectionPool.getInstance().getConnection(dataSourceId);
				// Needed so getInnermostDelegate can return the raw driver connection instead of
				// the pool wrapper.
				PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
				if (conn instanceof QuararixConnectionProxy) {
					conn = ((QuararixConnectionProxy) conn).getOriginalConnection();
				}
				// The proxy and pool wrappers are peeled off so the provider interface check sees
				// the script connection itself.
				Connection c = (conn instanceof DelegatingConnection ? ((DelegatingConnection) conn)
						.getInnermostDelegate() : conn);

				if (!(c instanceof ScriptConnection.TableDataProvider)) {
					throw new QuararixException(
							FreeQueryErrorCode.SCRIPT_DATASOURCE_NOT_IMPLEMENT_TABLE_DATA_PROVIDER)
							.setDetail(dataSourceId);
				}
				// The script source does its own paging, so page and count are passed through
				// unchanged.
				ResultSet rs = ((ScriptConnection.TableDataProvider) c).getTableData(tabId, page, count);
				try {
					data = SQLExecutor.getResultSet(rs, count, true, null, DBType.QUARARIX_MONGO);

					// An empty or null result still gets headers taken from the field names, so
					// callers receive the table's columns with zero rows.
					if (data == null || data.getData().size() == 0) {
						data = new GridData();
						List<String> h = new ArrayList<String>();
						List<List<CellData>> d = new ArrayList<List<CellData>>();
						for (BasicField field : fields) {
							h.add(field.getName());
						}
						data.setStringHeaders(h);
						data.setColumnNames(h);
						data.setColumnLabels(h);
						data.setData(d);
					}
				} finally {
					// The result set is closed here, while the connection is closed in the outer
					// finally.
					rs.close();
				}
			} catch (Exception e) {
				// Any failure in the script branch, including the missing-provider error above, is
				// rethrown under this single error code.
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			} finally {
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
				}
			}
		} else {// SQL数据源
			StringBuilder buff = new StringBuilder();
			buff.append("select ");
			// ------------------------------------针对多数据源情况------------------------------------
			String identifierQuoteString = "";

			if ("DS.QuararixUnionDB".equals(dataSourceId)) {// 针对导入本地文件数据源
				DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(
						"DS.QuararixUnionDB");
				identifierQuoteString = ds.getIdentifierQuoteString();
			} else {
				identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
			}

			// ------------------------------------针对多数据源END------------------------------------
			if (StringUtil.isNullOrEmpty(identifierQuoteString))
				identifierQuoteString = "";

			// Each field name is wrapped in the source's quote string, e.g. "name" with a backtick
			// quote becomes `name`.
			for (BasicField field : fields) {
				buff.append(identifierQuoteString).append(field.getName()).append(identifierQuoteString).append(',');
			}
			// Drops the comma after the last field.
			buff.setLength(buff.length() - 1);

			buff.append(" from ");
			if (!StringUtil.isNullOrEmpty(table.getSchema())) {
				// A dotted schema is quoted part by part, e.g. "db.dbo" becomes "db"."dbo". before
				// the table name.
				if (table.getSchema().contains(".")) {
					String[] schemas = table.getSchema().split("\\.");
					for (int i = 0; i < schemas.length; i++) {
						buff.append(identifierQuoteString);
						buff.append(schemas[i]);
						buff.append(identifierQuoteString);
						buff.append(".");
					}
				} else {
					buff.append(identifierQuoteString).append(table.getSchema()).append(identifierQuoteString)
							.append('.');
				}
			}
			String tabName = null;
			if (table.getId().startsWith("TABREF")) {
				// A reference table's stored name carries a prefix up to its first dot, which is
				// not part of the physical table name.
				tabName = table.getName().substring(table.getName().indexOf('.') + 1);
			} else {
				tabName = table.getName();
			}
			buff.append(identifierQuoteString).append(tabName).append(identifierQuoteString);

			String sql = buff.toString();
			BusinessViewState state = new BusinessViewState();
			BasicState baseState = new BasicState();
			baseState.setCopiedTable(isCopiedTable);
			baseState.setFields(fields);
			state.setBasicState(baseState);
			state.setDbType(table.getDataSource().getDriverType());

			// Paging is done by the driver-specific rewrite in getDataByQuerySqlWithState.
			data = getDataByQuerySqlWithState(dataSourceId, sql, page, count, state);
		}

		// Column names are replaced by aliases, falling back to the field name when the alias is
		// empty.
		for (int ii = 0; ii < fields.size(); ii++) {
			BasicField f = fields.get(ii);
			String alias = f.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias = f.getName();
			}
			if (data != null && data.getColumnNames() != null) {
				data.getColumnNames().set(ii, alias);
			}
		}

		data = data.toClean();

		DataFormatBO format = new DataFormatBO();
		for (List<CellData> row : data.getData()) {
			for (int ii = 0; ii < row.size(); ii++) {
				CellData cell = row.get(ii);
				// Null cells keep their existing display value and are not formatted.
				if (cell.getDisplayValue() == null || cell.isNull())
					continue;
				BasicField field = fields.get(ii);

				switch (field.getDataType()) {
				case INTEGER:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(),
									field.getDataFormat()));
						break;
					case STRING:
						// A string cell in an integer field must parse as an int, or
						// NumberFormatException propagates.
						cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()),
								field.getDataFormat()));
						break;
					}
					break;
				case DOUBLE:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
						break;
					case STRING:
						// Empty strings are left as they are, so only non-empty text is parsed as
						// a double.
						cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue()
								: format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
						break;
					}
					break;
				case STRING:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()),
									field.getDataFormat()));
						break;
					case STRING:
						cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue()
								: format.formatString(cell.getStringValue(), field.getDataFormat()));
						break;
					}
					break;

				case DATE:
					cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
					break;
				case DATETIME:
					cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
					break;
				case TIME:
					cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
					break;
				default:
					break;
				}
			}
		}
		return data;
	}

	/**
	 * Folder nodes of type DEFAULT_TREENODE are walked recursively, so fields inside them are
	 * flattened into one list in tree order.
	 */
	private List<BasicField> getFieldsOfTable(String tabId) {
		List<BasicField> result = new ArrayList<BasicField>();
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tabId);
		for (ICatalogElement element : children) {
			if (element.getType().equals("DEFAULT_TREENODE")) {
				result.addAll(getFieldsOfTable(element.getId()));
			} else {
				result.add(FreeQueryDAOFactory.getBasicFieldDAO().load(element.getId()));
			}
		}
		return result;
	}

	/**
	 * Runs the query with no view state.
	 */
	public GridData getDataByQuerySql(String dsId, String sql, int page, int count) {
		return getDataByQuerySqlWithState(dsId, sql, page, count, null);
	}

	public GridData getDataByQuerySqlWithState(String dsId, String sql, int page, int count,
                                               BusinessViewState state) {
		GridData data = null;
		// Zero-based row offset, e.g. page 2 with count 50 gives start 150.
		int start = page * count;

		DataSource basicDs = getDataSource(dsId);

		switch (basicDs.getDriverType()) {
		case MYSQL: // mysql 分页支持
		case INFOBRIGHT: // Infobright 分页支持
		case GBASE: // GBase 分页支持
		case XINGHUAN:
		case CLICK_HOUSE: // clickhouse分页支持
		case OBASE:    //oceanbase
			sql = SQLLimits.mysqlLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case GBASE8T: // 南大通用
		case GBASE8S_V84: // 南大通用 V8.3/V8.5
			sql = SQLLimits.gbaseLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case SPARK_SQL: // spark sql 分页支持
		case HUAWEI: // huawei 分页支持
			sql = SQLLimits.sparkSQLLimit(sql, start, count);
			// This call gets the offset as a separate argument, unlike the plain execute calls in
			// the other branches.
			data = SQLExecutor.execute(dsId, sql, Integer.MAX_VALUE, start, state);
			break;

		case POSTGRESQL:// PostgreSQL 分页支持
		case GREENPLUM: // Greenplum 分页支持
		case GAUSSDB:
		case VERTICA:
		case KYLIN:
		case DAMENG:
		case DAMENG_V6:
		case HANA: //SAP HANA
			sql = SQLLimits.postgreSQLLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case MSSQL: // Microsoft SQL Server 分页支持
			sql = SQLLimits.sqlserverLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			// 跳过第一列，去除row_number()
			if (start > 0) {
				// On later pages the rewritten query adds a leading row_number column, which is
				// cut off here; the first page has none.
				data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
			}
			break;
		case PRESTO:
		case ALIYUN_MAX_COMPUTE:
			sql = SQLLimits.prestoLimit(sql, start, count, null);
			data = SQLExecutor.execute(dsId, sql, state);
			// The Presto rewrite always adds one trailing column, so the last column is dropped on
			// every page.
			data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
			break;
		case ORACLE: // Oracle 分页支持
			sql = SQLLimits.oracleLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			// 非首页时去除分页附加的列
			if (start > 0) {
				// Only pages after the first carry the extra trailing column added for paging.
				data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
			}
			break;
		case TIMESTEN: // TimesTen 分页支持
			sql = SQLLimits.timesTenLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case TERADATA: // Teradata 分页支持
		case TERADATA_V12:
			// The row bounds here are one-based and inclusive, e.g. start 150 with count 50 gives
			// rows 151 to 200.
			sql = SQLLimits.teradataLimit(sql, start + 1, start + count, false);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case DB2_400:
			// The first page uses the simpler limit form with count only; later pages bind the
			// offset and the end row, start + count.
			if (page == 0) {// 首页分页
				sql = new DB2400Dialect().getLimitString(sql, false);// 创建语句，首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, state, count);
			} else {
				sql = new DB2400Dialect().getLimitString(sql, true);// 创建语句，非首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, start, state, (start + count));
			}
			break;
		case DB2: // IBM DB2 分页支持
		case DB2_V9:
			if (page == 0) {// 首页分页
				sql = SQLLimits.db2Limit(sql, false);// 创建语句，首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, state, count);
			} else {
				sql = SQLLimits.db2Limit(sql, true);// 创建语句，非首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, start, state, (start + count));
			}
			// 跳过第一列，去除rn
			data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
			break;
		case KINGBASEANALYTICS:
			sql = SQLLimits.postgreSQLLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case ALIYUN_ANALYTIC_DB:// 阿里云analyticdb
			sql = SQLLimits.onlySupportLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			// The result is cut again to rows start to start + count.
			data = data.getSubGridData(start, start + count);
			break;
		default:
			/* 不明确的数据源类型，直接取数加载 */
			GridData tempData = null;
			// Unknown drivers get no SQL rewrite; the first start + count rows are fetched, then
			// the requested page is sliced out in memory.
			tempData = SQLExecutor.execute(dsId, sql, start + count, state);
			data = tempData.getSubGridData(start, start + count);
			tempData = null;
			break;
		}

		return data;
	}

	/**
	 * Sample rows are the first page of the table with the usual formatting.
	 */
	public GridData getSampleTableData(String tableId, int count) {
		return getTableDataByPage(tableId, 0, count);
	}

	// 样本数据的字段值自动按格式化处理
	public GridData getSampleFieldData(String fieldId, boolean distinct, int count) {
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(fieldId);
		if (catalogElement == null) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		// Only FIELD catalog elements are accepted; other types are reported as a missing field.
		if (!catalogElement.getType().equals(CatalogElementType.FIELD.name())) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}

		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.READ);

		BasicField field = (BasicField) FreeQueryDAOFactory.getBasicFieldDAO().load(fieldId);
		if (field == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);

		StringBuilder buff = new StringBuilder();
		buff.append("select ");
		if (distinct)
			buff.append("distinct ");
		// Unlike table paging, names here are not quoted.
		buff.append(field.getName()).append(" from ");
		if (!StringUtil.isNullOrEmpty(field.getTable().getSchema())) {
			buff.append(field.getTable().getSchema()).append('.');
		}
		if (field.getTable().getId().startsWith("TABREF")) {
			buff.append(field.getTable().getName().substring(field.getTable().getName().indexOf('.') + 1));
		} else {
			buff.append(field.getTable().getName());
		}

		// A limit clause is appended only for these three drivers; for all others the count passed
		// to execute caps the rows.
		if (field.getTable().getDataSource().getDriverType() == DBType.MYSQL
				|| field.getTable().getDataSource().getDriverType() == DBType.INFOBRIGHT
				|| field.getTable().getDataSource().getDriverType() == DBType.GBASE) {
			buff.append(" limit ").append(count);
		}
		GridData data = SQLExecutor.execute(field.getTable().getDataSource().getId(), buff.toString(), count, true,
				false);

		DataFormatBO format = new DataFormatBO();
		for (List<CellData> row : data.getData()) {
			CellData cell = row.get(0);
			// Only cells with a null display value are skipped; here a string cell is formatted
			// even when empty.
			if (cell.getDisplayValue() == null)
				continue;

			switch (field.getDataType()) {
			case INTEGER:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(), field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()),
							field.getDataFormat()));
					break;
				}
				break;
			case DOUBLE:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatDouble(Double.parseDouble(cell.getStringValue()),
							field.getDataFormat()));
					break;
				}
				break;
			case STRING:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()),
							field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()),
							field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatString(cell.getStringValue(),
							field.getDataFormat()));
					break;
				}
				break;

			case DATE:
				cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
				break;
			case DATETIME:
				cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
				break;
			case TIME:
				cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
				break;
			default:
				break;
			}
		}

		return data;
	}
}
