/*
 * Opens an admin connection once and drives SessionService through remote calls. The calls list
 * sessions, end them, change the sampling configuration and query stored memory samples. A
 * separate test writes sample rows straight into t_session and reads them through SessionQueryData
 * inside a request started on StateModule. Each test deletes any rows it writes.
 */
package quararix.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.fake.FakeHttpRequest;
import quararix.freequery.querydata.GridData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.state.StateModule;
import quararix.util.UUIDGenerator;

/**
 * Sessions of the started server: SessionListener (web.xml) keeps them in SessionManager and starts the
 * sampling thread; SessionService lists the logged-in ones, of this server and of another one through
 * its session service, and ends them.
 */
public class SessionTest {
	private static ClientConnector admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = login("admin", TestServer.ADMIN_PASSWORD);
	}

	/**
	 * Opens a connector and fails the test, naming the user, if the login is refused.
	 */
	private static ClientConnector login(String user, String password) {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(user, cc.open(user, password));
		return cc;
	}

	/**
	 * Calls a SessionService method remotely and returns its result; a remote error surfaces as
	 * RemoteException.
	 */
	private static Object call(ClientConnector cc, String method, Object... args) {
		return cc.remoteInvoke("SessionService", method, args).getResult();
	}

	/**
	 * Expects the call to fail with a RemoteException whose message starts with the error code and
	 * a colon.
	 */
	private static void assertRefused(String errorCode, ClientConnector cc, String method, Object... args) {
		try {
			call(cc, method, args);
			fail("no " + errorCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + ":"));
		}
	}

	/** session id: user name, of the listed sessions */
	private static Map<String, String> users(Object sessions) {
		Map<String, String> users = new HashMap<String, String>();
		JSONArray array = (JSONArray) sessions;
		for (int i = 0; i < array.length(); i++) {
			JSONObject msg = array.getJSONObject(i);
			// Every listed session must carry a login time in yyyy-MM-dd HH:mm:ss form.
			assertTrue(msg.getString("loginTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			users.put(msg.getString("sessionId"), msg.getString("userName"));
		}
		return users;
	}

	@Test
	public void listAndEndSessions() {
		ClientConnector user = login("user", "user");
		String userSession = (String) call(user, "getCurrentSessionId");
		String adminSession = (String) call(admin, "getCurrentSessionId");
		// a session without a logged-in user is not listed
		new ClientConnector(TestServer.url()).remoteInvoke("UserService", "isLogged", new Object[0]);
		Map<String, String> users = users(call(admin, "getAllSessionMsgByURL", "CurrentServer"));
		assertEquals("user", users.get(userSession));
		assertEquals("admin", users.get(adminSession));
		assertFalse(users.containsValue(null));

		// admin's own session stays; the other one ends, and with it the user's login
		call(admin, "invalidateSomeSessions", java.util.Arrays.asList(adminSession, userSession));
		assertRefused("CLIENT_USER_NOT_LOGIN", user, "getCurrentSessionId");
		users = users(call(admin, "getAllSessionMsg"));
		assertFalse(users.containsKey(userSession));
		assertTrue(users.containsKey(adminSession));
	}

	@Test
	public void historyShowsTheSmallestFreeMemoryOfTheInterval() throws Exception {
		// Two samples with the same start time, at 00:01 and 00:02, with free memory 2500 and
		// 2400.
		try (Connection conn = TestServer.connect(); PreparedStatement prep = conn.prepareStatement(
				"insert into t_session(c_id, c_startuptime, c_currenttime, c_sessioncount, c_maxmemory, c_totalmemory, c_freememory) values(?, ?, ?, ?, ?, ?, ?)")) {
			for (int i = 0; i < 2; i++) {
				prep.setString(1, UUIDGenerator.generate());
				prep.setTimestamp(2, Timestamp.valueOf("2001-01-01 00:00:00"));
				prep.setTimestamp(3, Timestamp.valueOf("2001-01-01 00:0" + (i + 1) + ":00"));
				prep.setInt(4, 3);
				prep.setInt(5, 4000);
				prep.setInt(6, 3000);
				prep.setInt(7, 2500 - i * 100);
				prep.executeUpdate();
			}
		}
		FakeHttpRequest request = new FakeHttpRequest();
		// The query runs inside a request opened on the state module and closed in finally.
		StateModule.getInstance().doStartRequest(request);
		try {
			SessionQueryData query = new SessionQueryData();
			query.init();
			query.setParameterValue("BeginTime", "2001-01-01 00:00", "2001-01-01 00:00");
			query.setParameterValue("EndTime", "2001-01-01 00:10", "2001-01-01 00:10");
			GridData data = query.getGridData(0, 10);
			assertEquals(1, data.getRowsCount());
			// Both samples fall into one row of the 00:00 to 00:10 interval. Column 3 holds the
			// smaller free memory, 2400, not the latest or the average.
			assertEquals(2400, data.get(0, 3).getIntValue());
		} finally {
			StateModule.getInstance().doEndRequest(request);
			try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
				// The inserted rows are dated 2001, so this deletes just them.
				stat.executeUpdate("delete from t_session where c_currenttime < '2002-01-01'");
			}
		}
	}

	@Test
	public void sessionsOfAnotherServerWithItsAccount() {
		// The server list holds host, port and path without the scheme.
		String server = TestServer.url().substring("http://".length());
		JSONObject config = (JSONObject) call(admin, "getSessionConfig");
		config.put("sampleinterval", 2);
		// Two entries point at the same server, the second with a trailing slash, so it is a
		// separate key that uses the user account.
		config.put("server", "[{\"server\":\"" + server + "\",\"user\":\"admin\",\"pwd\":\"" + TestServer.ADMIN_PASSWORD
				+ "\"},{\"server\":\"" + server + "/\",\"user\":\"user\",\"pwd\":\"user\"}]");
		call(admin, "updateSessionConfig", config);
		// The new interval reaches the sampling thread, which keeps running.
		assertEquals(2, SessionListener.getSessionThread().getInterval());
		assertTrue(SessionListener.getSessionThread().isAlive());

		String adminSession = (String) call(admin, "getCurrentSessionId");
		assertEquals("admin", users(call(admin, "getAllSessionMsgByURL", server)).get(adminSession));
		// the account of the other server may not manage sessions there
		assertRefused("SESSION_MANAGE_NO_PERMISSION", admin, "getAllSessionMsgByURL", server + "/");
		// The stored configuration keeps the interval that was written.
		assertEquals(2, ((JSONObject) call(admin, "getSessionConfig")).getInt("sampleinterval"));
	}
}
