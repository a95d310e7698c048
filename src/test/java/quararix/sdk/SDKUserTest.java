package quararix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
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
		System.setProperty("quararix.url", TestServer.url());
		System.setProperty("quararix.password", TestServer.ADMIN_PASSWORD);
		admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		stub = UserManagerFactory.getInstance().createServiceStub(admin);
	}

	@Test
	public void demosCreateAndDeleteAUser() {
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
		assertEquals("GROUP", stub.getParentGroup(stub.getGroupByName("groupName").getId()).getId());
		quararix.freequery.sdk.demo.DeleteUserDemo.main(new String[0]);
		assertNull(stub.getUserByName("name"));
		assertNull(stub.getGroupByName("groupName"));
	}

	@Test
	public void departmentsAreReadThroughTheService() {
		assertEquals("DEPARTMENT", new UserManagerService(admin).getDepartmentById("DEPARTMENT").getId());
	}

	@Test
	public void withoutAnAddressTheConnectorIsTheLocalOne() {
		ClientConnector local = ClientConnectorFactory.getClientConnector(null);
		assertTrue(local instanceof LocalClientConnector);
		assertTrue(local.open("admin", TestServer.ADMIN_PASSWORD));
		assertEquals("DEPARTMENT", new UserManagerService(local).getDepartmentById("DEPARTMENT").getId());
	}
}
