/*
 * Logs in to the started TestServer as admin, once or twice per test, and drives the user and
 * system monitors through remote calls. It downloads their exports from ExportLogServlet as zips,
 * unpacked into maps from file name to text. The first two tests stop and clean up their monitor
 * and close their connections, leaving monitoring off for what runs later.
 */
package quararix.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * The user's log and the server monitor's log through the remote services (SessionLogService,
 * ManagementService): the client's entries, the server's log lines of the session's requests
 * (SessionAppender), the remote calls of the session (RMIServlet), and their export through
 * ExportLogServlet.
 */
public class SessionLogTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Each call opens a new connector, and with it a session of its own.
	 */
	private static ClientConnector login() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		return conn;
	}

	private static Object call(ClientConnector conn, String service, String method, Object... args) {
		return conn.remoteInvoke(service, method, args).getResult();
	}

	/** A call that fails on the server, which logs it as an error of the request. */
	private static void failingCall(ClientConnector conn, String method) {
		// fail() runs only if the call returns, so the test stops when the server does not refuse
		// the unknown method.
		try {
			call(conn, "SessionLogService", method);
			fail();
		} catch (RemoteException e) {
			// logged by RMIServlet
		}
	}

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads only to the end of the current entry, so each name maps to its
			// own file's text.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
		}
		return entries;
	}

	@Test
	public void theUsersLogAndItsExport() throws Exception {
		ClientConnector conn = login();
		assertEquals(false, call(conn, "SessionLogService", "isUserMonitoring"));
		assertEquals(true, call(conn, "SessionLogService", "startUserMonitor"));
		call(conn, "SessionLogService", "addClientLog", "a client entry", "WARN");
		failingCall(conn, "noSuchMethod");

		// The answer is an array: a flag at index 0, the log text at 1 and the traced calls at 2.
		JSONArray flushed = (JSONArray) call(conn, "SessionLogService", "flushUserLogs");
		assertEquals(true, flushed.get(0));
		String logs = flushed.get(1).toString();
		assertTrue(logs, logs.contains("a client entry") && logs.contains("CLIENT_SIDE") && logs.contains("WARN"));
		assertTrue(logs, logs.contains("noSuchMethod error.") && logs.contains("SERVER_SIDE"));
		// the calls of the session since the start, with their answers
		JSONArray calls = flushed.getJSONArray(2);
		// Three calls: one before addClientLog, addClientLog itself with status 200, and the
		// failed noSuchMethod call, whose response text names the method.
		assertEquals(3, calls.length());
		JSONObject request = calls.getJSONObject(1).getJSONObject("request");
		assertEquals("addClientLog", request.getJSONObject("params").getString("methodName"));
		assertEquals(200, calls.getJSONObject(1).getJSONObject("response").getInt("status"));
		assertTrue(calls.getJSONObject(2).getJSONObject("response").getString("responseText").contains("noSuchMethod"));
		// taken out once
		flushed = (JSONArray) call(conn, "SessionLogService", "flushUserLogs");
		assertFalse(flushed.get(1).toString().contains("a client entry"));

		// the export: a zip written first, then downloaded in a second request of the session
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// withResponseData=true gives trace.log, which holds the responses, and no
		// trace_no_resp_data.log.
		assertTrue(conn.download("/vision/ExportLogServlet", "type=userlogs&withResponseData=true&filename=userlogs", out));
		Map<String, String> files = unzip(out.toByteArray());
		assertTrue(files.get("client.log").contains("a client entry"));
		assertTrue(files.get("server.log").contains("noSuchMethod"));
		assertTrue(files.get("trace.log").contains("addClientLog"));
		assertFalse(files.containsKey("trace_no_resp_data.log"));

		// Clearing, stopping and cleaning up leaves this session's monitor off for later tests.
		call(conn, "SessionLogService", "clearUserLogs", "client");
		call(conn, "SessionLogService", "stopUserMonitor");
		assertEquals(false, call(conn, "SessionLogService", "isUserMonitoring"));
		call(conn, "SessionLogService", "doCleanupUserLogs");
		conn.close();
	}

	@Test
	public void theServerMonitorFollowsTheLogsOfEverySessionAndTheCallsOfOne() throws Exception {
		ClientConnector monitor = login();
		ClientConnector user = login();
		String userSession = (String) call(user, "SessionService", "getCurrentSessionId");
		assertEquals(true, call(monitor, "ManagementService", "startSystemMonitor"));
		// From here on, only calls of the user's session are traced.
		call(monitor, "ManagementService", "setSystemMonitorRMISessionId", userSession);
		failingCall(user, "monitoredMethod");
		// A call from the monitor's own session after the failed one; it must not appear among the
		// traced calls, which number 1.
		call(monitor, "SessionService", "getCurrentSessionId");

		// This flush returns a JSON string, parsed here, whereas flushUserLogs returns an array.
		JSONArray flushed = JSONArray.fromString((String) call(monitor, "ManagementService", "flushSystemMonitorLogs"));
		assertEquals(true, flushed.get(0));
		JSONArray logs = flushed.getJSONArray(1);
		JSONObject entry = null;
		for (int i = 0; i < logs.length(); i++)
			if (logs.getJSONObject(i).getString("msg").contains("monitoredMethod"))
				entry = logs.getJSONObject(i);
		assertEquals(userSession, entry.getString("sessionId"));
		// Both sessions belong to admin, so only the session id tells the traced user apart.
		assertEquals("admin", entry.getString("userName"));
		// the traced session's calls only
		JSONArray calls = flushed.getJSONArray(2);
		assertEquals(1, calls.length());
		assertEquals("monitoredMethod", calls.getJSONObject(0).getJSONObject("request").getJSONObject("params").getString("methodName"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// type=network exports the traced calls; the loop below picks the file of the user's
		// session by its name.
		assertTrue(monitor.download("/vision/ExportLogServlet", "type=network", out));
		// a file a traced session: "user [login time] (session id).log"
		String trace = null;
		for (Map.Entry<String, String> file : unzip(out.toByteArray()).entrySet())
			if (file.getKey().startsWith("admin [") && file.getKey().endsWith("(" + userSession + ").log"))
				trace = file.getValue();
		assertTrue(trace.contains("monitoredMethod"));

		assertEquals(true, call(monitor, "ManagementService", "stopSystemMonitor"));
		call(monitor, "ManagementService", "doCleanupSystemMonitorLogs");
		monitor.close();
		user.close();
	}

	@Test
	public void anExportWithoutTheFunctionIsRefusedWithAPageThatCallsTheCallbackBack() throws Exception {
		ClientConnector admin = login();
		// Creates a user named clerk with password pw under DEPARTMENT; the test relies on this
		// user lacking the export function.
		String userId = (String) call(admin, "UserService", "createUser", "DEPARTMENT", "clerk", null, null, "pw", true);
		ClientConnector clerk = new ClientConnector(TestServer.url());
		assertTrue(clerk.open("clerk", "pw"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// download still returns true: the refusal arrives as an HTML page, checked below.
		assertTrue(clerk.download("/vision/ExportLogServlet", "type=threaddump&callback=top.done(1)%3C/script%3E", out));
		clerk.close();
		// The user is deleted before the checks, so it goes even when they fail.
		call(admin, "UserService", "deleteUser", userId);
		admin.close();
		String html = out.toString("UTF-8");
		// a user without the export function is refused; the callback keeps only a name
		assertTrue(html, html.contains("\"retCode\":1") && html.contains("No function permission: MANAGE_TOOLKIT_VIEWUSERLOG_EXPORTLOG"));
		// Once decoded, the callback is top.done(1)</script>; the page keeps top.done1ltscriptgt,
		// where the angle brackets survive only as the letters lt and gt and the parentheses and
		// slash are gone.
		assertTrue(html, html.contains("top.done1ltscriptgt(ret);"));
	}
}
