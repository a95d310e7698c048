/*
 * Logs in as admin through DataSourceServiceTest, then creates a sample data source with its
 * customers table and a union data source. One test checks that queries on the union and cache
 * data sources fail with a LICENSE_ERROR code. The other test reads the customers table's fields,
 * builds table SQL for the union source, creates a temporary table from them and fills it, then
 * counts the copied rows through the union source.
 */
package quararix.freequery.client.uniondata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * Union data: without a licence the union database and the cache are refused; behind that check, a
 * temporary table built from a table's fields is created in a union data source's temporary table
 * space and filled from the table (UnionDataService).
 */
public class UnionDataServiceTest {
	private static ClientConnector admin;
	private static String dsId;
	/**
	 * Id of the union data source that receives the temporary table and that runs the count query.
	 */
	private static String unionId;

	@BeforeClass
	public static void start() throws Exception {
		admin = DataSourceServiceTest.admin();
		dsId = (String) call("DataSourceService", "createDataSource", "DATASOURCES", DataSourceServiceTest.sampledb("sampledb", "quararix"));
		// Registers the customers table on the sample source, so the table resource
		// TAB.sampledb.null.customers exists for getDBFields.
		call("DataSourceService", "addTablesToDataSource", dsId, java.util.Arrays.asList("{\"name\":\"customers\"}"));
		unionId = (String) call("DataSourceService", "createUnionDatasource", "DATASOURCES", DataSourceServiceTest.sampledb("uniondb", "quararix"));
	}

	/**
	 * No success check is made here; the licence test relies on a refused call reaching it as a
	 * RemoteException.
	 */
	private static Object call(String service, String method, Object... args) {
		return admin.remoteInvoke(service, method, args).getResult();
	}

	@Test
	public void theUnionAndCacheSourcesNeedALicence() {
		// A data source named QuararixCache is created before the loop queries DS.QuararixCache.
		call("DataSourceService", "createDataSource", "DATASOURCES", DataSourceServiceTest.sampledb("QuararixCache", "quararix"));
		for (String id : new String[] { "DS.QuararixUnionDB", "DS.QuararixCache" }) {
			try {
				call("DataSourceService", "execute", id, "select 1", 1, true, false);
				fail(id);
			} catch (RemoteException e) {
				// Each refusal must carry the LICENSE_ERROR code as its message prefix; the fail
				// above throws an AssertionError, which this catch does not take.
				assertTrue(e.getMessage(), e.getMessage().startsWith("LICENSE_ERROR:"));
			}
		}
	}

	@Test
	public void aTemporaryTableIsCreatedAndFilledFromATable() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/sampledb", "quararix", "quararix");
				Statement stat = conn.createStatement()) {
			// Drops any customers_copy that a failed earlier run left behind, so createTempTable
			// starts with no such table.
			stat.executeUpdate("drop table if exists customers_copy");
			JSONArray fields = (JSONArray) call("UnionDataService", "getDBFields", "TAB.sampledb.null.customers", "BASETABLE");
			assertEquals(5, fields.length());
			// The create SQL is built for the union source with an empty schema from the five
			// fields, and is passed back inside the table description.
			String sql = (String) call("UnionDataService", "buildSQL", unionId, "", "customers_copy", fields);
			JSONObject table = new JSONObject();
			table.put("dsId", unionId);
			table.put("schema", "");
			table.put("name", "customers_copy");
			table.put("alias", "customers_copy");
			table.put("sql", sql);
			// resId and resType name the source table that fillData copies the rows from.
			table.put("resId", "TAB.sampledb.null.customers");
			table.put("resType", "BASETABLE");
			String tempId = (String) call("UnionDataService", "createTempTable", table, fields);
			call("UnionDataService", "fillData", tempId);
			JSONObject count = (JSONObject) call("DataSourceService", "execute", unionId, "select count(*), max(name) from customers_copy", 1, true, false);
			// Row 0 of the result holds both aggregates: 10 copied customers, and Yuki Sato as the
			// greatest name.
			assertEquals(10, count.getJSONArray("data").getJSONArray(0).getJSONObject(0).getInt("value"));
			assertEquals("Yuki Sato", count.getJSONArray("data").getJSONArray(0).getJSONObject(1).getString("value"));
			stat.executeUpdate("drop table customers_copy");
		}
	}
}
