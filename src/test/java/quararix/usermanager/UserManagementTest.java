/*
 * Tests of the user service run as admin through one connector, opened before all tests and closed
 * after them. The um stub sends every interface call over that connector, and the tests check
 * results through lists, logins by other connectors, and direct SQL on t_user, t_role and
 * t_user_role. Server refusals arrive as RemoteException messages starting with the error code and
 * a colon, which assertRefused matches. Most tests delete what they create, often in finally
 * blocks, because the count of accounts in t_user decides whether the limit tests create or refuse
 * users.
 */
package quararix.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.sdk.user.UserManagerFactory;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * Users, departments, roles and functions managed through the user service (RMI) by the logged-in admin,
 * with the account limit of a server without a licence.
 */
public class UserManagementTest {
	/**
	 * Opened once in start and shared by every test, so each um call runs as admin.
	 */
	private static ClientConnector admin;
	private static IUserManagerModule um;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		// Every method called on this stub is forwarded to the user service over the admin
		// session.
		um = UserManagerFactory.getInstance().createServiceStub(admin);
	}

	@AfterClass
	public static void stop() {
		admin.close();
	}

	/**
	 * Takes a Runnable so a stub call can be wrapped in a lambda; passes only when it throws a
	 * RemoteException with this code.
	 */
	static void assertRefused(String errorCode, Runnable call) {
		try {
			call.run();
			fail("no " + errorCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + ":"));
		}
	}

	/**
	 * Fails the test, naming the user, when the open answers false.
	 */
	private static ClientConnector login(String user, String password) {
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(user, cc.open(user, password));
		return cc;
	}

	@Test
	public void userWithDepartmentRoleAndFunction() {
		String depId = um.createDepartment("DEPARTMENT", "sales", "Sales", "", "S01");
		String userId = um.createUser(depId, "alice", "Alice", "first", "secret", true);
		String roleId = um.createRole("auditors", "Auditors", "", "DEPARTMENT", null);
		assertTrue(um.setFunctionsOfRole(roleId, Arrays.asList("DATA_AUDIT")));
		assertTrue(um.assignRolesToUser(userId, Arrays.asList(roleId)));
		List<String> roles = new ArrayList<String>();
		for (IRole role : um.getAllRolesOfUser(userId))
			roles.add(role.getName());
		assertTrue(roles.toString(), roles.contains("auditors"));
		List<String> users = new ArrayList<String>();
		for (IUser user : um.getUsersOfDepartment(depId))
			users.add(user.getName());
		// The department is new, so alice is its only user.
		assertEquals(Arrays.asList("alice"), users);

		ClientConnector alice = login("alice", "secret");
		IUserManagerModule aliceUm = UserManagerFactory.getInstance().createServiceStub(alice);
		// DATA_AUDIT reaches alice only through the role; DATA_SAVE was never granted.
		assertTrue(aliceUm.isCurUserFuncTypeAccessible("DATA_AUDIT"));
		assertFalse(aliceUm.isCurUserFuncTypeAccessible("DATA_SAVE"));
		// createFunction is refused for a user who is not admin.
		assertRefused("USER_IS_NOT_ADMIN", () -> aliceUm.createFunction("F_X", null, "x", "X", ""));
		alice.close();

		assertTrue(um.updateUser(userId, "Alice B", "second", null, true));
		assertEquals("Alice B", um.getUserById(userId).getAlias());
		assertTrue(um.deleteUser(userId));
		assertNull(um.getUserByName("alice"));
		assertTrue(um.deleteRole(roleId));
		// The user goes first, then the role and the department she was linked to.
		assertTrue(um.deleteDepartment(depId));
	}

	@Test
	public void accountLimitWithoutLicence() throws Exception {
		// Counts the accounts the limit applies to; the three built-in ids are excluded, as the
		// limit leaves them out.
		int accounts;
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement();
				java.sql.ResultSet rs = stat.executeQuery("select count(*) from t_user where c_userid not in ('ADMIN', 'SCHEDULEADMIN', 'SERVICE')")) {
			rs.next();
			accounts = rs.getInt(1);
		}
		List<String> created = new ArrayList<String>();
		try {
			// 20 accounts without a licence; the built-in ADMIN, SCHEDULEADMIN and SERVICE are not counted
			for (int i = accounts; i < 20; i++)
				created.add(um.createUser("DEPARTMENT", "limit" + i, null, null, "pw", true));
			assertRefused("USER_ACCOUNTS_EXCEED", () -> um.createUser("DEPARTMENT", "limit20", null, null, "pw", true));
			// limit19, created last, can still log in when the count is exactly at the limit.
			login("limit19", "pw").close();
		} finally {
			// Deleting the created users restores the count for the other tests.
			for (String id : created)
				um.deleteUser(id);
		}
	}

	@Test
	public void loginRefusedOverTheAccountLimit() throws Exception {
		// Inserts rows straight into the table, passing by createUser's limit check. The built-in
		// USER is counted too, so this pushes the count to at least 21.
		try (Connection conn = TestServer.connect(); PreparedStatement prep = conn.prepareStatement(
				"insert into t_user(c_userid, c_username, c_userpwd, c_isenabled) values(?, ?, '0', '1')")) {
			for (int i = 0; i < 20; i++) {
				prep.setString(1, "EXTRA" + i);
				prep.setString(2, "extra" + i);
				prep.executeUpdate();
			}
		}
		try {
			ClientConnector cc = new ClientConnector(TestServer.url());
			try {
				// At this count even admin is refused at login; the finally block removes the rows
				// so later logins work.
				cc.remoteInvoke("UserService", "login", new Object[] { "admin", TestServer.ADMIN_PASSWORD });
				fail();
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("USER_ACCOUNTS_EXCEED_LOGIN:"));
			}
		} finally {
			try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
				stat.executeUpdate("delete from t_user where c_userid like 'EXTRA%'");
			}
		}
	}

	@Test
	public void adminCreatesFunctionUnderAParent() {
		// The arguments are id, parent id, name, alias and description; admin reaches the new
		// function at once.
		assertTrue(um.createFunction("MANAGE_TEST_REPORTS", "MANAGE", "TestReports", "Test reports", ""));
		List<String> subs = new ArrayList<String>();
		for (quararix.user.IFunction f : um.getSubFunctions("MANAGE"))
			subs.add(f.getId());
		assertTrue(subs.toString(), subs.contains("MANAGE_TEST_REPORTS"));
		assertTrue(um.isCurUserFuncTypeAccessible("MANAGE_TEST_REPORTS"));
		// The duplicate id, the duplicate name and an id containing a space are each refused with
		// their own code.
		assertRefused("FUNCTION_ID_EXISTS", () -> um.createFunction("MANAGE_TEST_REPORTS", "MANAGE", "Other", "Other", ""));
		assertRefused("FUNCTION_NAME_EXISTS", () -> um.createFunction("MANAGE_TEST_2", "MANAGE", "TestReports", "Other", ""));
		assertRefused("FUNCID_IS_NOT_CODE", () -> um.createFunction("MANAGE TEST", "MANAGE", "Spaced", "Spaced", ""));
		assertTrue(um.deleteFunction("MANAGE_TEST_REPORTS"));
	}

	@Test
	public void refusedChanges() {
		// Each line hits one rule: an existing name, a built-in user, oneself, and a department id
		// that does not exist.
		assertRefused("USER_NAME_EXIST", () -> um.createUser("DEPARTMENT", "user", null, null, "pw", true));
		assertRefused("CANNOT_DELETE_BUILTIN_USER", () -> um.deleteUser("USER"));
		assertRefused("CANNOT_DELETE_SELF", () -> um.deleteUser("ADMIN"));
		assertRefused("NOT_EXIST_GROUP", () -> um.createUser("NO_SUCH_GROUP", "bob", null, null, "pw", true));
	}

	@Test
	public void disabledUserAndPasswordChange() {
		// The last argument false creates carol disabled, so her first login is refused.
		String userId = um.createUser("DEPARTMENT", "carol", null, null, "old", false);
		try {
			ClientConnector cc = new ClientConnector(TestServer.url());
			try {
				cc.remoteInvoke("UserService", "login", new Object[] { "carol", "old" });
				fail();
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("USER_IS_NOT_ENABLED:"));
			}
			// The nulls leave the password as "old", which the login below still uses.
			assertTrue(um.updateUser(userId, null, null, null, true));
			ClientConnector carol = login("carol", "old");
			IUserManagerModule carolUm = UserManagerFactory.getInstance().createServiceStub(carol);
			assertRefused("OLD_WRONG_PASSWORD", () -> carolUm.changePassword("wrong", "new"));
			carolUm.changePassword("old", "new");
			carol.close();
			// A wrong password makes open answer false rather than throw.
			assertFalse(new ClientConnector(TestServer.url()).open("carol", "old"));
			login("carol", "new").close();
		} finally {
			um.deleteUser(userId);
		}
	}

	@Test
	public void attributesAndDataLimits() {
		String depId = um.createDepartment("DEPARTMENT", "lab", "Lab", "", "L01");
		String userId = um.createUser(depId, "frank", null, null, "pw", true);
		assertTrue(um.addUserAttribute(userId, "mail", "frank@localhost", null));
		// Adding a name the user already has replaces the value and sets the long value, so one
		// attribute remains.
		assertTrue(um.addUserAttribute(userId, "mail", "f@localhost", "long text"));
		assertEquals("f@localhost", um.getUserAttribute(userId, "mail").getValue());
		assertEquals("long text", um.getUserAttribute(userId, "mail").getLongValue());
		assertEquals(1, um.getAllUserAttributes(userId).size());
		assertTrue(um.removeUserAttribute(userId, "mail"));
		assertNull(um.getUserAttribute(userId, "mail"));
		assertTrue(um.addDepartmentAttribute(depId, "city", "Rome", null));
		assertEquals("Rome", um.getDepartmentAttribute(depId, "city").getValue());

		// Each inner list starts with a group id and may add an operation. Here depId gets
		// DESCEND, while the one-element "GROUP" entry leaves no expression readable for that id.
		assertTrue(um.addGroupExpByList(userId, Arrays.asList(Arrays.asList(depId, "DESCEND"), Arrays.asList("GROUP"))));
		assertEquals("DESCEND", um.getDataLimitGroupExp(userId, depId).getOperate());
		assertNull(um.getDataLimitGroupExp(userId, "GROUP"));
	}

	@Test
	public void usersSharingAnAttributeValue() {
		String ivan = um.createUser("DEPARTMENT", "ivan", null, null, "pw", true);
		String iris = um.createUser("DEPARTMENT", "iris", null, null, "pw", true);
		try {
			assertTrue(um.addUserAttribute(ivan, "team", "blue", null));
			assertTrue(um.addUserAttribute(iris, "team", "blue", null));
			// Both users carrying team=blue are returned.
			assertEquals(2, um.getUserByAttribute("team", "blue").size());
		} finally {
			um.deleteUser(ivan);
			um.deleteUser(iris);
		}
	}

	/**
	 * Collects the names of every role the user has, counting the roles reached through
	 * departments, as the next test shows.
	 */
	private static List<String> roleNames(String userId) {
		List<String> roles = new ArrayList<String>();
		for (IRole role : um.getAllRolesOfUser(userId))
			roles.add(role.getName());
		return roles;
	}

	@Test
	public void rolesOfDepartmentsDescendWhenAssignedSo() {
		String north = um.createDepartment("DEPARTMENT", "north", "North", "", "N01");
		String east = um.createDepartment(north, "north-east", "North-east", "", "N02");
		String userId = um.createUser(east, "gina", null, null, "pw", true);
		String roleId = um.createRole("northern", "Northern", "", "DEPARTMENT", null);
		// The grant map carries the role id and whether the role descends to child departments;
		// the same map is changed and sent again.
		java.util.Map<String, Object> grant = new java.util.HashMap<String, Object>();
		grant.put("roleId", roleId);
		grant.put("descend", Boolean.FALSE);
		admin.remoteInvoke("UserService", "assignRolesToDepartment", new Object[] { north, Arrays.asList(grant) });
		// east is a child of north, so a non-descending grant to north does not reach gina.
		assertFalse(roleNames(userId).contains("northern"));
		grant.put("descend", Boolean.TRUE);
		admin.remoteInvoke("UserService", "assignRolesToDepartment", new Object[] { north, Arrays.asList(grant) });
		assertTrue(roleNames(userId).contains("northern"));
		grant.put("descend", Boolean.FALSE);
		admin.remoteInvoke("UserService", "assignRolesToDepartment", new Object[] { east, Arrays.asList(grant) });
		// She keeps the role whether it comes from north's descending grant or from east's own
		// grant.
		assertTrue(roleNames(userId).contains("northern"));
		assertTrue(um.deleteUser(userId));
	}

	/** Roles set as those a department created take that department as their creator, in the repository. */
	@Test
	public void createdRolesOfADepartmentAreSaved() throws Exception {
		String depId = um.createDepartment("DEPARTMENT", "west", "West", "", "W01");
		String roleId = um.createRole("western", "Western", "", "DEPARTMENT", null);
		try {
			// Loads the department and the role, sets the role among the department's created
			// roles, and commits so that the query below sees the row.
			new GroupBO(GroupDAO.getInstance().load(depId)).setCreatedRoles(new ArrayList<Role>(Arrays.asList(RoleDAO.getInstance().load(roleId))));
			DAOModule.getInstance().doCommit();
			try (Connection conn = TestServer.connect();
					PreparedStatement prep = conn.prepareStatement("select c_groupid from t_role where c_roleid = ?")) {
				prep.setString(1, roleId);
				try (java.sql.ResultSet rs = prep.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(depId, rs.getString(1));
				}
			}
		} finally {
			um.deleteRole(roleId);
			um.deleteDepartment(depId);
		}
	}

	@Test
	public void deletingARoleKeepsTheUsersRolesOfOtherSystems() throws Exception {
		ClientConnector other = new ClientConnector(TestServer.url());
		// loginFor opens admin for the system "OTHER_SYS"; roles created through this session
		// belong to that system.
		assertEquals(Boolean.TRUE, other.remoteInvoke("UserService", "loginFor", new Object[] { "admin", TestServer.ADMIN_PASSWORD, "OTHER_SYS" }).getResult());
		IUserManagerModule otherUm = UserManagerFactory.getInstance().createServiceStub(other);
		String otherRole = otherUm.createRole("otherSys", "Other system", "", "DEPARTMENT", null);
		String role = um.createRole("thisSys", "This system", "", "DEPARTMENT", null);
		String userId = um.createUser("DEPARTMENT", "hilda", null, null, "pw", true);
		try {
			// hilda gets one role from each system; deleting this system's role must leave exactly
			// the other row in t_user_role.
			assertTrue(um.assignRolesToUser(userId, Arrays.asList(role, otherRole)));
			assertTrue(um.deleteRole(role));
			try (Connection conn = TestServer.connect();
					PreparedStatement prep = conn.prepareStatement("select c_roleid from t_user_role where c_userid = ?")) {
				prep.setString(1, userId);
				try (java.sql.ResultSet rs = prep.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(otherRole, rs.getString(1));
					assertFalse(rs.next());
				}
			}
		} finally {
			um.deleteUser(userId);
			// The other system's role is deleted through its own session.
			otherUm.deleteRole(otherRole);
			other.close();
		}
	}
}
