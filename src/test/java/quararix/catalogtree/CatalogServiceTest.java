package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.sdk.service.catalog.CatalogService;
import quararix.usermanager.IUserManagerModule;
import quararix.sdk.user.UserManagerFactory;

/**
 * The catalog tree as the SDK's CatalogService reaches it: remote calls to the service "CatalogService"
 * of the started server.
 */
public class CatalogServiceTest {
	private static ClientConnector connector;
	private static CatalogService service;
	/**
	 * Shared by all tests of this class. The assertions use containsAll and indexOf, so events
	 * from the other tests don't disturb them.
	 */
	private static final List<String> events = new ArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		// DEFAULT_TREENODE nodes are registered as folders.
		CatalogTreeModule.getInstance().registerFolderType("DEFAULT_TREENODE");
		// The listener is added in this JVM, yet it still hears the changes made through remote
		// calls, because the server runs in the same JVM.
		CatalogTreeModule.getInstance().addCatalogTreeListener(new ICatalogTreeListener() {
			public void onCatalogElementCreated(ICatalogElement element) {
				events.add("created " + element.getName());
			}

			public void onCatalogElementDeleting(ICatalogElement element) {
				events.add("deleting " + element.getName());
			}

			public void onCatalogElementDeleted(ICatalogElement element) {
				events.add("deleted " + element.getName());
			}

			public void onCatalogElementMoved(String elementId, String oldParentId, String newParentId) {
				events.add("moved");
			}

			public void onCatalogElementUpdated(ICatalogElement element) {
				events.add("updated " + element.getAlias());
			}

			public void onCatalogElementDeleteWithTable(ICatalogElement parent, boolean isPathQuery) {
			}
		});
		connector = new ClientConnector(TestServer.url());
		assertTrue(connector.open("admin", TestServer.ADMIN_PASSWORD));
		service = new CatalogService(connector);
	}

	private static List<String> names(List<? extends ICatalogElement> elements) {
		List<String> names = new ArrayList<String>();
		for (ICatalogElement element : elements)
			names.add(element.getName());
		return names;
	}

	/**
	 * A remote call by method name. The result is what the server returned; for example,
	 * copyAndPaste returns the copy's id as a String.
	 */
	private static Object call(String method, Object... args) {
		return connector.remoteInvoke("CatalogService", method, args).getResult();
	}

	/**
	 * Create, rename, move, copy, search and delete, each a remote call; the listeners hear of each
	 * change.
	 */
	@Test
	public void treeThroughRemoteCalls() {
		// A null parent makes a root folder.
		ICatalogElement a = service.createFolder(null, "RA", "RA", "", "DEFAULT_TREENODE", false);
		ICatalogElement b = service.createFolder(a.getId(), "RB", "RB", "", "DEFAULT_TREENODE", false);
		ICatalogElement c = service.createFolder(null, "RC", "RC", "", "DEFAULT_TREENODE", false);
		assertEquals(Arrays.asList("RB"), names(service.getChildElements(a.getId())));

		// The arguments are id, alias and description.
		call("updateCatalogElement", b.getId(), "Remote B", "the b");
		assertEquals("Remote B", service.getCatalogElementById(b.getId()).getAlias());
		call("moveCatalogElement", b.getId(), c.getId());
		assertEquals(Arrays.asList("RB"), names(service.getChildElements(c.getId())));
		assertTrue(service.getChildElements(a.getId()).isEmpty());

		// c and its child RB are copied into a under the name RC2.
		String copyId = (String) call("copyAndPaste", c.getId(), a.getId(), "RC2", "RC copy", "");
		assertEquals(Arrays.asList("RC2"), names(service.getChildElements(a.getId())));
		assertEquals(Arrays.asList("RB"), names(service.getChildElements(copyId)));
		// Two elements have this alias: RB and its copy under RC2.
		assertEquals(2, service.searchCatalogElementLikeAlias("Remote B", null).size());

		// Deleting a takes the copy and its subtree with it. RB under c is left untouched.
		service.deleteCatalogElement(a.getId());
		assertNull(service.getCatalogElementById(copyId));
		assertEquals(Arrays.asList("RB"), names(service.getChildElements(c.getId())));
		assertTrue(events.containsAll(Arrays.asList("created RA", "updated Remote B", "moved", "deleting RA", "deleted RA")));
		// The parent's deleting event comes before the deletion of its descendants.
		assertTrue(events.indexOf("deleting RA") < events.indexOf("deleted RC2"));
		// Cleaned up because the tree outlives this test.
		service.deleteCatalogElement(c.getId());
	}

	/**
	 * A copy into a folder that holds the name already, and a copy of a node no duplicator takes,
	 * come back refused.
	 */
	@Test
	public void copyRefusals() {
		ICatalogElement d = service.createFolder(null, "RD", "RD", "", "DEFAULT_TREENODE", false);
		ICatalogElement e = service.createFolder(d.getId(), "RE", "RE", "", "DEFAULT_TREENODE", false);
		// A REPORT node, a type for which no duplicator is registered here.
		ICatalogElement r = service.createCatalogElement(d.getId(), "RR", "RR", "RR", "", 0, "REPORT");
		try {
			// RE copied into its own parent under its own name. Error codes arrive remotely as the
			// prefix of the message, followed by a colon.
			call("copyAndPaste", e.getId(), d.getId(), "RE", "RE", "");
			fail();
		} catch (RemoteException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER.name() + ":"));
		}
		try {
			call("copyAndPaste", r.getId(), e.getId(), "RR2", "RR2", "");
			fail();
		} catch (RemoteException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith(CatalogTreeErrorCode.CATALOG_ELEMENT_TYPE_ERROR.name() + ":"));
		}
		service.deleteCatalogElement(d.getId());
		// Once its parent is deleted, e can no longer be reached.
		assertFalse(service.isCatalogElementAccessible(e.getId(), null));
	}

	/**
	 * Permissions set and read back remotely.
	 */
	@Test
	public void permissionsThroughRemoteCalls() {
		ICatalogElement f = service.createFolder(null, "RF", "RF", "", "DEFAULT_TREENODE", false);
		service.setAssignedPermissionByRole(f.getId(), "ROLE_X", "WRITE", false, "FOLDER_FILE");
		IResourcePermission permission = service.getAssignedPermissions(f.getId());
		assertEquals(1, permission.getPermissionItems().size());
		IResourcePermissionItem item = permission.getPermissionItems().get(0);
		assertEquals("ROLE_X", item.getAssignee().getId());
		assertSame(PurviewType.WRITE, item.getPurviewType());
		assertSame(PermissionApplyToScope.FOLDER_FILE, item.getPermissionApplyToScope());
		ICatalogElement g = service.createFolder(f.getId(), "RG", "RG", "", "DEFAULT_TREENODE", false);
		// g was created under f, so it inherits f's permission.
		assertEquals("ROLE_X", service.getInheritedPermissions(g.getId()).get(0).getAssignee().getId());
		service.deleteCatalogElement(f.getId());
	}

	/**
	 * A user of a role that may read one folder sees that folder only, and may neither delete it nor
	 * write into it.
	 */
	@Test
	public void accessRefusedWhereThePermissionSaysSo() {
		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		IUserManagerModule um = UserManagerFactory.getInstance().createServiceStub(admin);
		String userId = um.createUser("DEPARTMENT", "pia", "Pia", "", "pw", true);
		String roleId = um.createRole("treereaders", "Tree readers", "", "DEPARTMENT", null);
		um.assignRolesToUser(userId, Arrays.asList(roleId));
		CatalogService adminTree = new CatalogService(admin);
		ICatalogElement open = adminTree.createFolder(null, "PO", "PO", "", "DEFAULT_TREENODE", false);
		ICatalogElement closed = adminTree.createFolder(null, "PC", "PC", "", "DEFAULT_TREENODE", false);
		// Only the open folder grants the new role READ; the closed folder grants that role
		// nothing.
		adminTree.setAssignedPermissionByRole(open.getId(), roleId, "READ", false, "FOLDER_FILE");

		ClientConnector user = new ClientConnector(TestServer.url());
		assertTrue(user.open("pia", "pw"));
		CatalogService userTree = new CatalogService(user);
		assertTrue(userTree.isCatalogElementAccessible(open.getId(), null));
		assertFalse(userTree.isCatalogElementAccessible(closed.getId(), null));
		// the access the SDK's reports ask for
		assertTrue(userTree.isCatalogElementAccessible(open.getId(), "READ"));
		assertFalse(userTree.isCatalogElementAccessible(open.getId(), "WRITE"));
		List<String> roots = names(userTree.getRootElements());
		assertTrue(roots.contains("PO"));
		assertFalse(roots.contains("PC"));
		// Each lambda is one remote call. Both must be refused with NO_PERMISSION.
		for (Runnable call : Arrays.<Runnable> asList(() -> userTree.deleteCatalogElement(open.getId()),
				() -> userTree.createFolder(open.getId(), "PX", "PX", "", "DEFAULT_TREENODE", false))) {
			try {
				call.run();
				fail();
			} catch (RemoteException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(CatalogTreeErrorCode.NO_PERMISSION.name() + ":"));
			}
		}
		user.close();
		adminTree.deleteCatalogElement(open.getId());
		adminTree.deleteCatalogElement(closed.getId());
		admin.close();
	}
}
