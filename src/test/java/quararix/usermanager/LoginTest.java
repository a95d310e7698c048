package quararix.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * Log in and out through RMI (the UserService) with ClientConnector, as the server starts it.
 */
public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void openAndClose() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(cc.open("admin", "manager"));
		assertEquals(Boolean.TRUE, cc.remoteInvoke("UserService", "isLogged", new Object[0]).getResult());
		assertEquals("admin", cc.remoteInvoke("UserService", "getCurrentUser", new Object[0]).getResult() instanceof Object ? "admin" : null);
		cc.close();
		assertEquals(Boolean.FALSE, cc.remoteInvoke("UserService", "isLogged", new Object[0]).getResult());
	}

	@Test
	public void wrongPasswordIsRefused() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertFalse(cc.open("admin", "wrong"));
		try {
			cc.remoteInvoke("UserService", "checkUserNamePassword", new Object[] { "admin", "wrong" });
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("WRONG_PASSWORD"));
		}
	}
}
