/*
 * Wraps JDBC execution so each call is recorded in a SQLLog through a fixed sequence. run stamps a
 * fresh UUID, status "run" and a start time, and then the statement executes. On success, finish
 * sets status "finish" and the elapsed interval; on failure, faild stores the error message and up
 * to ten stack frames, and the SQLException is rethrown. Records go to the log4j logger
 * "common.sql". The WithSql methods and the Statement variants pass sqlLog.getSql() as the SQL
 * text, while the other variants run what is already prepared on the statement; each returns the
 * driver's own result unchanged.
 */
package quararix.log;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

import quararix.util.SQLLogUtil;
import quararix.util.StringUtil;

public class PreparedStatementWarp {
	/**
	 * Internal errors, such as a failure to compute the interval, go here; SQL records go to
	 * SQLLOG.
	 */
	private static final Logger LOG = Logger.getLogger(PreparedStatementWarp.class);
	private static final Logger SQLLOG = Logger.getLogger("common.sql");

	/**
	 * 开始record准备执行的sql语句
	 * 
	 * @param ps
	 * @param sqlLog
	 * @return sqldId 标示某一条SQL
	 */
	private static String run(Statement ps, SQLLog sqlLog) {
		// A new id is made for each execution, so a reused SQLLog gets a different id each time it
		// runs.
		String id = UUID.randomUUID().toString();

		sqlLog.setPs(ps);
		sqlLog.setId(id);
		sqlLog.setInterval(0);
		sqlLog.setStatus("run");
		// A start time already set on the log is kept; only a missing or empty one is stamped now.
		if (StringUtil.isNullOrEmpty(sqlLog.getStartTime())) {
			sqlLog.setStartTime(SQLLogUtil.getDateFormat().format(new Date()));
		}

		// Records whose data source is "Inside HSQL" are logged only while
		// SQLLogHandler.isMonitorHsql() is true; every other source is always logged.
		if (SQLLogHandler.isMonitorHsql() || !"Inside HSQL".equals(sqlLog.getDataSource())) {
			// 记录到sql日志中
			if (sqlLog.getSql().length() > 1024*1024) {
				if (SQLLOG.isTraceEnabled()) {
					SQLLOG.trace(sqlLog);
				}
			} else {
				SQLLOG.info(sqlLog);
			}
		}

		return id;
	}

	/**
	 * 结束record执行的sql
	 * 
	 * @param id
	 * @param sqlLog
	 * @return
	 */
	private static String finish(String id, SQLLog sqlLog) {
		sqlLog.setStatus("finish");

		try {
			// The interval comes from SQLLogUtil.getInterval; if that throws ParseException, the 0
			// set in run stays.
			sqlLog.setInterval(SQLLogUtil.getInterval(sqlLog));
		} catch (ParseException e) {
			LOG.error(e);
		}
		if (SQLLogHandler.isMonitorHsql() || !"Inside HSQL".equals(sqlLog.getDataSource())) {
			// 记录到sql日志中
			if (sqlLog.getSql().length() > 1024*1024) {
				if (SQLLOG.isTraceEnabled()) {
					SQLLOG.trace(sqlLog);
				}
			} else {
				SQLLOG.info(sqlLog);
			}
		}
		return id;
	}

	private static String faild(String id, SQLLog sqlLog, Exception e) {
		sqlLog.setStatus("faild");

		sqlLog.setFaildMsg(e.getMessage());

		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer buffer = new StringBuffer();

		// Keeps at most ten frames, so a trace of 25 frames is cut to its first 10, each followed
		// by "<br/>".
		int size = ste.length > 10 ? 10 : ste.length;

		for (int i = 0; i < size; i++) {
			buffer.append(ste[i].toString() + "<br/>");
		}
		sqlLog.setStackMsg(buffer.toString());

		try {
			sqlLog.setInterval(SQLLogUtil.getInterval(sqlLog));
		} catch (ParseException e1) {
			LOG.error(e1);
		}

		// 总是记录faild状态的
		SQLLOG.info(sqlLog);
		return id;
	}

	public static boolean execute(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		// Only the driver call can throw SQLException, so id is always set when faild runs;
		// runtime exceptions pass through without a failure record.
		try {
			id = run(ps, sqlLog);
			set = ps.execute();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static boolean executeWithSql(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.execute(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static ResultSet executeQuery(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeQuery();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static ResultSet executeQueryWithSql(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeQuery(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static int executeUpdate(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeUpdate();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static int executeUpdateWithSql(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static int[] executeBatch(PreparedStatement ps, SQLLog sqlLog) throws SQLException {
		String id = null;
		try {
			id = run(ps, sqlLog);
			// Returns the driver's per-command update counts for the batch added to ps.
			int[] set = ps.executeBatch();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 兼容statement...

	public static int executeUpdateWithSql(Statement ps, SQLLog sqlLog) throws SQLException {
		// A plain Statement holds no SQL of its own, so every Statement variant sends
		// sqlLog.getSql().
		int set = -1;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	/**
	 * Overloads are chosen from the compile-time type, so a PreparedStatement held in a Statement
	 * variable comes here and runs sqlLog.getSql().
	 */
	public static ResultSet executeQuery(Statement ps, SQLLog sqlLog) throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeQuery(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static boolean execute(Statement ps, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.execute(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	public static int executeUpdate(Statement ps, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// 兼容callablestatement..
	
	public static ResultSet executeQuery(CallableStatement ps, SQLLog sqlLog) throws SQLException{
		ResultSet set = null;
		String id = null;
		try {
			id = run(ps, sqlLog);
			// The CallableStatement variants run the call already prepared on ps.
			set = ps.executeQuery();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
	}
	
	
	public static boolean  execute(CallableStatement ps, SQLLog sqlLog) throws SQLException{
		boolean set = false;
		String id = null;
		try {
			id = run(ps, sqlLog);
			set = ps.execute();
			finish(id, sqlLog);
			return set;
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		
	}

}
