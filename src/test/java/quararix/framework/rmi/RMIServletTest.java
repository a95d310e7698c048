package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.state.StateModule;
import quararix.util.CommonErrorCode;

/**
 * Remote calls through ClientConnector to RMIServlet of the server started from its configuration.
 */
public class RMIServletTest {

	/**
	 * A service that keeps a value in the caller's session.
	 */
	public static class SessionValueService {
		public void put(String value) {
			// StateModule keeps the value in the HTTP session of the current remote call.
			StateModule.getInstance().setSessionAttribute("value", value);
		}

		public Object get() {
			return StateModule.getInstance().getSessionAttribute("value");
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// Registered by name after the server starts; calls to "SessionValueService" then reach
		// this instance.
		RMIModule.getInstance().registerService("SessionValueService", new SessionValueService());
	}

	/**
	 * The operation log module as the service the configuration names: a call that writes is
	 * committed, and the next call reads it back as JSON.
	 */
	/** A connector of admin: the server answers the calls of a logged-in user only (CheckIsLoggedFilter). */
	private static ClientConnector admin(String url) {
		ClientConnector connector = new ClientConnector(url);
		assertTrue(connector.open("admin", TestServer.ADMIN_PASSWORD));
		return connector;
	}

	@Test
	public void remoteCallReachesAModuleService() {
		ClientConnector connector = admin(TestServer.url());
		// A non-ASCII alias checks that the text survives the remote round trip unchanged.
		connector.remoteInvoke("OperationLogService", "addOperationLog", new Object[] { "admin", "管理员", "RMI_TEST", "detail", "s1" });
		JSONArray logs = (JSONArray) connector.remoteInvoke("OperationLogService", "getAllLogByType", new Object[] { "RMI_TEST" }).getResult();
		assertEquals(1, logs.length());
		assertEquals("管理员", logs.getJSONObject(0).getString("userAlias"));
	}

	@Test
	public void sessionIsKeptBetweenCalls() {
		ClientConnector first = admin(TestServer.url());
		first.remoteInvoke("SessionValueService", "put", new Object[] { "v1" });
		assertEquals("v1", first.remoteInvoke("SessionValueService", "get", new Object[0]).getResult());
		// another connector has another session
		ClientConnector second = admin(TestServer.url() + "/vision/index.jsp");
		assertNull(second.remoteInvoke("SessionValueService", "get", new Object[0]).getResult());
	}

	@Test
	public void errorComesBackWithItsCode() throws Exception {
		ClientConnector connector = admin(TestServer.url());
		try {
			// The text "no date" given where a date is expected makes the call fail; the message
			// starts with the code UNKOWN_ERROR.
			connector.remoteInvoke("OperationLogService", "addOperationLogWithDate",
					new Object[] { "admin", "Admin", "RMI_TEST_FAIL", "detail", "s1", "no date", new Object[0] });
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("UNKOWN_ERROR: "));
		}
		try {
			connector.remoteInvoke("NoSuchService", "get", new Object[0]);
			fail();
		} catch (RemoteException e) {
			// An unknown service fails with "SERVICE_ERROR: " followed by its name.
			assertEquals("SERVICE_ERROR: NoSuchService", e.getMessage());
		}

		// the encoded form: request and answer in RMICoder's encoding
		String request = Base64.getEncoder().encodeToString("OperationLogService\ngetAllLogByType\n[[1]]".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		// URL-encoded because Base64 text may hold '+', '/' and '='.
		assertTrue(connector.download("/vision/RMIServlet", "encode=" + URLEncoder.encode(request, "UTF-8"), encoded));
		JSONObject answer = JSONObject.fromString(
				new String(Base64.getDecoder().decode(encoded.toString("UTF-8")), StandardCharsets.UTF_8));
		assertEquals(CommonErrorCode.PARAM_TYPE_ERROR.name(), answer.get("retCode"));
		assertTrue(answer.getString("stackTrace").contains("QuararixException"));
	}
}
