package quararix.freequery.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * The check of a data source's work (Detect, through CommonService as its callers use it): while its
 * check is on, the work is allowed only when the check query on the database of its settings returns
 * rows; the settings are kept per data source.
 */
public class DetectTest {
	private static ClientConnector admin;

	@BeforeClass
	public static void start() throws Exception {
		// Adds the data source "detectdb" on the sample database that the settings below point to.
		admin = DataSourceServiceTest.admin();
		admin.remoteInvoke("DataSourceService", "createDataSource",
				new Object[] { "DATASOURCES", DataSourceServiceTest.sampledb("detectdb", "quararix") });
	}

	private static Object call(String method, Object... args) {
		// Unlike the other tests, this returns the result without checking that the call
		// succeeded.
		return admin.remoteInvoke("CommonService", method, args).getResult();
	}

	private static JSONObject settings() {
		JSONArray items = (JSONArray) call("loadDetectSettings");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("name").equals("detectdb"))
				return items.getJSONObject(i);
		// Fails with the listed settings when detectdb has none.
		throw new AssertionError(items.toString());
	}

	private static boolean allowed() {
		return (Boolean) call("beforeExecute", "detectdb");
	}

	/**
	 * Overwrites detectdb's whole item, then saves it as a list of one.
	 */
	private static void save(String flag, String sql) {
		JSONObject item = settings();
		item.put("flag", flag);
		item.put("dbserver", "localhost:3306");
		item.put("dbtype", "MYSQL");
		item.put("dbname", "sampledb");
		item.put("dbuser", "quararix");
		item.put("dbpass", "quararix");
		item.put("querysql", sql);
		call("saveDetectSettings", Arrays.asList(item));
	}

	@Test
	public void theCheckQueryAllowsOrStopsTheWork() {
		// The check starts switched off, and the work is allowed.
		assertEquals("0", settings().getString("flag"));
		assertTrue(allowed());
		save("1", "select 1 from customers where region = 'Nowhere'");
		// The check query returns no rows, so the work is stopped.
		assertFalse(allowed());
		save("1", "select 1 from customers\n\twhere region = 'North'");
		assertTrue(allowed());
		// A query with a line break and a tab is stored exactly as entered.
		assertEquals("select 1 from customers\n\twhere region = 'North'", settings().getString("querysql"));
		// the check off: allowed whatever the query returns
		save("0", "select 1 from customers where region = 'Nowhere'");
		assertTrue(allowed());
	}
}
