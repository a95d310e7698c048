/*
 * Runs against the started TestServer and the singleton SQLLogHandler, whose monitoring flag,
 * limit and kept entries are shared by every test here. So each test first calls stopMonitor, and
 * the one that changes the limit puts it back. As the filters used below show, getSqlLogs takes a
 * page number and size, then three flags that choose finished, running and failed statements. A
 * call to it after stopMonitor leaves monitoring on.
 */
package quararix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * The SQL monitor: the statements PreparedStatementWarp runs go through the "common.sql" logger into
 * the SQL log files (log4j.properties), which SQLLogHandler reads back when monitoring starts, and
 * through SessionAppender into the monitor's lists (a data source's queries that SQLExecutor runs, seen
 * through the remote ManagementService); the rules by which the handler keeps running and finished statements.
 */
public class SqlLogTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	private static SQLLog log(String sql, String dataSource) {
		SQLLog log = new SQLLog();
		log.setUserName("admin");
		log.setDataSource(dataSource);
		log.setSql(sql);
		return log;
	}

	/**
	 * Returns the first entry with exactly this SQL text, or null when none is listed.
	 */
	private static ISQLLog find(SQLLogGroup group, String sql) {
		for (ISQLLog log : group.getSqlLogList())
			if (sql.equals(log.getSql()))
				return log;
		return null;
	}

	@Test
	public void theQueriesOfADataSourceAreSeenInTheSqlMonitor() throws Exception {
		SampleData.connector();
		SampleData.call("ManagementService", "loadSQLLogData", 100, true);
		// A random UUID makes the statement unique, so only this run's entry matches.
		String sql = "select count(*) from customers where name <> '" + UUID.randomUUID() + "'";
		SampleData.call("DataSourceService", "executeNoCacheable", SampleData.DS, sql);
		// Only finished statements are asked for; the 100 given to loadSQLLogData is reported back
		// as maxMonitorValue.
		JSONObject group = (JSONObject) SampleData.call("ManagementService", "getSqlLogs", 1, 100, true, false, false, "startTime", false);
		JSONArray logs = group.getJSONArray("sqlLogList");
		JSONObject log = null;
		for (int i = 0; i < logs.length(); i++)
			if (sql.equals(logs.getJSONObject(i).getString("sql")))
				log = logs.getJSONObject(i);
		// If no entry matched, log is still null and this line fails with a NullPointerException.
		assertEquals("finish", log.getString("status"));
		assertEquals("admin", log.getString("userName"));
		assertEquals("Sample", log.getString("dataSource"));
		assertEquals(100, group.getInt("maxMonitorValue"));
	}

	@Test
	public void executedStatementsAreReadBackFromTheLogFiles() throws Exception {
		String marker = UUID.randomUUID().toString();
		String ok = "select '" + marker + "'";
		// Dashes become underscores so the marker fits in a table name; since no such table
		// exists, the query fails.
		String bad = "select * from no_such_table_" + marker.replace('-', '_');
		try (Connection conn = TestServer.connect()) {
			try (PreparedStatement ps = conn.prepareStatement(ok); ResultSet rs = PreparedStatementWarp.executeQuery(ps, log(ok, "repository"))) {
				assertTrue(rs.next());
			}
			try (PreparedStatement ps = conn.prepareStatement(bad)) {
				PreparedStatementWarp.executeQuery(ps, log(bad, "repository"));
				fail();
			} catch (SQLException e) {
				// logged as failed, then thrown on
			}
		}
		SQLLogHandler handler = SQLLogHandler.getInstance();
		// Stopping first makes the next getSqlLogs start monitoring afresh, so the two statements
		// just run must come from the files.
		handler.stopMonitor();
		SQLLogGroup group = handler.getSqlLogs(1, 3000, true, true, true, "startTime", false);
		assertTrue(handler.isMonitoring());
		assertEquals("finish", find(group, ok).getStatus());
		SQLLog failed = (SQLLog) find(group, bad);
		// The status is spelled faild, as the handler writes it.
		assertEquals("faild", failed.getStatus());
		assertTrue(failed.getFaildMsg().length() > 0);
		// only the failed ones
		group = handler.getSqlLogs(1, 3000, false, false, true, "startTime", false);
		assertEquals(null, find(group, ok));
		handler.stopMonitor();
	}

	private static SQLLog entry(String id, String status, String dataSource) {
		SQLLog log = log("sql " + id, dataSource);
		log.setId(id);
		log.setStatus(status);
		log.setStartTime("2026-01-01 00:00:00:000");
		log.setInterval(5);
		return log;
	}

	@Test
	public void runningAndFinishedStatementsWithinTheLimit() {
		SQLLogHandler handler = SQLLogHandler.getInstance();
		handler.stopMonitor();
		handler.setMonitorHsql(false);
		// a statement that starts is kept while monitoring is off (it can still be stopped), one that
		// finishes is not
		handler.addSQLLog(entry("a", "run", "ds"));
		// setMonitorHsql(false) drops this entry, whose data source is Inside HSQL, so the
		// running-only count below is 1, not 2.
		handler.addSQLLog(entry("hsql", "run", "Inside HSQL"));
		assertEquals(1, handler.getSqlLogs(1, 10, false, true, false, null, true).getSqlLogList().size());
		// The finished entry carries the same id a, so it ends the running one and the
		// running-only count falls to 0.
		handler.addSQLLog(entry("a", "finish", "ds"));
		assertEquals(0, handler.getSqlLogs(1, 10, false, true, false, null, true).getSqlLogList().size());

		// monitoring with room for 3: the oldest finished ones go
		handler.stopMonitor();
		SQLLogHandler.setMaxMonitorValue(3);
		// This call starts monitoring again; before then counts what it read back from the log
		// files, at most 3 under the new limit.
		handler.getSqlLogs(1, 10, false, true, false, null, true);
		int before = handler.getSqlLogs(1, 10, true, true, true, null, true).getSqlLogCount().getRowCount();
		// With room for 3: after 1, 2 and 3 the list is full; 4 pushes out 1, r pushes out 2 and 5
		// pushes out 3, leaving 4, r and 5.
		for (String id : new String[] { "1", "2", "3", "4" })
			handler.addSQLLog(entry(id, "finish", "ds"));
		handler.addSQLLog(entry("r", "run", "ds"));
		handler.addSQLLog(entry("5", "faild", "ds"));
		SQLLogGroup group = handler.getSqlLogs(1, 10, true, true, true, null, true);
		assertTrue(before <= 3);
		// the two newest ended ones and the running one
		assertEquals(3, group.getSqlLogCount().getRowCount());
		assertEquals("sql 5", find(group, "sql 5").getSql());
		assertFalse(group.getIsMonitorHsql());
		// r is still held as running, so stopping it succeeds.
		assertTrue(handler.stopStatement("r"));
		handler.stopMonitor();
		// Put back so that later tests are not cut to three entries.
		SQLLogHandler.setMaxMonitorValue(3000);
	}

	@Test
	public void onePageOfTheStatementsOfTheChosenStates() {
		SQLLogHandler handler = SQLLogHandler.getInstance();
		handler.stopMonitor();
		handler.setMonitorHsql(false);
		handler.getSqlLogs(1, 10, false, true, false, null, true);
		for (String id : new String[] { "p1", "p2", "p3" })
			handler.addSQLLog(entry(id, "finish", "ds"));
		handler.addSQLLog(entry("p4", "faild", "ds"));
		handler.addSQLLog(entry("p5", "run", "ds"));
		// Page 1 of size 2 over finished and failed statements: p1 to p4 all match, yet only two
		// come back.
		assertEquals(2, handler.getSqlLogs(1, 2, true, false, true, null, true).getSqlLogList().size());
		assertEquals("faild", find(handler.getSqlLogs(1, 3000, true, false, true, null, true), "sql p4").getStatus());
		assertEquals("run", find(handler.getSqlLogs(1, 3000, true, true, true, null, true), "sql p5").getStatus());
		handler.stopMonitor();
	}
}
