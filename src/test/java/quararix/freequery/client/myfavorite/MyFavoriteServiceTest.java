/*
 * These tests drive the favourites service through one admin connection, which start opens once
 * before any test runs. Every expected success goes through call, which fails the test with the
 * server's raw answer. Every expected refusal goes through refused, which returns the error code.
 * Resources are catalog folders made through CatalogService and are added as favourites under
 * folders in the admin's favourites root. Each test deletes the folders and resources it made, so
 * the root's child counts start from empty.
 */
package quararix.freequery.client.myfavorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteException;

/**
 * A user's favourites through the remote service MyFavoriteService of the started server.
 */
public class MyFavoriteServiceTest {
	/**
	 * This connection is shared by every helper and test, and it is set only in start.
	 */
	private static ClientConnector conn;

	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		// The failure message names the service and method and includes the raw result, so a
		// refused call shows the server's answer.
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	/** The error code of a call that fails. */
	private static String refused(String method, Object... args) {
		try {
			conn.remoteInvoke("MyFavoriteService", method, args);
		} catch (RemoteException e) {
			// The code is the text before the first colon, so "CATALOG_ALREADY_EXISTS: ..." gives
			// "CATALOG_ALREADY_EXISTS".
			return e.getMessage().substring(0, e.getMessage().indexOf(':'));
		}
		// This is reached only when the call returned without throwing, and the test fails because
		// a refusal was expected.
		throw new AssertionError(method + " succeeded");
	}

	private static String id(Object element) {
		return ((JSONObject) element).getString("id");
	}

	private static JSONArray children(String folderId) {
		// The children come back in the folder's current order setting, which theOrderOfAFolder
		// changes.
		return (JSONArray) call("MyFavoriteService", "getChildElements", folderId);
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
	}

	/**
	 * A resource added to a folder of the user's favourites, renamed and moved there; the favourite
	 * goes when the resource is deleted, a folder's favourites with the folder.
	 */
	@Test
	public void aResourceInMyFavourites() {
		String res = id(call("CatalogService", "createFolder", "DEFAULT_TREENODE", "favA", "favA", "", "DEFAULT_TREENODE", false));
		String other = id(call("CatalogService", "createFolder", "DEFAULT_TREENODE", "favB", "favB", "", "DEFAULT_TREENODE", false));
		String root = (String) call("MyFavoriteService", "getUserFavorite", "ADMIN");
		// A second lookup returns the same id, so the root is kept and not made again on each
		// call.
		assertEquals(root, call("MyFavoriteService", "getUserFavorite", "ADMIN"));
		String folder = id(call("MyFavoriteService", "createFolder", root, "reports"));
		String fav = (String) call("MyFavoriteService", "addToFolder", res, folder, "fav of A");
		JSONObject node = children(folder).getJSONObject(0);
		// The favourite points back to its resource through realNodeId.
		assertEquals(res, node.getString("realNodeId"));
		assertEquals("DEFAULT_TREENODE", node.getString("type"));

		// a resource once a folder, a name once a folder
		assertEquals("CATALOG_ALREADY_EXISTS", refused("addToFolder", res, folder, "again"));
		// A second resource under an alias already used in the folder is also refused.
		assertEquals("CATALOG_DUPLICATE_FOLDER", refused("addToFolder", other, folder, "fav of A"));
		call("MyFavoriteService", "updateMyFavoriteElement", fav, "My A", "mine", "img.png");
		node = children(folder).getJSONObject(0);
		assertEquals("My A", node.getString("alias"));
		// The image given to the update is stored in the favourite's extended JSON, not as a field
		// of its own.
		assertEquals("{\"customImage\":\"img.png\"}", node.getString("extended"));

		// moved only into a folder, never into itself
		String sub = id(call("MyFavoriteService", "createFolder", folder, "sub"));
		// A folder cannot go into its own subfolder, and a target that is a favourite rather than
		// a folder is refused.
		assertEquals("CATALOG_MOVE_ELEMENT_TO_CHILD", refused("moveCatalogElement", folder, sub));
		assertEquals("CATALOG_MOVE_ELEMENT_TYPE_ERROR", refused("moveCatalogElement", sub, fav));
		call("MyFavoriteService", "moveCatalogElement", fav, sub);
		// After the move, folder holds only sub.
		assertEquals(1, children(folder).length());
		assertEquals(fav, id(children(sub).get(0)));

		// Deleting the resource also removes its favourite from sub.
		call("CatalogService", "deleteCatalogElement", res);
		assertEquals(0, children(sub).length());
		// Deleting the folder takes sub and everything under it, which leaves the root empty.
		call("MyFavoriteService", "delNode", folder);
		assertEquals(0, children(root).length());
		call("CatalogService", "deleteCatalogElement", other);
	}

	/**
	 * A folder's children by alias (folders first), by type, or in the order the user gave them.
	 */
	@Test
	public void theOrderOfAFolder() {
		String root = (String) call("MyFavoriteService", "getUserFavorite", "ADMIN");
		String folder = id(call("MyFavoriteService", "createFolder", root, "ordered"));
		String res = id(call("CatalogService", "createFolder", "DEFAULT_TREENODE", "favC", "favC", "", "DEFAULT_TREENODE", false));
		String a = (String) call("MyFavoriteService", "addToFolder", res, folder, "a");
		String c = id(call("MyFavoriteService", "createFolder", folder, "c"));
		String b = id(call("MyFavoriteService", "createFolder", folder, "B"));
		// The default order puts folders first, sorted by alias without regard to case ("B" before
		// "c"), so favourite "a" comes last.
		assertEquals("[" + b + ", " + c + ", " + a + "]", ids(children(folder)));
		// The stored order c, a, b still shows folders first, giving c, b, a; getOrderByStatus
		// reports 3 once the custom order is on.
		call("MyFavoriteService", "changeChildrenOrders", folder, new JSONArray().put(c).put(a).put(b));
		call("MyFavoriteService", "changeOrderByCustom", folder);
		assertEquals(3, call("MyFavoriteService", "getOrderByStatus", folder));
		assertEquals("[" + c + ", " + b + ", " + a + "]", ids(children(folder)));
		call("MyFavoriteService", "delNode", folder);
		call("CatalogService", "deleteCatalogElement", res);
	}

	/**
	 * The ids are joined as "[x, y, z]" so that a whole order compares as one string.
	 */
	private static String ids(JSONArray elements) {
		StringBuilder ids = new StringBuilder("[");
		for (int i = 0; i < elements.length(); i++)
			ids.append(i > 0 ? ", " : "").append(id(elements.get(i)));
		return ids.append(']').toString();
	}
}
