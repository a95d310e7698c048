package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.repository.DAOModule;
import quararix.repository.IResource;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;

/**
 * The catalog tree of the server the framework starts on the test repository (behind the licence check,
 * as TestServer starts it).
 */
public class CatalogTreeModuleTest {
	/**
	 * The server's own module, called directly on the test thread rather than through a request.
	 */
	private static final CatalogTreeModule module = CatalogTreeModule.getInstance();
	private static IUserManagerModule serverUserManager;

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		// Saved so that tests which swap in a fake user manager can put it back.
		serverUserManager = module.getUserManagerModule();
		module.registerFolderType("DEFAULT_TREENODE");
		module.registerNonChildElementType("PARAM");
	}

	@After
	public void tearDown() {
		// Runs even after a failed assertion. The real user manager is restored, and the thread's
		// work is committed as a request would commit it.
		module.setUserManagerModule(serverUserManager);
		DAOModule.getInstance().doCommit();
	}

	private static List<String> ids(List<? extends ICatalogElement> elements) {
		List<String> ids = new ArrayList<String>();
		for (ICatalogElement element : elements)
			ids.add(element.getId());
		return ids;
	}

	/**
	 * A resource whose name and alias are its id, with no description.
	 */
	private static IResource resource(final String id) {
		return new IResource() {
			public String getId() { return id; }
			public String getName() { return id; }
			public String getAlias() { return id; }
			public String getDesc() { return null; }
		};
	}

	@Test
	public void createListDuplicateAndDelete() {
		CatalogElement a = module.createFolder(null, "A", "A", null, null, false);
		CatalogElement b = module.createFolder(a.getId(), "B", "B", null, null, false);
		// PARAM is registered as a non-child type. P1 is therefore listed by getAllChildren but
		// not by getChildElements.
		module.createResourceNode(a.getId(), resource("P1"), "PARAM", 5);
		module.createResourceNode(a.getId(), resource("R1"), "REPORT", 9);
		assertEquals(Arrays.asList("R1", b.getId()), ids(module.getChildElements(a.getId())));
		assertEquals(Arrays.asList("R1", "P1", b.getId()), ids(module.getAllChildren(a.getId())));
		assertTrue(module.getCatalogElementById(a.getId()).isHasChild());
		assertEquals("A/B", module.getCatalogElementFullPath(b.getId()));
		try {
			// The same name under the same parent is refused, even with another alias.
			module.createFolder(a.getId(), "B", "other", null, null, false);
			fail();
		} catch (QuararixException e) {
			assertSame(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER, e.getErrorCode());
		}
		module.deleteCatalogElement(a.getId());
		// Deleting a removes its descendants, including resource nodes found by their own ids.
		for (String id : Arrays.asList(a.getId(), b.getId(), "P1", "R1"))
			assertNull(module.getCatalogElementById(id));
	}

	@Test
	public void moveRefusesOwnDescendant() {
		CatalogElement c = module.createFolder(null, "C", "C", null, null, false);
		CatalogElement d = module.createFolder(c.getId(), "D", "D", null, null, false);
		CatalogElement e = module.createFolder(d.getId(), "E", "E", null, null, false);
		// Moving c into itself or into one of its descendants is refused.
		for (String target : Arrays.asList(c.getId(), e.getId())) {
			try {
				module.moveCatalogElement(c.getId(), target);
				fail();
			} catch (QuararixException ex) {
				assertSame(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD, ex.getErrorCode());
			}
		}
		// Moving a node up to an ancestor is allowed; it then follows the existing children.
		module.moveCatalogElement(e.getId(), c.getId());
		assertEquals(c.getId(), module.getParentCatalogElement(e.getId()).getId());
		assertEquals(Arrays.asList(d.getId(), e.getId()), ids(module.getChildElements(c.getId())));
		module.deleteCatalogElement(c.getId());
	}

	/**
	 * A user in role R1, which a folder grants READ on its sub-folders only.
	 */
	@Test
	public void permissionsInheritByScope() {
		CatalogElement f = module.createFolder(null, "F", "F", null, null, false);
		CatalogElement g = module.createFolder(f.getId(), "G", "G", null, null, false);
		module.createResourceNode(g.getId(), resource("H"), "REPORT", 0);
		// FOLDER_ONLY reaches sub-folders (G) but not files (H).
		module.setAssignedPermissionByRole(f.getId(), "R1", "READ", false, "FOLDER_ONLY");
		// From here on, the current user is u1, in role R1 and in no group.
		module.setUserManagerModule(userManager("u1", "R1"));
		assertTrue(module.isAccessible(g.getId(), PurviewType.REF));
		assertFalse(module.isAccessible(g.getId(), PurviewType.WRITE));
		// A node the user may not see reads as null rather than raising an error.
		assertNull(module.getCatalogElementById("H"));
		try {
			module.deleteCatalogElement(g.getId());
			fail();
		} catch (QuararixException e) {
			assertSame(CatalogTreeErrorCode.NO_PERMISSION, e.getErrorCode());
		}
		// The server's own manager grants the new permission.
		module.setUserManagerModule(serverUserManager);
		module.setAssignedPermissionByRole(f.getId(), "R1", "WRITE", false, "FOLDER_FILE");
		module.setUserManagerModule(userManager("u1", "R1"));
		assertEquals("H", module.getCatalogElementById("H").getId());
		CatalogElement mine = module.createFolder(g.getId(), "M", "M", null, null, false);
		// The creator of a folder is its owner, and the owner may grant.
		assertEquals("u1", mine.getAssignedPermission().getOwner().getId());
		assertTrue(module.isAccessible(mine.getId(), PurviewType.GRANT));
		module.setUserManagerModule(serverUserManager);
		module.deleteCatalogElement(f.getId());
	}

	/**
	 * The user manager of a user in one role, as far as the tree asks it.
	 */
	private static IUserManagerModule userManager(final String userId, final String roleId) {
		final IUser user = (IUser) proxy(IUser.class, userId);
		final IRole role = (IRole) proxy(IRole.class, roleId);
		return (IUserManagerModule) Proxy.newProxyInstance(CatalogTreeModuleTest.class.getClassLoader(),
				new Class<?>[] { IUserManagerModule.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals("getCurrentUser"))
							return user;
						if (m.getName().equals("getAllRolesOfUser"))
							return Collections.singletonList(role);
						if (m.getName().equals("getGroupsOfUser"))
							return Collections.emptyList();
						// Every other call answers false or null. A null returned for a boolean
						// method would throw a NullPointerException when it is unboxed.
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	private static Object proxy(Class<?> type, final String id) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) {
				// Every String getter answers the id; every other call answers null.
				return m.getName().startsWith("get") && m.getReturnType() == String.class ? id : null;
			}
		});
	}
}
