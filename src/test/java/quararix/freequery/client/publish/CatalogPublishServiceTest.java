package quararix.freequery.client.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.fake.FakeHttpRequest;
import quararix.freequery.publish.PublishTheme;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.state.IStateModule;

/**
 * Publish themes through the remote service CatalogPublishService of the started server, as the
 * client's publishing screen uses it.
 */
public class CatalogPublishServiceTest {
	private static ClientConnector conn;

	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
	}

	@After
	public void tearDown() {
		// Commits after each test, since some steps work in-process through DAOModule or read the
		// tables over plain JDBC.
		DAOModule.getInstance().doCommit();
	}

	private static String folder(String name) {
		// The alias is the name plus " alias"; it is read back as catName.
		return ((JSONObject) call("CatalogService", "createFolder", "DEFAULT_TREENODE", name, name + " alias", "", "DEFAULT_TREENODE", false)).getString("id");
	}

	private static JSONArray catalogs(String... ids) {
		JSONArray datas = new JSONArray();
		for (String id : ids)
			datas.put("{\"catId\":\"" + id + "\",\"relatePage\":\"page of " + id + "\"}");
		return datas;
	}

	/**
	 * Returns the first column of every row. sql must take exactly one '?' parameter.
	 */
	private static List<String> rows(String sql, String param) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = TestServer.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	/**
	 * A theme under the PC themes publishes two folders; read back, updated (its catalogs replaced),
	 * a deleted catalog marked, and its catalogs deleted with it. Without the CatalogPublish licence
	 * nothing is published to the user.
	 */
	@Test
	public void aThemeAndItsCatalogs() throws Exception {
		String a = folder("pubA"), b = folder("pubB");
		String themeId = (String) call("CatalogPublishService", "createPublishTheme", "PC_PUBLISH_THEMES", "t1", "Theme 1", "", null, "EVERYONE", null, null,
				catalogs(a, b));
		assertEquals("PC_PUBLISH_THEMES", ((JSONObject) call("CatalogService", "getParentCatalogElement", themeId)).getString("id"));
		JSONObject theme = (JSONObject) call("CatalogPublishService", "getPublishThemeById", themeId);
		JSONArray cats = theme.getJSONArray("catalogs");
		assertEquals(2, cats.length());
		assertEquals(a, cats.getJSONObject(0).getString("catId"));
		assertEquals("pubA alias", cats.getJSONObject(0).getString("catName"));
		assertEquals("page of " + b, cats.getJSONObject(1).getString("relatePage"));
		assertEquals("EveryOne", theme.getJSONObject("id2name").getString("EVERYONE"));

		// The alias "<T2>" is read back HTML-escaped.
		call("CatalogPublishService", "updatePublishTheme", themeId, "<T2>", "", "DEPARTMENT", null, "USER", null, catalogs(b));
		// b is deleted after being published; the theme keeps its entry, marked deleted.
		call("CatalogService", "deleteCatalogElement", b);
		theme = (JSONObject) call("CatalogPublishService", "getPublishThemeById", themeId);
		assertEquals("&lt;T2&gt;", theme.getString("alias"));
		cats = theme.getJSONArray("catalogs");
		assertEquals(1, cats.length());
		assertTrue(cats.getJSONObject(0).getBoolean("deleted"));
		assertTrue(theme.getJSONObject("id2name").has("DEPARTMENT"));
		assertTrue(theme.getJSONObject("id2name").has("USER"));

		assertEquals(0, ((JSONArray) call("CatalogPublishService", "getPublishCatalogsOfCurrentUser")).length());
		call("CatalogService", "deleteCatalogElement", themeId);
		// Deleting the theme removes its rows from both t_publish_catalog and t_publish_theme.
		assertEquals(new ArrayList<String>(), rows("select c_id from t_publish_catalog where c_themeid=?", themeId));
		assertEquals(new ArrayList<String>(), rows("select c_id from t_publish_theme where c_id=?", themeId));
	}

	/**
	 * The user's own order of the published catalogs, per device: a list replaces the device's order,
	 * no list leaves it, and a reset drops every order.
	 */
	@Test
	public void theUsersOrder() throws Exception {
		String sql = "select concat(c_type, ' ', c_catid, ' ', c_order) from t_publish_catalog_order where c_userid=? order by c_type, c_order";
		// Lists for PC and PHONE with null in the middle; each device numbers its order from 0.
		call("CatalogPublishService", "updatePublishCatalogOrder", new JSONArray().put("x").put("y"), null, new JSONArray().put("z"));
		assertEquals(List.of("PC x 0", "PC y 1", "PHONE z 0"), rows(sql, "ADMIN"));
		// A new PC list replaces that order and renumbers it; a null PHONE list leaves z as it
		// was.
		call("CatalogPublishService", "updatePublishCatalogOrder", new JSONArray().put("y"), null, null);
		assertEquals(List.of("PC y 0", "PHONE z 0"), rows(sql, "ADMIN"));
		call("CatalogPublishService", "resetPublishCatalogOrder");
		assertEquals(new ArrayList<String>(), rows(sql, "ADMIN"));
	}

	/**
	 * Behind the licence check: a theme is for the users of its groups, its roles (EVERYONE: all) and
	 * its users; for no one when it names none.
	 */
	@Test
	public void whoAThemeIsFor() throws Exception {
		// isThemeAccessible is private and takes a theme and a user id, so it is reached through
		// reflection.
		Method accessible = CatalogPublishService.class.getDeclaredMethod("isThemeAccessible", PublishTheme.class, String.class);
		accessible.setAccessible(true);
		CatalogPublishService service = CatalogPublishService.getInstance();
		// the roles of a user are those of the system the work runs for: a request of the server's own work
		IStateModule state = FreeQueryModule.getInstance().getStateModule();
		FakeHttpRequest request = new FakeHttpRequest();
		state.doStartRequest(request);
		// The roles are looked up for DEFAULT_SYS.
		state.setSystemId("DEFAULT_SYS");
		try {
			PublishTheme theme = new PublishTheme();
			// A theme naming no one, and a null theme, are for no one.
			assertFalse((Boolean) accessible.invoke(service, theme, "USER"));
			assertFalse((Boolean) accessible.invoke(service, null, "USER"));
			// USER is taken in by DEPARTMENT: with GROUP alone and roles USER lacks, the check
			// fails.
			theme.setGroupIds("GROUP,DEPARTMENT");
			assertTrue((Boolean) accessible.invoke(service, theme, "USER"));
			theme.setGroupIds("GROUP");
			theme.setRoleIds("POWERUSERS,ADMINS");
			assertFalse((Boolean) accessible.invoke(service, theme, "USER"));
			assertTrue((Boolean) accessible.invoke(service, theme, "ADMIN"));
			// EVERYONE covers every user.
			theme.setRoleIds("EVERYONE");
			assertTrue((Boolean) accessible.invoke(service, theme, "USER"));
			theme.setRoleIds(null);
			theme.setUserIds("SERVICE,USER");
			assertTrue((Boolean) accessible.invoke(service, theme, "USER"));
			assertFalse((Boolean) accessible.invoke(service, theme, "ADMIN"));
		} finally {
			// Ended in finally so a failed assertion leaves no request open.
			state.doEndRequest(request);
		}
	}
}
