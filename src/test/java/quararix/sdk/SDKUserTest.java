/*
 * Logs in an admin connector once and builds a user-manager stub on it, both kept in static fields
 * for every test. The SDK and freequery demo programs run with no arguments, and the stub then
 * checks the users and groups they leave behind. Other tests drive freequery's UserService and
 * UserManagerService, and ask ClientConnectorFactory for a connector without an address. Each test
 * deletes what it creates, so the tests can run in any order.
 */
package quararix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.sdk.user.Role;
import quararix.freequery.sdk.user.UserService;
import quararix.sdk.demo.CreateUserDemo;
import quararix.sdk.demo.DeleteUserDemo;
import quararix.sdk.service.user.UserManagerService;
import quararix.sdk.user.UserManagerFactory;
import quararix.usermanager.IUserManagerModule;
import quararix.usermanager.local.LocalClientConnector;

/**
 * The user manager through the SDK's stub, and the user demos as programs, against the server.
 */
public class SDKUserTest {
	private static ClientConnector admin;
	private static IUserManagerModule stub;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Set before any demo runs, since the demos receive no arguments.
		System.setProperty("quararix.url", TestServer.url());
		System.setProperty("quararix.password", TestServer.ADMIN_PASSWORD);
		admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		// The stub calls the user manager over the admin connection; the tests use it to verify
		// what the demos and services did.
		stub = UserManagerFactory.getInstance().createServiceStub(admin);
	}

	@Test
	public void demosCreateAndDeleteAUser() {
		// The create demo makes user "name" with alias "alias" and group "groupName"; the delete
		// demo below removes both, so the lookups then give null.
		CreateUserDemo.main(new String[0]);
		assertEquals("alias", stub.getUserByName("name").getAlias());
		assertNotNull(stub.getGroupByName("groupName"));
		DeleteUserDemo.main(new String[0]);
		assertNull(stub.getUserByName("name"));
		assertNull(stub.getGroupByName("groupName"));
	}

	@Test
	public void freequeryDemosCreateAndDeleteAUser() {
		quararix.freequery.sdk.demo.CreateUserDemo.main(new String[0]);
		assertEquals("alias", stub.getUserByName("name").getAlias());
		// The freequery demo puts its group under the group whose id is GROUP.
		assertEquals("GROUP", stub.getParentGroup(stub.getGroupByName("groupName").getId()).getId());
		quararix.freequery.sdk.demo.DeleteUserDemo.main(new String[0]);
		assertNull(stub.getUserByName("name"));
		assertNull(stub.getGroupByName("groupName"));
	}

	@Test
	public void freequeryServiceGivesARoleToAUserAndAGroupAndUpdatesAUser() {
		UserService service = new UserService(admin);
		String groupId = service.createGroup("reviewers", "Reviewers", "", "GROUP");
		String userId = service.createUser("rita", "Rita", "", "pw", groupId);
		// Rob is created through the stub with the enabled flag false, unlike Rita, who is created
		// through the service.
		String disabledId = stub.createUser(groupId, "rob", "Rob", "", "pw", false);
		// Name "proofreaders", alias "Proofreaders", description "first"; updateRole below changes
		// only the alias and the description.
		String roleId = service.createRole("proofreaders", "Proofreaders", "first");
		service.updateRole(roleId, "Proof team", "second");
		Role role = service.getRoleById(roleId);
		assertEquals("proofreaders:Proof team:second", role.getName() + ":" + role.getAlias() + ":" + role.getDesc());
		service.addRolesToUser(userId, new String[] { roleId });
		assertEquals(roleId, stub.getAssignedRolesOfUser(userId).get(0).getId());
		// A group grant is a map with the role id and a descend flag.
		Map<String, Object> grant = new HashMap<String, Object>();
		grant.put("roleId", roleId);
		grant.put("descend", Boolean.TRUE);
		service.addRolesToGroup(groupId, Arrays.asList(grant));
		assertEquals(roleId, stub.getAssignedRolesOfGroup(groupId).get(0).getRoleId());
		// Passing null as the last argument changes the alias and leaves the enabled flag alone,
		// which gives "Rita B:true" and "Rob B:false".
		service.updateUser(userId, "Rita B", "desc", null);
		service.updateUser(disabledId, "Rob B", "desc", null);
		assertEquals("Rita B:true", stub.getUserById(userId).getAlias() + ":" + stub.getUserById(userId).isEnabled());
		assertEquals("Rob B:false", stub.getUserById(disabledId).getAlias() + ":" + stub.getUserById(disabledId).isEnabled());
		// Deletes in reverse order of creation: users, then the role, then their group.
		service.deleteUser(userId);
		service.deleteUser(disabledId);
		service.deleteRole(roleId);
		service.deleteGroup(groupId);
	}

	@Test
	public void departmentsAreReadThroughTheService() {
		assertEquals("DEPARTMENT", new UserManagerService(admin).getDepartmentById("DEPARTMENT").getId());
	}

	@Test
	public void withoutAnAddressTheConnectorIsTheLocalOne() {
		// A null address gives the local connector. It opens with the same admin credentials and
		// reaches the same department.
		ClientConnector local = ClientConnectorFactory.getClientConnector(null);
		assertTrue(local instanceof LocalClientConnector);
		assertTrue(local.open("admin", TestServer.ADMIN_PASSWORD));
		assertEquals("DEPARTMENT", new UserManagerService(local).getDepartmentById("DEPARTMENT").getId());
	}
}
