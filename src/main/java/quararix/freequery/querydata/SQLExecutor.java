/*
 * Runs SQL against pooled data sources and turns JDBC result sets into GridData grids of CellData,
 * either fully read into memory or row by row through an iterator. The many execute overloads fill
 * in defaults and end in executeInner. It checks licences for two reserved data source IDs and
 * looks for a reusable result. It then runs the statement with per-database branches, skips
 * leading rows, optionally wraps the cursor with a BusinessViewState decorator, and converts it
 * with getResultSet. Cacheable results go into a shared static soft-reference cache, others into a
 * map kept as a request attribute, both under the same string key. closeDBObject is the shared
 * cleanup helper, while the iterator keeps its connection open until it is exhausted or remove is
 * called.
 */
package quararix.freequery.querydata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.store.ResultSetDecorator;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

import java.util.Base64;

/**
 * 执行sql，获得ResultSet。 步骤: 1.根据DataSourceID获取Connection。
 * 2.根据sql获得PreparedStatement，以及依次设置参数。 3.获得ResultSet并遍历，封装在CellData中 选项:
 * 可以选择是否缓存。如果缓存，以数据源、行数、sql等拼成的字符串为key，GridData为value。
 */
public class SQLExecutor {

	// 保存执行过的sql的结果
	// key dataSourceId + maxRows + skip + format + sql + exportType, value GridData
	private static Cache<String, SoftReference<GridData>> gridDataMap = CacheBuilderFactory.createCacheBuilder()
			.getCache("SQLExecutor");

	private static final Logger log = Logger.getLogger(SQLExecutor.class);

