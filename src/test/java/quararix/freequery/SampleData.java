package quararix.freequery;

import static org.junit.Assert.assertTrue;

import quararix.TestServer;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * The tests' way to the sample database: the server started by TestServer, a connector logged in as
 * admin, and the data source "sample" on sampledb with its tables customers, orders and order_items,
 * and its procedure orders_of_status, made once per test JVM through the data source service.
 */
public final class SampleData {
	public static final String DS = "DS.sample";

	private static ClientConnector connector;

	private SampleData() {
	}

	/**
	 * Synchronized and cached: the data source is created once per JVM, and later calls from any
	 * test class get the same connector.
	 */
	public static synchronized ClientConnector connector() throws Exception {
		if (connector != null)
			return connector;
		TestServer.start();
		connector = new ClientConnector(TestServer.url());
		assertTrue(connector.open("admin", TestServer.ADMIN_PASSWORD));
		JSONObject ds = new JSONObject();
		ds.put("name", "sample");
		ds.put("alias", "Sample");
		ds.put("desc", "");
		ds.put("driverType", "MYSQL");
		ds.put("driver", "org.mariadb.jdbc.Driver");
		ds.put("url", "jdbc:mariadb://localhost:3306/sampledb");
		ds.put("user", "quararix");
		ds.put("password", "quararix");
		ds.put("maxConnection", 5);
		ds.put("transactionIsolation", -1);
		ds.put("validationQueryMethod", 0);
		ds.put("validationQuery", "select 1");
		// The name "sample" gives the id "DS.sample", which is the DS constant used below.
		call("DataSourceService", "createDataSource", "DATASOURCES", ds);
		JSONArray tables = (JSONArray) call("DataSourceService", "getTables", DS, "sampledb");
		JSONArray selected = new JSONArray();
		for (int i = 0; i < tables.length(); i++)
			if (tables.getJSONObject(i).getString("name").matches("customers|orders|order_items|orders_of_status"))
				selected.put(tables.getJSONObject(i));
		call("DataSourceService", "updateSelectedTables", DS, selected);
		return connector;
	}

	public static Object call(String service, String method, Object... args) {
		// connector() must have run first; before it, connector is null and this throws
		// NullPointerException.
		return connector.remoteInvoke(service, method, args).getResult();
	}

	/** The id of the data source's child folder of the type (BUSINESSVIEWS, CALC_FIELDS, FILTERS, ...). */
	public static String folder(String type) {
		return ((JSONObject) call("CatalogService", "getChildElementByType", DS, type)).getString("id");
	}

	/** A new text view of the SQL on the sample data source; returns its client id. */
	public static String textView(String sql) {
		// The first element of the answer is the new view's client id.
		String clientId = ((JSONArray) call("BusinessViewService", "createBusinessView", DS, true)).getString(0);
		call("BusinessViewService", "createTextQuery", clientId, sql);
		return clientId;
	}

	/** Saves the view in the data source's business view folder and closes it; returns its id. */
	public static String save(String clientId, String name) {
		String id = (String) call("BusinessViewService", "saveAs", clientId, folder("BUSINESSVIEWS"), name, name, "");
		// Closed once saved; callers use the returned id, not the client id.
		call("BusinessViewService", "closeBusinessView", clientId);
		return id;
	}

	/** The view run as the SDK loads data: its meta data (clientId, fieldNames, totalRowCount) and its first page. */
	public static JSONArray run(String viewId, int rowsPerPage) {
		JSONObject meta = (JSONObject) call("BusinessViewService", "openLoadDataView", viewId, null, rowsPerPage, true);
		// Only page 0 is loaded before the view is closed.
		JSONArray rows = (JSONArray) call("BusinessViewService", "loadViewData", meta.getString("clientId"), 0);
		call("BusinessViewService", "closeLoadDataView", meta.getString("clientId"));
		// Element 0 is the meta data, element 1 the rows.
		return new JSONArray().put(meta).put(rows);
	}
}
