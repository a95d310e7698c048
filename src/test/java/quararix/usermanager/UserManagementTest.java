package quararix.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.sdk.user.UserManagerFactory;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * Users, groups, roles and functions managed through the user service (RMI) by the logged-in admin.
 */
public class UserManagementTest {
	private static ClientConnector admin;
	private static IUserManagerModule um;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", "manager"));
		um = UserManagerFactory.getInstance().createServiceStub(admin);
	}

	@AfterClass
	public static void stop() {
		admin.close();
	}

	private static void assertRefused(String errorCode, Runnable call) {
		try {
			call.run();
			fail("no " + errorCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + ":"));
		}
	}

	@Test
	public void userWithRoleAndFunction() {
		String userId = um.createUser("DEPARTMENT", "alice", "Alice", "first", "secret", true);
		String roleId = um.createRole("reporters", "Reporters", "", "DEPARTMENT", null);
		assertTrue(um.createFunction("F_REPORT", null, "report", "Report", ""));
		assertTrue(um.setFunctionsOfRole(roleId, Arrays.asList("F_REPORT")));
		assertTrue(um.assignRolesToUser(userId, Arrays.asList(roleId)));
		List<String> roles = new ArrayList<String>();
		for (IRole role : um.getAllRolesOfUser(userId))
			roles.add(role.getName());
		assertTrue(roles.toString(), roles.contains("reporters"));

		ClientConnector alice = new ClientConnector(TestServer.url());
		assertTrue(alice.open("alice", "secret"));
		IUserManagerModule aliceUm = UserManagerFactory.getInstance().createServiceStub(alice);
		assertTrue(aliceUm.isCurUserFuncTypeAccessible("F_REPORT"));
		assertFalse(aliceUm.isCurUserFuncTypeAccessible("F_OTHER"));
		assertRefused("USER_IS_NOT_ADMIN", () -> aliceUm.createFunction("F_X", null, "x", "X", ""));
		alice.close();

		assertTrue(um.updateUser(userId, "Alice B", "second", null, true));
		assertEquals("Alice B", um.getUserById(userId).getAlias());
		assertTrue(um.deleteUser(userId));
		assertNull(um.getUserByName("alice"));
	}
}
