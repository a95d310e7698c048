/*
 * These tests check row permissions on the customers table of a sample data source, which start
 * creates once with the admin connector. call sends methods ending in "DataSource" to
 * DataSourceService and all other methods to RowPermissionService, while invoke reaches any other
 * service. Neither checks for success: a refusal surfaces as a RemoteException. range builds the
 * apply-range JSON passed to setRowPermission with the table, expression, range, priority,
 * applicable flag and theme id. Each table and theme holds one permission, and each test deletes
 * it at its end so the next test starts with none.
 */
package quararix.freequery.client.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * Row permissions through RMI (RowPermissionService) on a table of the sample database: set, read, the
 * users they apply to (users, roles, groups with or without their subgroups, or everybody but them when
 * not applicable), deleted; the rows a view of the table gives each user, with and without a business theme.
 */
public class RowPermissionServiceTest {
	/**
	 * This table id is what every permission call takes, and getTablesWithPermission returns it
	 * unchanged.
	 */
	private static final String TABLE = "TAB.permdb.null.customers";
	private static ClientConnector admin;
	private static String dsId;

	@BeforeClass
	public static void start() throws Exception {
		admin = DataSourceServiceTest.admin();
		// The data source goes under DATASOURCES, and only its customers table is added.
		dsId = (String) call(admin, "createDataSource", "DATASOURCES", DataSourceServiceTest.sampledb("permdb", "quararix"));
		call(admin, "addTablesToDataSource", dsId, Arrays.asList("{\"name\":\"customers\"}"));
	}

	private static Object call(ClientConnector cc, String method, Object... args) {
		// createDataSource and addTablesToDataSource go to DataSourceService by this suffix.
		String service = method.endsWith("DataSource") ? "DataSourceService" : "RowPermissionService";
		return cc.remoteInvoke(service, method, args).getResult();
	}

	private static JSONObject range(String kind, JSONObject... elements) {
		JSONObject range = new JSONObject();
		// All three keys are present even when empty, and kind must be one of them.
		for (String k : new String[] { "users", "roles", "groups" })
			range.put(k, new JSONArray());
		for (JSONObject el : elements)
			range.getJSONArray(kind).put(el);
		return range;
	}

	/**
	 * The id doubles as the display name; descend true takes in a group's subgroups.
	 */
	private static JSONObject element(String id, boolean descend) {
		JSONObject el = new JSONObject();
		el.put("id", id);
		el.put("name", id);
		el.put("descend", descend);
		return el;
	}

	private static Object invoke(ClientConnector cc, String service, String method, Object... args) {
		return cc.remoteInvoke(service, method, args).getResult();
	}

	/** A visual view of the customers' names (on the theme, if any), saved; returns its id. */
	private static String namesView(String themeId) {
		// The result's element 0 is the view's client id, and the id of element 1 is the table
		// node that createSelectField adds the name field from.
		JSONArray bv = (JSONArray) (themeId == null ? invoke(admin, "BusinessViewService", "createBusinessView", dsId, false)
				: invoke(admin, "BusinessViewService", "createBusinessViewByBizThemeId", dsId, false, themeId));
		invoke(admin, "BusinessViewService", "createSelectField", bv.getString(0), bv.getJSONObject(1).getString("id"), "FIELD.permdb.null.customers.name");
		// The view is saved in the data source's BUSINESSVIEWS folder.
		String folder = ((JSONObject) invoke(admin, "CatalogService", "getChildElementByType", dsId, "BUSINESSVIEWS")).getString("id");
		// The themed and plain views get different names, so both fit in that folder.
		String name = themeId == null ? "names" : "themeNames";
		return (String) invoke(admin, "BusinessViewService", "saveAs", bv.getString(0), folder, name, name, "");
	}

	/** The view's rows as the user loads them. */
	private static String rows(ClientConnector cc, String viewId) {
		JSONObject meta = (JSONObject) invoke(cc, "BusinessViewService", "openLoadDataView", viewId, null, 50, true);
		// Only page 0 is read, and the client id is closed again afterwards.
		String rows = invoke(cc, "BusinessViewService", "loadViewData", meta.getString("clientId"), 0).toString();
		invoke(cc, "BusinessViewService", "closeLoadDataView", meta.getString("clientId"));
		return rows;
	}

	/**
	 * These are all ten customers in load order, which is what a user outside any range sees.
	 */
	private static final String ALL = "[[\"Anna Berg\"],[\"Li Wei\"],[\"Maria Lopez\"],[\"John Smith\"],[\"Chen Jing\"],[\"Paul Martin\"],"
			+ "[\"Sara Khan\"],[\"Tom Becker\"],[\"Yuki Sato\"],[\"Olga Ivanova\"]]";

