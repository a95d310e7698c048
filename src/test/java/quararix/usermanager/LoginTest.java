/*
 * Tests of logging in and out, each run against the one test server started before them. Sessions
 * are driven four ways: remote connectors over HTTP, the in-process LocalClientConnector, a raw
 * HTTP form post, and WebServiceHandler fed a hand-built Axis2 message context. The call helper
 * sends a UserService method and unwraps its result, so a refusal reaches the test as a thrown
 * exception whose message starts with the error code and a colon. State is shared across tests.
 * newPasswordEnforced changes the admin password and puts it back in a finally block, so that
 * later opens with ADMIN_PASSWORD still succeed.
 */
package quararix.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.Handler.InvocationResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.usermanager.local.LocalClientConnector;
import quararix.usermanager.local.LocalException;

/**
 * Log in and out through RMI (the user service) with ClientConnector, and in-process with
 * LocalClientConnector, on the server as it starts; the web-service face of the user manager
 * (WebServiceHandler) lets only logged-in users with the function its properties name call.
 */
public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before any test; every test then reaches the same server and database.
		TestServer.start();
	}

	/**
	 * LocalClientConnector is passed here too, so the helper serves both connector kinds; the
	 * exception thrown on a refusal depends on the connector.
	 */
	private static Object call(ClientConnector cc, String method, Object... args) {
		return cc.remoteInvoke("UserService", method, args).getResult();
	}

	@Test
	public void openAndClose() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(cc.open("admin", TestServer.ADMIN_PASSWORD));
		assertEquals(Boolean.TRUE, call(cc, "isLogged"));
		assertEquals("admin", ((JSONObject) call(cc, "getCurrentUser")).getString("name"));
		cc.close();
		// The closed connector can still ask isLogged and gets FALSE, which makes isLogged the
		// probe for the session state.
		assertEquals(Boolean.FALSE, call(cc, "isLogged"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertFalse(cc.open("admin", "wrong"));
		assertFalse(cc.open("nobody", "manager"));
		// Neither failed open leaves cc logged in.
		assertEquals(Boolean.FALSE, call(cc, "isLogged"));
		// a logged-in session does not take the password of another session's login as its own
		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		ClientConnector other = new ClientConnector(TestServer.url());
		assertTrue(other.open("user", "user"));
		// Inside the admin session, a login with admin's name and the other user's password
		// answers FALSE.
		assertEquals(Boolean.FALSE, call(admin, "login", "admin", "user"));
		other.close();
		// the check of a logged-in user
		assertTrue(cc.open("user", "user"));
		try {
			call(cc, "checkUserNamePassword", "admin", "wrong");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("WRONG_PASSWORD:"));
		}
		try {
			call(cc, "checkUserNamePassword", "nobody", "wrong");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("NOT_EXIST_USER:"));
		}
	}

	@Test
	public void localConnector() {
		// Runs the same calls in-process; refusals come back as LocalException, not
		// RemoteException.
		LocalClientConnector lc = new LocalClientConnector();
		assertFalse(lc.open("admin", "wrong"));
		assertTrue(lc.open("admin", TestServer.ADMIN_PASSWORD));
		assertEquals(Boolean.TRUE, call(lc, "isLogged"));
		assertEquals("admin", ((JSONObject) call(lc, "getCurrentUser")).getString("name"));
		try {
			// "ADMIN" is the id of the logged-in admin, so the delete is refused as deleting
			// oneself.
			call(lc, "deleteUser", "ADMIN");
			fail();
		} catch (LocalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(UserManagerErrorCode.CANNOT_DELETE_SELF.toString()));
		}
		lc.close();
		// Closing clears the connector's session to null.
		assertEquals(null, lc.getSession());
	}

	/**
	 * SessionService.getCurrentSessionId is not a login call, so it is refused whenever the
	 * session lacks a logged-in user or must change its password.
	 */
	private static void assertRefused(String errorCode, ClientConnector cc) {
		try {
			cc.remoteInvoke("SessionService", "getCurrentSessionId", new Object[0]);
			fail("no " + errorCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + ":"));
		}
	}

	/** CheckIsLoggedFilter: a call of a session without a logged-in user is refused but the login calls. */
	@Test
	public void callsWithoutLoginAreRefused() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertRefused("CLIENT_USER_NOT_LOGIN", cc);
		assertTrue(cc.open("user", "user"));
		assertNotNull(cc.remoteInvoke("SessionService", "getCurrentSessionId", new Object[0]).getResult());
		cc.close();
		assertRefused("CLIENT_USER_NOT_LOGIN", cc);
	}

	/**
	 * ChangePasswordFilter: admin with the initial password, and a user whose attribute asks for a new
	 * password, may call the user service only.
	 */
	@Test
	public void newPasswordEnforced() {
		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		// After this change admin is refused with USER_ENFORCE_CHANGEPASSWORD, the state the
		// method comment gives for the initial password.
		call(admin, "changePassword", TestServer.ADMIN_PASSWORD, "manager");
		try {
			assertRefused("USER_ENFORCE_CHANGEPASSWORD", admin);
			// User-service calls still go through while other services are refused.
			assertEquals(Boolean.TRUE, call(admin, "isLogged"));
		} finally {
			// Restored in finally so later tests can still open admin with ADMIN_PASSWORD even
			// when an assertion above fails.
			call(admin, "changePassword", "manager", TestServer.ADMIN_PASSWORD);
		}
		String userId = (String) call(admin, "createUser", "DEPARTMENT", "erin", null, null, "pw", true);
		call(admin, "addUserAttribute", userId, "SYSTEM_user_isEdit", "1", null);
		ClientConnector erin = new ClientConnector(TestServer.url());
		assertTrue(erin.open("erin", "pw"));
		assertRefused("USER_ENFORCE_CHANGEPASSWORD", erin);
		call(admin, "addUserAttribute", userId, "SYSTEM_user_isEdit", "0", null);
		// Not asserted: if the call were still refused, the thrown exception would fail the test.
		erin.remoteInvoke("SessionService", "getCurrentSessionId", new Object[0]);
		erin.close();
		call(admin, "deleteUser", userId);
		admin.close();
	}

	/** GZIPFilter: the answer to a client that accepts gzip comes compressed. */
	@Test
	public void answerCompressedForGzipClients() throws Exception {
		// Posts the RMI form directly: class, method and an empty URL-encoded JSON array of
		// parameters, with no session cookie.
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + "/vision/RMIServlet").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write("className=UserService&methodName=isLogged&params=%5B%5D".getBytes("UTF-8"));
		}
		// The body is compressed only because the request sent Accept-Encoding gzip.
		assertEquals("gzip", conn.getContentEncoding());
		try (InputStream in = new GZIPInputStream(conn.getInputStream())) {
			// The post carries no session, so isLogged answers FALSE.
			assertEquals(Boolean.FALSE, JSONObject.fromString(new String(in.readAllBytes(), "UTF-8")).get("result"));
		}
	}

	/**
	 * Builds the smallest context the handler needs: a service, an operation named after the
	 * method, and each public UserManagerModule method of that name under "myMethod". Returns
	 * CONTINUE when the call is allowed; a refusal throws QuararixException.
	 */
	private static InvocationResponse callWebService(String method) throws Exception {
		AxisService service = new AxisService("UserManagerService");
		AxisOperation op = new InOutAxisOperation(new QName(method));
		for (java.lang.reflect.Method m : UserManagerModule.class.getMethods())
			if (m.getName().equals(method))
				op.addParameter("myMethod", m);
		service.addOperation(op);
		MessageContext context = new MessageContext();
		context.setAxisService(service);
		context.setAxisOperation(op);
		return new WebServiceHandler().invoke(context);
	}

	@Test
	public void webServiceCallsNeedLoginAndFunction() throws Exception {
		UserManagerModule um = UserManagerModule.getInstance();
		FakeHttpRequest request = new FakeHttpRequest(new FakeHttpSession());
		// Binds a fake request and session to the state module, so that loginFromDB and the
		// handler see one session; doEndRequest in finally releases it.
		um.getStateModule().doStartRequest(request);
		try {
			// login passes without a logged-in user; getAllUsers right after is refused.
			assertEquals(InvocationResponse.CONTINUE, callWebService("login"));
			try {
				callWebService("getAllUsers");
				fail();
			} catch (QuararixException e) {
				assertEquals(UserManagerErrorCode.USER_NOT_LOGIN, e.getErrorCode());
			}
			assertTrue(um.loginFromDB("user", "0ee11cbb19052e40b07aac0ca060c23ee"));
			// The logged-in "user" may read users but lacks the function deleteUser needs.
			assertEquals(InvocationResponse.CONTINUE, callWebService("getAllUsers"));
			try {
				callWebService("deleteUser");
				fail();
			} catch (QuararixException e) {
				assertEquals(UserManagerErrorCode.NO_PERMISSION, e.getErrorCode());
			}
			// Passes the password value the repository holds for admin, so loginFromDB takes the
			// stored form rather than the typed one.
			assertTrue(um.loginFromDB("admin", um.getUserByName("admin").getPassword()));
			assertEquals(InvocationResponse.CONTINUE, callWebService("deleteUser"));
		} finally {
			um.getStateModule().doEndRequest(request);
		}
	}
}
