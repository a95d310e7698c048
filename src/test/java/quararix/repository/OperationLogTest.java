package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * The operation log: OperationLogModule records operations in the repository and reads them back, through
 * its remote service OperationLogService and through the module itself.
 */
public class OperationLogTest {
	private static final OperationLogModule module = OperationLogModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@After
	public void rollback() {
		DAOModule.getInstance().doRollback();
	}

	private static String minutes(long offset) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + offset));
	}

	/** Receives the operation log instead of the repository. */
	public static class Receiver implements IOperationLogReceiver {
		static JSONObject last;

		public void config(ServletContext servletContext) {
		}

		public void addOperationLog(JSONObject log) {
			last = log;
		}
	}

	/** With a receiver configured, a log given a date reaches it with that date. */
	@Test
	public void aReceiverGetsTheDateOfTheLog() throws Exception {
		OperationLogConfiguration.getInstance().setPreserverClass(Receiver.class.getName());
		Field preserver = OperationLogModule.class.getDeclaredField("logPreserver");
		preserver.setAccessible(true);
		try {
			module.addOperationLogWithDate("admin", "Admin", "TEST_RECEIVER", "detail", "s-receiver", "2020-01-31 08:05:00", null);
			assertEquals("2020-01-31 08:05:00", Receiver.last.getString("time"));
		} finally {
			OperationLogConfiguration.getInstance().setPreserverClass(null);
			preserver.set(null, null);
		}
	}

	@Test
	public void aLogRecordedThroughTheServiceIsReadBack() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		JSONObject detail = new JSONObject();
		detail.put("name", "sql");
		detail.put("type", "SQL");
		detail.put("value", "select 1");
		detail.put("order", 1);
		assertTrue(conn.remoteInvoke("OperationLogService", "addOperationLog",
				new Object[] { "admin", "Admin", "TEST_REMOTE", "ran a query", "s-remote", new JSONArray().put(detail) }).isSucceed());

		JSONArray logs = (JSONArray) conn.remoteInvoke("OperationLogService", "getAllLogByType", new Object[] { "TEST_REMOTE" }).getResult();
		assertEquals(1, logs.length());
		JSONObject log = logs.getJSONObject(0);
		assertEquals("Admin", log.getString("userAlias"));
		assertEquals("ran a query", log.getString("detail"));
		assertEquals(1, log.getInt("hasMore"));
		JSONArray bySession = (JSONArray) conn.remoteInvoke("OperationLogService", "getAllLogBySessionId", new Object[] { "s-remote" }).getResult();
		assertEquals(log.getString("id"), bySession.getJSONObject(0).getString("id"));
		JSONArray details = (JSONArray) conn.remoteInvoke("OperationLogService", "getAllDetail", new Object[] { log.getString("id") }).getResult();
		assertEquals(1, details.length());
		assertEquals("SQL", details.getJSONObject(0).getString("type"));
		assertEquals("select 1", details.getJSONObject(0).getString("value"));
		conn.close();
	}

	/** Blank user fields are kept as a space; a log of a type id is found through the type's name. */
	@Test
	public void logsOfATypeAndPeriod() {
		OperationLogType addUser = OperationLogTypeDAO.getInstance().load("ADDUSER");
		module.addOperationLog("", "", addUser.getName(), "", "s-type");
		List<IOperationLog> logs = module.getByType("ADDUSER,NO_SUCH_TYPE", minutes(-60000), minutes(60000));
		assertEquals(1, logs.size());
		assertEquals(" ", logs.get(0).getUserName());
		assertEquals(" ", logs.get(0).getDetail());
		assertTrue(module.getByType("ADDUSER", minutes(60000), minutes(120000)).isEmpty());
		assertEquals(1, module.getByTypeNoLimit(addUser.getName(), minutes(-60000), minutes(60000)).size());
		assertNull(module.getByType("ADDUSER", "yesterday", minutes(0)));
		assertTrue(module.getOperationLogTypeChildren("USER").contains(addUser));
	}

	@Test
	public void aTypeWhoseLogIsOffIsNotWritten() {
		assertTrue(module.isWirteLog("ADDUSER"));
		OperationLogType off = new OperationLogType();
		off.setId("ADDUSER");
		off.setWriteLog(false);
		try {
			module.saveOperationLogType(Arrays.asList(off));
			assertFalse(module.isWirteLog("ADDUSER"));
			assertTrue(module.isWirteLog("DELETEUSER"));
			assertTrue(module.isWirteLog("NO_SUCH_TYPE"));
		} finally {
			DAOModule.getInstance().doRollback();
			module.buildNotWriteSet();
		}
	}

	/** Deleting a period removes its logs and their details; a date that does not parse deletes nothing. */
	@Test
	public void deleteAPeriod() {
		List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
		details.add(new OperationLogDetail("name", OperationLogDetailType.STRING, "value", 1));
		module.addOperationLog("admin", "Admin", "TEST_DELETE", "detail", "s-delete", details);
		DAOModule.getInstance().flush();
		String logId = details.get(0).getLogId();
		assertEquals(1, module.getAllDetail(logId).size());
		assertEquals(-1, module.delete("today", minutes(0)));
		assertTrue(module.delete(minutes(-60000), minutes(60000)) >= 1);
		assertTrue(module.getAllLogByType("TEST_DELETE").isEmpty());
		assertTrue(module.getAllDetail(logId).isEmpty());
	}
}