	@Test
	public void aViewGivesTheUsersInTheRangeTheirRows() {
		ClientConnector user = new ClientConnector(TestServer.url());
		assertTrue(user.open("user", "user"));
		String view = namesView(null);
		// USER gets the northern rows at priority 5, and the range applies to the named users
		// (flag 1).
		call(admin, "setRowPermission", TABLE, "customers.region = 'North'", range("users", element("USER", false)), 5, 1, null);
		assertEquals("[[\"Anna Berg\"],[\"Tom Becker\"],[\"Olga Ivanova\"]]", rows(user, view));
		// Admin is outside the range, so the view is unfiltered.
		assertEquals(ALL, rows(admin, view));
		// The themeless permission is removed so the themed one below is the only one.
		call(admin, "deleteRowPermissionByTableId", TABLE, null);

		// the theme's permission, in both forms, on the theme's view
		String theme = (String) invoke(admin, "BusinessThemeService", "createTheme", dsId, "perms", "perms", "");
		String pane = (String) invoke(admin, "RelationPaneService", "createRelationPaneForBusinessTheme", dsId);
		String themeId = (String) invoke(admin, "BusinessThemeService", "saveAs", theme, "BUSINESS_THEMES", null, "Perms", "", pane);
		view = namesView(themeId);
		// The field-reference form and the plain SQL form must filter the themed view alike.
		for (String expression : new String[] { "^C_FIELD.permdb.null.customers.region^ = 'East'", "customers.region = 'East'" }) {
			call(admin, "setRowPermission", TABLE, expression, range("users", element("USER", false)), 5, 1, themeId);
			assertEquals(expression, "[[\"Li Wei\"],[\"Chen Jing\"],[\"Yuki Sato\"]]", rows(user, view));
			assertEquals(expression, ALL, rows(admin, view));
		}
		call(admin, "deleteRowPermissionByTableId", TABLE, themeId);
	}

	private static boolean inRange(ClientConnector cc) {
		// A null theme id checks the themeless permission.
		return (Boolean) call(cc, "checkCurrentUserInApplyRange", TABLE, null);
	}

	@Test
	public void setReadAppliedAndDeleted() {
		ClientConnector user = new ClientConnector(TestServer.url());
		assertTrue(user.open("user", "user"));
		call(admin, "setRowPermission", TABLE, "customers.region = 'North'", range("users", element("USER", false)), 5, 1, null);
		assertEquals("[\"" + TABLE + "\"]", call(admin, "getTablesWithPermission", dsId, null, null).toString());
		assertEquals("customers.region = 'North'",
				((JSONObject) call(admin, "getRowPermissionByTableIdForClient", TABLE, null)).getString("expression"));
		assertTrue(inRange(user));
		// Admin is not named in the range, so it is not in it.
		assertTrue(!inRange(admin));

		// not applicable: everybody but the users of the range
		call(admin, "setRowPermission", TABLE, "customers.region = 'South'", range("users", element("USER", false)), 3, 0, null);
		assertTrue(!inRange(user));
		assertTrue(inRange(admin));
		assertEquals(3, call(admin, "getPriorityByTableId", TABLE, null));

		call(admin, "deleteRowPermissionByTableId", TABLE, null);
		assertNull(call(admin, "getRowPermissionByTableIdForClient", TABLE, null));
		assertTrue((Boolean) call(admin, "isApplyRangeEmpty", TABLE, null));
		// A second delete finds nothing and must throw with the META_ROW_PERMISSION_NOT_EXIST
		// code.
		try {
			call(admin, "deleteRowPermissionByTableId", TABLE, null);
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("META_ROW_PERMISSION_NOT_EXIST:"));
		}
	}

	@Test
	public void groupsTakeInTheirSubgroupsWhenDescending() {
		ClientConnector um = admin;
		// The department tree is North, then East under it, then rpuser in East.
		String north = (String) um.remoteInvoke("UserService", "createDepartment", new Object[] { "DEPARTMENT", "rp-north", "North", "", "RPN" })
				.getResult();
		String east = (String) um.remoteInvoke("UserService", "createDepartment", new Object[] { north, "rp-east", "East", "", "RPE" }).getResult();
		String userId = (String) um.remoteInvoke("UserService", "createUser", new Object[] { east, "rpuser", null, null, "pw", true }).getResult();
		ClientConnector rpuser = new ClientConnector(TestServer.url());
		assertTrue(rpuser.open("rpuser", "pw"));
		// The expression "1 = 0" is never applied here; only membership is checked. Without
		// descend, a user of a subgroup is outside the range.
		call(admin, "setRowPermission", TABLE, "1 = 0", range("groups", element(north, false)), 1, 1, null);
		assertTrue(!inRange(rpuser));
		call(admin, "setRowPermission", TABLE, "1 = 0", range("groups", element(north, true)), 1, 1, null);
		assertTrue(inRange(rpuser));
		String roleId = (String) um.remoteInvoke("UserService", "createRole", new Object[] { "rp-readers", "Readers", "", "DEPARTMENT", null })
				.getResult();
		// The new role has no members yet, so rpuser stays out until the role is assigned.
		call(admin, "setRowPermission", TABLE, "1 = 0", range("roles", element(roleId, false)), 1, 1, null);
		assertTrue(!inRange(rpuser));
		um.remoteInvoke("UserService", "assignRolesToUser", new Object[] { userId, Arrays.asList(roleId) });
		assertTrue(inRange(rpuser));
		call(admin, "deleteRowPermissionByTableId", TABLE, null);
	}
}