	/**
	 * Only static methods are offered, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private SQLExecutor() {
	};

	public static GridData execute(String dataSourceID, String sql, int maxRows, int skip) {
		// Formatting and the shared cache are switched on; maxRows and skip are passed through
		// unchanged.
		return execute(dataSourceID, sql, maxRows, true, true, skip);
	}

	public static GridData execute(String dataSourceID, String sql) {
		// Integer.MAX_VALUE acts as "no row limit" and skip 0 starts at the first row; the result
		// goes into the shared cache.
		return execute(dataSourceID, sql, Integer.MAX_VALUE, true, true, 0);
	}

	// 功能:根据sql获取ResultSet转成GridData，并且scalable
	public static GridData execute(String dataSourceID, String sql, String resId) {
		// resId only reaches the SQL log built in executeInner; the other defaults match the
		// two-argument form.
		return execute(dataSourceID, sql, Integer.MAX_VALUE, true, true, 0, resId);
	}

	public static GridData execute(String dataSourceID, String sql, boolean format) {
		return execute(dataSourceID, sql, Integer.MAX_VALUE, format, true, 0);
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows) {
		return execute(dataSourceID, sql, maxRows, true, true, 0);
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable) {
		return execute(dataSourceID, sql, maxRows, format, cacheable, 0);
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable,
			BusinessViewState state) {
		return execute(dataSourceID, sql, maxRows, format, cacheable, 0, state);
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, BusinessViewState state) {
		return execute(dataSourceID, sql, maxRows, true, true, 0, state);
	}

	public static GridData execute(String dataSourceID, String sql, BusinessViewState state) {
		// Unlike the other state overloads, this one turns caching off, so its result is reused
		// only within the current request through the request-attribute map.
		return execute(dataSourceID, sql, Integer.MAX_VALUE, true, false, 0, state);
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, int skip, BusinessViewState state) {
		return execute(dataSourceID, sql, maxRows, true, true, skip, state);
	}

	/**
	 * 查询语句中带问号的数量。
	 */
	public static int getParameterCount(String dataSourceID, String sql) {
		Connection conn = null;
		PreparedStatement prep = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceID);
		DBType dbType = ds.getDriverType();
		try {
			// Informix is rejected after a connection is obtained; the RuntimeException is caught
			// below and rethrown as a QuararixException with the SQL as detail, and the finally
			// block still closes the connection.
			conn = ConnectionPool.getInstance().getConnection(dataSourceID);
			if (dbType == DBType.INFORMIX) {
				throw new RuntimeException("not for informix");
			}
			prep = JdbcUtil.prepareStatement(conn, sql, dbType);
			try {
				// Placeholders are counted from the driver's parameter metadata rather than by
				// parsing the text; a driver that throws SQLException here makes the method return
				// 0 instead of failing.
				ParameterMetaData pmd = prep.getParameterMetaData();
				return pmd.getParameterCount();
			} catch (SQLException ex) {
				log.debug("Method getParameterMetaData not for " + dbType.name());
				return 0;
			}
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			// The nested finally closes the connection even if statement cleanup or the MSSQL
			// temp-table drop throws.
			try {
				closeDBObject(null, prep, null);
				// For MSSQL a temporary table named #tb is dropped on the same connection before
				// it goes back; a failing drop, for example when no such table exists, is ignored.
				if (conn != null && dbType == DBType.MSSQL) {
					try {
						Statement stat = conn.createStatement();
						stat.executeUpdate("drop table #tb");
						stat.close();
					} catch (SQLException e) {

					}
				}
			} finally {
				closeDBObject(null, null, conn);
			}
		}

	}

	/**
	 * 生成二位迭代器。内存占用一般来说会比getResultSet小，而查询速度则比其要慢。 该迭代器对于未能遍历完的数据要调用remove来关闭。
	 **/
	public static Iterator<List<CellData>> executeIterator(String dataSourceID, String sql) {
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceID);
		DBType dbType = ds == null ? null : ds.getDriverType(); // ds可能为null
		String charset = ds == null ? null : ds.getDbCharset();

		boolean hasInformixSubSQL = false;

		// Trailing whitespace and one trailing semicolon are removed, so "select 1 ;" becomes
		// "select 1 ".
		sql = sql.trim();
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		try {

			conn = ConnectionPool.getInstance().getConnection(dataSourceID);

			prep = JdbcUtil.prepareStatement(conn, sql, dbType);
			rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLog(ds.getAlias(), "",
					FreeQueryModule.getInstance().getStateModule(), sql));
			// On success nothing is closed here: the connection, statement and result set pass to
			// the returned iterator, which closes them when hasNext reaches the end or remove is
			// called.
			return getResultSetIterator(rs, charset, dbType);
		} catch (Exception e) {
			// On failure the partly opened objects are released here, because no iterator exists
			// yet to own them.
			closeDBObject(rs, prep, conn);
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		}
	}

	// 功能:根据sql获取ResultSet转成GridData，并且scalable
	public static GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable,
			int skip) {
		// The thread's context class loader is switched to DAOModule.classLoader for the whole
		// execution and restored in finally, so the caller's loader comes back even when the query
		// throws.
		ClassLoader c = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(DAOModule.classLoader);
			return executeInner(dataSourceID, sql, maxRows, format, cacheable, skip, null);
		} finally {
			Thread.currentThread().setContextClassLoader(c);
		}
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable,
			int skip, BusinessViewState state) {
		ClassLoader c = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(DAOModule.classLoader);
			// Same class loader swap as above; resId is null, so the SQL log gets no resource id.
			return executeInner(dataSourceID, sql, maxRows, format, cacheable, skip, null, state);
		} finally {
			Thread.currentThread().setContextClassLoader(c);
		}
	}

	public static GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable,
			int skip, String resId) {
		ClassLoader c = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(DAOModule.classLoader);
			return executeInner(dataSourceID, sql, maxRows, format, cacheable, skip, resId);
		} finally {
			Thread.currentThread().setContextClassLoader(c);
		}
	}

	private static GridData executeInner(String dataSourceID, String sql, int maxRows, boolean format,
			boolean cacheable, int skip, String resId) {
		return executeInner(dataSourceID, sql, maxRows, format, cacheable, skip, resId, null);
	}

	private static GridData executeInner(String dataSourceID, String sql, int maxRows, boolean format,
			boolean cacheable, int skip, String resId, BusinessViewState state) {
		// Licence checks run before the cache lookup, so a cached result for a reserved data
		// source is never returned without the check.
		assertDBLicense(dataSourceID);
		String exportType = "";
		if (state != null) {
			// exportType is "" without a state, "true" for a non-empty export type other than
			// "refresh", and "false" otherwise, so export and plain views of the same SQL get
			// separate entries.
			exportType = (!StringUtil.isNullOrEmpty(state.getExportType()) && !state.getExportType().equals("refresh"))
					? "true" : "false";
		}
		// Example: data source "ds1", maxRows 100, skip 0, format true, sql "select 1" and no
		// state give "ds1:100:0:true:select 1:". The key uses the SQL as passed in, before the
		// trailing semicolon is stripped below.
		String key = dataSourceID + ":" + maxRows + ":" + skip + ":" + format + ":" + sql + ":" + exportType;
		GridData c = null;
		String reqGridDataMapKey = "REQUEST_GRIDDATA_MAP";
		// The map is stored by the state module as a request attribute and created on first use,
		// so non-cacheable results are shared by later calls in the same request.
		Map<String, GridData> reqGridDataMap = (Map<String, GridData>) FreeQueryModule.getInstance().getStateModule()
				.getRequestAttribute(reqGridDataMapKey);
		if (reqGridDataMap == null) {
			reqGridDataMap = new HashMap<String, GridData>();
			FreeQueryModule.getInstance().getStateModule().setRequestAttribute(reqGridDataMapKey, reqGridDataMap);
		}
		if (cacheable) {
			// If the shared cache is no longer alive it is rebuilt under the same name; the static
			// field is reassigned for all callers.
			if (!gridDataMap.isAlive()) {
				gridDataMap = CacheBuilderFactory.createCacheBuilder().getCache("SQLExecutor");
			}
			// Values are soft references that the garbage collector may clear under memory
			// pressure; a cleared reference counts as a miss and the query runs again.
			SoftReference<GridData> ref = gridDataMap.get(key);
			if (ref != null) {
				c = ref.get();
				if (c != null) {
					return c;
				}
			}
		} else {
			// Non-cacheable calls still check the request map, so cacheable=false limits reuse to
			// the current request rather than disabling it.
			GridData data = reqGridDataMap.get(key);
			if (data != null) {
				return data;
			}
		}

		Connection conn = null;
		PreparedStatement prep = null;
		Statement stat = null;
		ResultSet rs = null;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceID);
		DBType dbType = ds == null ? null : ds.getDriverType(); // ds可能为null
		String charset = ds == null ? null : ds.getDbCharset();
		boolean hasInformixSubSQL = false;

		sql = sql.trim();
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}

		try {

			conn = ConnectionPool.getInstance().getConnection(dataSourceID);
			// Enables DBCP access to underlying connections so that getInnermostDelegate below can
			// reach the driver's own connection.
			PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);

			if (conn instanceof QuararixConnectionProxy) {
				// The pool proxy is unwrapped to its original connection; statements are created
				// on this unwrapped connection, and it is also what the finally block closes.
				conn = ((QuararixConnectionProxy) conn).getOriginalConnection();
			}

			// The innermost delegate serves only to detect a ScriptConnection; statements are
			// still created on conn.
			Connection underlying = conn instanceof DelegatingConnection ? ((DelegatingConnection) conn).getInnermostDelegate() : conn;

			long t1 = System.currentTimeMillis();
			
			if (underlying instanceof ScriptConnection) {
				// ScriptConnection queries run through a plain Statement without setMaxRows or SQL
				// logging, so maxRows is enforced only while reading in getResultSet.
				stat = conn.createStatement();
				rs = stat.executeQuery(sql);
			} else if (dbType != DBType.INFORMIX) {
				if (dbType == DBType.ALIYUN_ANALYTIC_DB) {
					// For Aliyun AnalyticDB the SQL text is rewritten by AliyunAnalyticDBHelper
					// using the data source URL before it is prepared.
					sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
				}
				prep = JdbcUtil.prepareStatement(conn, sql, dbType);
				try {
					// A driver that rejects setMaxRows is tolerated; the row limit is still
					// applied while rows are read in getResultSet.
					prep.setMaxRows(maxRows);
				} catch (Exception e) {

				}
				rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLog(ds.getAlias(), resId,
						FreeQueryModule.getInstance().getStateModule(), sql));
			} else {
				// Informix text is split at its last semicolon: everything before it runs first as
				// a separate statement, and the rest is the query. With no semicolon index is -1,
				// so substring(index + 1) is the whole SQL; an index of 0 skips the first step and
				// queries the text after it.
				int index = sql.lastIndexOf(";");
				if (index > 0) {
					hasInformixSubSQL = true;
					prep = JdbcUtil.prepareStatement(conn, sql.substring(0, index), dbType);
					PreparedStatementWarp.execute(prep, DBSQLUtil.createSQLLogInSystem(
							FreeQueryModule.getInstance().getStateModule(), sql.substring(0, index)));
					// The first statement is closed before prep is reassigned to the query
					// statement, so it is not left open.
					prep.close();
				}
				prep = JdbcUtil.prepareStatement(conn, sql.substring(index + 1), dbType);
				rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLogInSystem(
						FreeQueryModule.getInstance().getStateModule(), sql.substring(index + 1)));
			}
			long t2 = System.currentTimeMillis();
			// Rows are skipped by moving the cursor. Trace with skip 2: idx starts at 1, the first
			// next() makes it 2, the second makes it 3, and the loop stops, so two rows are
			// consumed; a shorter result just ends the loop early.
			if (skip > 0) {
				int idx = 0;
				++idx;
				while (idx <= skip && rs.next()) {
					++idx;
				}
			}

			if (state != null) {
				// The decorator wraps the cursor after skipping, so it sees only the rows after
				// the skipped ones.
				rs = ResultSetDecorator.resultSetWarp(rs, state, null);
			}

			c = getResultSet(rs, maxRows, format, charset, dbType);

			long t3 = System.currentTimeMillis();
			if (cacheable) {
				// Results are stored only after a successful read, so a failure leaves no entry in
				// either map.
				gridDataMap.put(key, new SoftReference<GridData>(c));
			} else {
				reqGridDataMap.put(key, c);
			}

			// t1 to t2 covers preparing and executing the statement; t2 to t3 covers skipping,
			// decoration and reading into GridData.
			log.debug("SQL execution time: " + (t2 - t1) + "ms, getResultset time: " + (t3 - t2) + "ms.");

			return c;
		} catch (Exception e) {
			QuararixException ex = new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
			// A detail already present on the wrapped error is kept, and the SQL is appended after
			// "=>".
			if (ex.getDetail() != null) {
				ex.setDetail(ex.getDetail() + "=>" + sql);
			} else {
				ex.setDetail(sql);
			}
			throw ex;
		} finally {
			try {
				// The Informix path with a leading statement closes the result set and statements
				// first, then drops the temp table FQIfxTemp on the same connection and logs any
				// failure.
				if (hasInformixSubSQL && dbType == DBType.INFORMIX) {
					closeDBObject(rs, prep, null);
					closeDBObject(null, stat, null);
					if (conn != null) {
						try {
							stat = conn.createStatement();
							stat.executeUpdate("drop table FQIfxTemp");
							stat.close();
						} catch (SQLException e) {
							log.error("Error in cleanup.", e);
						}
					}
				} else {
					closeDBObject(rs, prep, null);
					closeDBObject(null, stat, null);
					// Every other path closes the same objects; for MSSQL it then drops the #tb
					// temp table and ignores failures, as in getParameterCount.
					if (conn != null && dbType == DBType.MSSQL) {
						try {
							stat = conn.createStatement();
							stat.executeUpdate("drop table #tb");
							stat.close();
						} catch (SQLException e) {

						}
					}
				}
			} finally {
				// The connection is closed last, after any temp-table drop that needed it, and
				// even if that cleanup throws.
				closeDBObject(null, null, conn);
			}
		}
	}

	/**
	 * Closes in the order result set, statement, connection, each in its own try so one failure
	 * does not stop the rest; all exceptions are swallowed. Passing null skips an object, which is
	 * how callers close a statement while keeping the connection.
	 */
	protected static void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (Exception e) {
		}
		try {
			if (dbConn != null) {
				dbConn.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads column metadata once, then converts up to maxRows rows from the cursor's current
	 * position into CellData rows, picking a typed setter from each column's JDBC type. With
	 * format true, non-null values also get a display string from DataFormatBO. The result set is
	 * read but not closed; the caller owns it.
	 */
	public static GridData getResultSet(ResultSet rs, int maxRows, boolean format, String charset, DBType dbType)
			throws SQLException {
		GridData result = new GridData();
		ResultSetMetaData meta = rs.getMetaData();

		// 设置列头信息
		List<String> columnsName = new ArrayList<String>();
		List<String> columnsLabel = new ArrayList<String>();
		int columnCount = meta.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			String columnName = meta.getColumnName(i);
			// OBASE column names may carry the database's identifier quote, which is stripped from
			// the name but not from the label.
			if (dbType == DBType.OBASE) {// 如果obase中字段名称上有引号则去掉
				columnName = columnName.replace(DbUtil.getIdentifierQuote(DBType.OBASE), "");
			}
			columnsName.add(columnName);
			columnsLabel.add(meta.getColumnLabel(i));
		}
		// Both lists are stored on the result; only the header choice differs, labels for the DB2
		// variants and names for all others.
		if (dbType == DBType.DB2 || dbType == DBType.DB2_V9 || dbType == DBType.DB2_400) {// DB2使用列标签作为表头
			result.setStringHeaders(columnsLabel);
		} else {
			result.setStringHeaders(columnsName);
		}
		result.setColumnNames(columnsName);
		result.setColumnLabels(columnsLabel);

		List<List<CellData>> data = new ArrayList<List<CellData>>();

		// For these types a BIT column whose class is java.lang.Boolean is mapped to 1 or 0 below.
		boolean isPgSql = dbType == DBType.VERTICA || dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB || dbType == DBType.KINGBASEANALYTICS
				|| dbType == DBType.KINGBASE;
		CellData cell = null;
		DataFormatBO formatbo = new DataFormatBO();
		// 获得每行单元格数据
		int rowCount = 0;
		// rs.next() runs before the counter, so the loop ends once rowCount passes maxRows. With
		// maxRows 2 and five rows, rows one and two are added; the third next() succeeds but 3 > 2
		// ends the loop.
		while (rs.next() && ++rowCount <= maxRows) {
			List<CellData> row = new ArrayList<CellData>(columnCount);
			data.add(row);
			for (int i = 1; i <= columnCount; i++) {
				cell = new CellData();
				switch (meta.getColumnType(i)) {
				// A BIT column that is not a PostgreSQL-style boolean falls through, with no
				// break, to the integer case and is read with getInt.
				case Types.BIT:
					// PostgreSQL类数据库的布尔值转为0/1，其他情况按整数处理
					if (isPgSql && "java.lang.Boolean".equals(meta.getColumnClassName(i))) {
						boolean vb = rs.getBoolean(i);
						int vi = (vb ? 1 : 0);
						cell.setIntValue(vi);
						// wasNull refers to the getter just called for this column; a NULL boolean
						// leaves the int at 0 with the null flag set.
						if (rs.wasNull()) {
							cell.setNull(true);
						}
						if (format && !rs.wasNull()) {
							cell.setDisplayValue(formatbo.formatInteger(cell.getIntValue(), null));
						}
						break;
					}
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					cell.setIntValue(rs.getInt(i));
					if (rs.wasNull()) {
						cell.setNull(true);
					}
					if (format && !rs.wasNull()) {
						cell.setDisplayValue(formatbo.formatInteger(cell.getIntValue(), null));
					}
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// Scale 0 with precision 1 to 9 fits an int, so on Teradata, Oracle and
					// TimesTen such a column becomes an integer cell. For example, NUMBER(5,0) on
					// Oracle gives an int, while the same shape on another database is read as a
					// double through getDoubleValue.
					if (meta.getScale(i) == 0 && meta.getPrecision(i) > 0 && meta.getPrecision(i) < 10
							&& (dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12 || dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI || dbType == DBType.TIMESTEN)) {
						cell.setIntValue(rs.getInt(i));
						if (rs.wasNull()) {
							cell.setNull(true);
						}
						if (format && !rs.wasNull()) {
							cell.setDisplayValue(formatbo.formatInteger(cell.getIntValue(), null));
						}
					} else {
						double doubleValue = getDoubleValue(dbType, rs, i);
						cell.setDoubleValue(doubleValue);
						if (rs.wasNull()) {
							// NULL numerics are stored as NaN with the null flag, so the 0.0
							// returned by the driver is not taken as a value.
							cell.setDoubleValue(Double.NaN);
							cell.setNull(true);
						}
						if (format && !rs.wasNull()) {
							cell.setDisplayValue(formatbo.formatDouble(cell.getDoubleValue(), null));
						}
					}

					break;
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					// BIGINT is held as a double here, which represents integers exactly only up
					// to 2^53.
					cell.setDoubleValue(rs.getDouble(i));
					if (rs.wasNull()) {
						cell.setDoubleValue(Double.NaN);
						cell.setNull(true);
					}
					if (format && !rs.wasNull()) {
						cell.setDisplayValue(formatbo.formatDouble(cell.getDoubleValue(), null));
					}
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
					String oldValue = rs.getString(i);
					// Strings pass through StringUtil.changeCharsetFrom with the data source
					// charset; the display string is set whenever format is true, including for
					// NULL values.
					String newValue = StringUtil.changeCharsetFrom(oldValue, charset);
					cell.setStringValue(newValue);
					if (rs.wasNull()) {
						cell.setNull(true);
					}
					if (format) {
						cell.setDisplayValue(formatbo.formatString(cell.getStringValue(), null));
					}
					break;
				case Types.CLOB:
					Reader reader = rs.getCharacterStream(i);
					// A null reader marks the cell null with an empty string; for Presto the value
					// is then read again with getString and overrides that.
					if (reader == null) {
						cell.setNull(true);
						cell.setStringValue("");
					}
					if (dbType == DBType.PRESTO) {
						String v = rs.getString(i);
						cell.setStringValue(v);
						cell.setDisplayValue(v);
					} else if (dbType == DBType.TERADATA_V12) {
						// Teradata V12 CLOB contents are not read; the placeholder "<CLOB>" is
						// stored as both value and display.
						cell.setStringValue("<CLOB>");
						cell.setDisplayValue("<CLOB>");
					} else if (reader != null) {
						StringBuilder sb = new StringBuilder(4096);
						try {
							char[] charbuf = new char[4096];
							// Reads 4096 characters at a time until read returns -1; an
							// IOException is rethrown as SQLException so the caller's SQL error
							// handling applies.
							for (int j = reader.read(charbuf); j > 0; j = reader.read(charbuf)) {
								sb.append(charbuf, 0, j);
							}
						} catch (IOException e) {
							throw new SQLException(e.getMessage());
						}
						String value = sb.toString();
						cell.setStringValue(value);
						if (format) {
							cell.setDisplayValue(formatbo.formatString(cell.getStringValue(), null));
						}
					} else if (!rs.wasNull()) {
						cell.setStringValue("");
					}
					break;
				case Types.TIME:
					Time timeValue = null;
					try {
						// Getter failures are ignored; wasNull then decides the null flag, and
						// display formatting runs only if a date value was set.
						timeValue = rs.getTime(i);
					} catch (SQLException e) {
					}
					if (rs.wasNull()) {
						cell.setDateValue(ValueType.TIME, null);
						cell.setNull(true);
					} else {
						cell.setDateValue(ValueType.TIME, timeValue);
					}
					if (format && cell.getDateValue() != null) {
						cell.setDisplayValue(formatbo.formatTime(cell.getDateValue(), null));
					}
					break;
				case Types.DATE:
					Date dateValue = null;
					try {
						dateValue = rs.getDate(i);
					} catch (SQLException e) {
					}
					if (rs.wasNull()) {
						cell.setDateValue(ValueType.DATE, null);
						cell.setNull(true);
					} else {
						cell.setDateValue(ValueType.DATE, dateValue);
					}
					if (format && cell.getDateValue() != null) {
						cell.setDisplayValue(formatbo.formatDate(cell.getDateValue(), null));
					}
					break;
				case Types.TIMESTAMP:
					Timestamp stampValue = null;
					try {
						stampValue = rs.getTimestamp(i);
					} catch (SQLException e) {
					}
					if (rs.wasNull()) {
						cell.setDateValue(ValueType.DATETIME, null);
						cell.setNull(true);
					} else {
						cell.setDateValue(ValueType.DATETIME, stampValue);
					}
					if (format && cell.getDateValue() != null) {
						cell.setDisplayValue(formatbo.formatTimestamp(cell.getDateValue(), null));
					}
					break;
				case Types.LONGVARBINARY:
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.BLOB:
					try {
						byte[] bs = null;
						// Presto values come from getBytes; other drivers are copied from the
						// binary stream in 1024-byte chunks into a byte array.
						if (dbType == DBType.PRESTO) {
							bs = rs.getBytes(i);
						} else {
							InputStream input = rs.getBinaryStream(i);
							if (input == null) {
								cell.setNull(true);
							} else {
								BufferedInputStream in = new BufferedInputStream(input);
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								BufferedOutputStream bos = new BufferedOutputStream(bo);
								int readed = 0;
								byte[] tmpBytes = new byte[1024];
								while ((readed = in.read(tmpBytes)) != -1) {
									bos.write(tmpBytes, 0, readed);
								}
								in.close();
								bos.close();
								bs = bo.toByteArray();
							}
						}
						if (bs != null) {
							// The bytes are Base64-encoded into the string and display value, and
							// the raw bytes are kept as well; an encoding equal to the fixed
							// constant below is treated as NULL rather than data.
							String value = Base64.getEncoder().encodeToString(bs);
							if ("KG51bGwp".equals(value)) {
								cell.setNull(true);
							} else {
								cell.setStringValue(value);
								cell.setDisplayValue(value);
								cell.setByteArrayValue(bs);
							}
						} else {
							cell.setNull(true);
						}
					} catch (IOException e) {
						// Stream errors are wrapped with the 1-based column index in the detail.
						throw new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e).setDetail(" in " + i);
					}
					break;
				default:
					// Other JDBC types are read with getString; if that throws, the value stays
					// "", and the cell is typed UNKNOWN either way.
					String value = "";
					try {
						value = rs.getString(i);
					} catch (Exception e) {
					}
					cell.setStringValue(value);
					cell.setDisplayValue(value);
					cell.setType(ValueType.UNKNOWN);
					break;
				}
				row.add(cell);
			}
		}
		result.setData(data);
		return result;
	}

	/**
	 * Returns a one-pass iterator over rs that converts each row much like getResultSet, but
	 * without display formatting, without a row limit and without binary handling. The iterator
	 * owns the result set, its statement and its connection.
	 */
	public static Iterator<List<CellData>> getResultSetIterator(final ResultSet rs, final String charset, DBType dbType)
			throws SQLException {
		final ResultSetMetaData meta = rs.getMetaData();
		final int columnCount = meta.getColumnCount();
		// This list is shorter than the one in getResultSet: for Vertica and Kingbase, BIT columns
		// are read as plain integers here.
		final boolean isPgSql = dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB || dbType == DBType.KINGBASEANALYTICS;

		return new Iterator<List<CellData>>() {

			// Guards close so the statement and connection are released only once, even if
			// hasNext, next and remove all reach it.
			private boolean closed;

			private void close(ResultSet rs) {
				if (closed) {
					return;
				} else {
					try {
						// The statement and connection are reached through the result set itself,
						// so close needs only rs.
						Statement stat = rs.getStatement();
						Connection conn = stat.getConnection();
						SQLExecutor.closeDBObject(rs, stat, conn);
					} catch (SQLException e) {
						Logger.getLogger(getClass()).error(e.getMessage(), e);
						return;
					} finally {
						// Set in finally, so a failing lookup also marks the iterator closed and
						// later calls do nothing.
						closed = true;
					}
				}
			}

			public boolean hasNext() {
				try {
					// hasNext moves the cursor, so callers must call it exactly once before each
					// next; calling it twice skips a row. Reaching the end closes everything.
					boolean b = rs.next();
					if (!b) {
						close(rs);
					}
					return b;
				} catch (SQLException e) {
					// A driver error is treated as the end of the data once resources are closed.
					close(rs);
					return false;
				}
			}

			// Reads the row the cursor is on without moving it, so it relies on the preceding
			// hasNext call.
			public List<CellData> next() {
				try {
					List<CellData> row = new ArrayList<CellData>(columnCount);
					for (int i = 1; i <= columnCount; i++) {
						CellData cell = new CellData();
						switch (meta.getColumnType(i)) {
						case Types.BIT:
							// PostgreSQL类数据库的布尔值转为0/1，其他情况按整数处理
							if (isPgSql && "java.lang.Boolean".equals(meta.getColumnClassName(i))) {
								boolean vb = rs.getBoolean(i);
								int vi = (vb ? 1 : 0);
								cell.setIntValue(vi);
								if (rs.wasNull()) {
									cell.setNull(true);
								}
								break;
							}
						case Types.TINYINT:
						case Types.SMALLINT:
						case Types.INTEGER:
							cell.setIntValue(rs.getInt(i));
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							break;
						case Types.DECIMAL:
						case Types.NUMERIC:
							// Unlike getResultSet, scale-0 decimals with precision under 10 become
							// ints for every database, and precision 0 also qualifies.
							if (meta.getScale(i) == 0 && meta.getPrecision(i) < 10) {
								cell.setIntValue(rs.getInt(i));
								if (rs.wasNull()) {
									cell.setNull(true);
								}
							} else {
								cell.setDoubleValue(rs.getDouble(i));
								if (rs.wasNull()) {
									cell.setDoubleValue(Double.NaN);
									cell.setNull(true);
								}
							}
							break;
						case Types.BIGINT:
						case Types.FLOAT:
						case Types.REAL:
						case Types.DOUBLE:
							cell.setDoubleValue(rs.getDouble(i));
							if (rs.wasNull()) {
								cell.setDoubleValue(Double.NaN);
								cell.setNull(true);
							}
							break;
						case Types.CHAR:
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case Types.NVARCHAR:
						case Types.LONGNVARCHAR:
							String oldValue = rs.getString(i);
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							String newValue = StringUtil.changeCharsetFrom(oldValue, charset);
							cell.setStringValue(newValue);
							break;
						case Types.CLOB:
							Reader reader = rs.getCharacterStream(i);
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							if (reader != null) {
								StringBuilder sb = new StringBuilder(4096);
								try {
									char[] charbuf = new char[4096];
									for (int j = reader.read(charbuf); j > 0; j = reader.read(charbuf)) {
										sb.append(charbuf, 0, j);
									}
								} catch (IOException e) {
									throw new SQLException(e.getMessage());
								}
								String value = sb.toString();
								cell.setStringValue(value);
							} else if (!rs.wasNull()) {
								cell.setStringValue("");
							}
							break;
						case Types.TIME:
							cell.setDateValue(ValueType.TIME, rs.getTime(i));
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							break;
						case Types.DATE:
							cell.setDateValue(ValueType.DATE, rs.getDate(i));
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							break;
						case Types.TIMESTAMP:
							cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(i));
							if (rs.wasNull()) {
								cell.setNull(true);
							}
							break;
						// Any other column type, binary types included, yields an empty cell typed
						// UNKNOWN.
						default:
							cell.setStringValue("");
							cell.setDisplayValue("");
							cell.setType(ValueType.UNKNOWN);
							break;
						}
						row.add(cell);
					}
					return row;
				} catch (SQLException e) {
					// On a read error resources are closed, and null is returned instead of a row.
					close(rs);
				}
				return null;
			}

			// 没有完全显示，所以在遗弃之前必须调用remove关闭连接
			public void remove() {
				// remove deletes no row; it releases the connection for callers that stop before
				// the end.
				close(rs);
			}
		};
	}

	public static GridData executePrepareStatement(String dataSourceID, String sql, Object... params) {
		// Formatting is on and no BusinessViewState is applied.
		return executePrepareStatement(dataSourceID, true, sql, null, params);
	}

	public static GridData executePrepareStatement(String dataSourceID, boolean format, String sql, Object... params) {
		return executePrepareStatement(dataSourceID, format, sql, null, params);
	}

	/**
	 * 根据sql获得PreparedStatement，以及依次设置参数。 再根据PreparedStatement获得ResultSet。
	 * 
	 * @param dataSourceID
	 *            数据源ID
	 * @param params
	 *            依次设置到PreparedStatement中的参数
	 */
	public static GridData executePrepareStatement(String dataSourceID, boolean format, String sql,
			BusinessViewState state, Object... params) {
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		String charset = null;
		DBType dbType = null;
		DataSource ds = null;
		// With a null dataSourceID no data source is loaded, so charset and dbType stay null for
		// statement preparation and conversion.
		if (dataSourceID != null) {
			ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceID);
			charset = ds.getDbCharset();
			dbType = ds.getDriverType();
		}
		try {
			// The parameter dump is built only when debug logging is enabled, so normal runs skip
			// the string work.
			if (log.isDebugEnabled()) {
				StringBuffer strSQLInfo = new StringBuffer();
				strSQLInfo.append("SQL:").append(sql).append("; SQLParams:[");
				for (int i = 0; i < params.length; i++) {
					strSQLInfo.append(params[i]);
					if (i == params.length - 1) {
						strSQLInfo.append("]");
					} else {
						strSQLInfo.append(",");
					}
				}
				log.debug(strSQLInfo.toString());
			}
			conn = ConnectionPool.getInstance().getConnection(dataSourceID);

			long t1 = System.currentTimeMillis();
			prep = JdbcUtil.prepareStatement(conn, sql, dbType);
			// Parameters bind by position starting at 1: null as VARCHAR NULL, then String,
			// Double, Integer and java.util.Date types. java.sql.Date, Time and Timestamp are
			// tested before the generic branch, which turns a plain java.util.Date into a
			// Timestamp from its milliseconds. Values of any other type get no bind call.
			for (int i = 0; i < params.length; i++) {
				Object param = params[i];
				if (param == null) {
					prep.setNull(i + 1, Types.VARCHAR);
				} else if (param instanceof String) {
					prep.setString(i + 1, param.toString());
				} else if (param instanceof Double) {
					prep.setDouble(i + 1, (Double) param);
				} else if (param instanceof Integer) {
					prep.setInt(i + 1, (Integer) param);
				} else if (param instanceof java.util.Date) {
					if (param instanceof Date) {
						prep.setDate(i + 1, (Date) param);
					} else if (param instanceof Time) {
						prep.setTime(i + 1, (Time) param);
					} else if (param instanceof Timestamp) {
						prep.setTimestamp(i + 1, (Timestamp) param);
					} else {
						prep.setTimestamp(i + 1, new Timestamp(((java.util.Date) param).getTime()));
					}
				}
			}
			rs = PreparedStatementWarp.executeQuery(prep, DBSQLUtil.createSQLLog(ds.getAlias(), "",
					FreeQueryModule.getInstance().getStateModule(), sql));
			if (state != null) {
				// As in executeInner, the decorator wraps the cursor before conversion.
				rs = ResultSetDecorator.resultSetWarp(rs, state, null);
			}
			long t2 = System.currentTimeMillis();
			// All rows are read, and results from this method are not put in either cache.
			GridData c = getResultSet(rs, Integer.MAX_VALUE, format, charset, dbType);
			long t3 = System.currentTimeMillis();
			log.debug("SQL execution time: " + (t2 - t1) + "ms, getResultset time: " + (t3 - t2) + "ms.");
			return c;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			// Everything, connection included, is closed once the grid has been fully read.
			closeDBObject(rs, prep, conn);
		}

	}

	/**
	 * Borrows a pooled connection, delegates to the connection form and closes the connection
	 * afterwards; errors come back as QuararixException with the SQL as detail.
	 */
	public static int executeUpdatePrepareStatement(DBType dbType, String dataSourceID, String sql, Object... params) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(dataSourceID);
			return executeUpdatePrepareStatement(dbType, conn, sql, params);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			closeDBObject(null, null, conn);
		}

	}

	/**
	 * The caller owns conn: only the statement is closed here, so several updates can run on one
	 * connection. Parameters bind as in executePrepareStatement, apart from the special handling
	 * of doubles.
	 */
	public static int executeUpdatePrepareStatement(DBType dbType, Connection conn, String sql, Object... params) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled()) {
				StringBuffer strSQLInfo = new StringBuffer();
				strSQLInfo.append("SQL:").append(sql).append("; SQLParams:[");
				for (int i = 0; i < params.length; i++) {
					strSQLInfo.append(params[i]);
					if (i == params.length - 1) {
						strSQLInfo.append("]");
					} else {
						strSQLInfo.append(",");
					}
				}
				log.debug(strSQLInfo.toString());
			}
			long t1 = System.currentTimeMillis();
			prep = JdbcUtil.prepareStatement(conn, sql, dbType);
			for (int i = 0; i < params.length; i++) {
				Object param = params[i];
				if (param == null) {
					prep.setNull(i + 1, Types.VARCHAR);
				} else if (param instanceof String) {
					prep.setString(i + 1, param.toString());
				} else if (param instanceof Double) {
					// 无穷大和NaN作为空值写入
					if (!Double.isInfinite(((Double) param).doubleValue())
							&& !Double.isNaN(((Double) param).doubleValue())) {
						prep.setDouble(i + 1, (Double) param);
					} else {
						prep.setNull(i + 1, Types.DOUBLE);
					}
				} else if (param instanceof Integer) {
					prep.setInt(i + 1, (Integer) param);
				} else if (param instanceof java.util.Date) {
					if (param instanceof Date) {
						prep.setDate(i + 1, (Date) param);
					} else if (param instanceof Time) {
						prep.setTime(i + 1, (Time) param);
					} else if (param instanceof Timestamp) {
						prep.setTimestamp(i + 1, (Timestamp) param);
					} else {
						prep.setTimestamp(i + 1, new Timestamp(((java.util.Date) param).getTime()));
					}
				}
			}
			// Returns the driver's update count, with the statement logged as a system SQL log.
			int n = PreparedStatementWarp.executeUpdate(prep, DBSQLUtil
					.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), sql));
			long t2 = System.currentTimeMillis();
			log.debug("SQL execution time: " + (t2 - t1) + "ms.");
			return n;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			closeDBObject(rs, prep, null);
		}
	}

	/**
	 * Runs unparameterized SQL on a plain Statement and returns the update count; statement and
	 * connection are closed afterwards.
	 */
	public static int executeUpdate(String dataSourceID, String sql) {
		Connection conn = null;
		Statement stat = null;
		try {
			log.debug("SQL:" + sql);
			conn = ConnectionPool.getInstance().getConnection(dataSourceID);
			stat = conn.createStatement();
			return stat.executeUpdate(sql);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e).setDetail(sql);
		} finally {
			closeDBObject(null, stat, conn);
		}
	}

	public static double getDoubleValue(DBType dbType, ResultSet dbRs, int i) throws SQLException {
		double doubleValue;
		// For Presto, getDouble failing falls back to getBigDecimal, with a null result mapped to
		// 0; the caller's wasNull check still marks such cells null.
		if (dbType == DBType.PRESTO) {
			try {
				doubleValue = dbRs.getDouble(i);
			} catch (Exception e) {
				BigDecimal bigDecimal = dbRs.getBigDecimal(i);
				doubleValue = bigDecimal == null ? 0 : bigDecimal.doubleValue();
			}
		} else {
			doubleValue = dbRs.getDouble(i);
		}
		return doubleValue;
	}

	public static void assertDBLicense(String dataSourceID) {
		// Both checks return at once unless the ID is one of their reserved names, so other data
		// sources pass straight through.
		assertQuararixCacheLicense(dataSourceID);
		assertQuararixUnionDBLicense(dataSourceID);
	}

	public static void assertQuararixUnionDBLicense(String dataSourceID) {
		if (!"DS.QuararixUnionDB".equals(dataSourceID)) {
			return;
		}
		Map<String, Integer> licenseKeyMap = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion()
				.getLicenseKeyMap();
		// The licence requires only a QuararixUnionDB entry in the framework's licence key map;
		// its Integer value is not inspected.
		if (licenseKeyMap != null && licenseKeyMap.get("QuararixUnionDB") != null) {
			return;
		}
		throw new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("QuararixUnionDB does not exist");
	}

	public static void assertQuararixCacheLicense(String dataSourceID) {
		if (!"DS.QuararixCache".equals(dataSourceID)) {
			return;
		}
		DataSource dataSource = DataSourceService.getInstance().getDataSource(dataSourceID);
		// No licence key is required when the data source is not found or uses Infobright;
		// otherwise either a QuararixCache or a QuararixMPP entry suffices.
		if(dataSource != null && !DBType.INFOBRIGHT.equals(dataSource.getDriverType())){
			Map<String, Integer> licenseKeyMap = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion()
					.getLicenseKeyMap();
			if (licenseKeyMap != null && (licenseKeyMap.get("QuararixCache") != null || licenseKeyMap.get("QuararixMPP") != null)) {
				return;
			}
			throw new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("QuararixCache or QuararixMPP does not exist");
		}
	}
}
