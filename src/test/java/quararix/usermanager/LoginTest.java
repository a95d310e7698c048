package quararix.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.usermanager.local.LocalClientConnector;
import quararix.usermanager.local.LocalException;

/**
 * Log in and out through RMI (the user service) with ClientConnector, and in-process with
 * LocalClientConnector, on the server as it starts.
 */
public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	private static Object call(ClientConnector cc, String method, Object... args) {
		return cc.remoteInvoke("UserService", method, args).getResult();
	}

	@Test
	public void openAndClose() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(cc.open("admin", "manager"));
		assertEquals(Boolean.TRUE, call(cc, "isLogged"));
		assertEquals("admin", ((JSONObject) call(cc, "getCurrentUser")).getString("name"));
		cc.close();
		assertEquals(Boolean.FALSE, call(cc, "isLogged"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertFalse(cc.open("admin", "wrong"));
		assertFalse(cc.open("nobody", "manager"));
		assertEquals(Boolean.FALSE, call(cc, "isLogged"));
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
		LocalClientConnector lc = new LocalClientConnector();
		assertFalse(lc.open("admin", "wrong"));
		assertTrue(lc.open("admin", "manager"));
		assertEquals(Boolean.TRUE, call(lc, "isLogged"));
		assertEquals("admin", ((JSONObject) call(lc, "getCurrentUser")).getString("name"));
		try {
			call(lc, "deleteUser", "ADMIN");
			fail();
		} catch (LocalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(UserManagerErrorCode.CANNOT_DELETE_SELF.toString()));
		}
		lc.close();
		assertEquals(null, lc.getSession());
	}
}
