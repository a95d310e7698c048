/*
 * Drives DataSourceService, CatalogService and RelationPaneService as admin against the MariaDB
 * database sampledb on localhost. One test also calls server modules directly inside a request.
 * start logs in once and creates the data source DS.sampledb with customers, orders and the view
 * order_totals; the other tests share it through the static admin and dsId fields. Some tests
 * create their own data sources, namedb and syncdb. call unwraps each remote result, and
 * assertRefused expects a RemoteException whose message starts with a given code and a colon.
 */
package quararix.freequery.client.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.freequery.sync.SyncResources;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.state.StateModule;

/**
 * Data sources through RMI (DataSourceService) on the sample database sampledb: a data source is
 * defined and its connection tested, its tables, views and columns listed, tables added to the catalog
 * and read, queries run page by page; metadata follows the database (sync); tables are linked in a
 * relation pane.
 */
public class DataSourceServiceTest {
	/**
	 * Set once in start and shared by every test, through call.
	 */
	private static ClientConnector admin;
	private static String dsId;

	/** The server started by TestServer and a connector logged in as admin. */
	public static ClientConnector admin() throws Exception {
		// The server must be started before the connector is made, since the connector needs
		// TestServer.url.
		TestServer.start();
		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		return admin;
	}

	@BeforeClass
	public static void start() throws Exception {
		admin = admin();
		// The returned id is DS.<name>, as defineTestAndListADataSource checks for DS.sampledb.
		dsId = (String) call("DataSourceService", "createDataSource", "DATASOURCES", sampledb("sampledb", "quararix"));
		// Tables are named by JSON objects; order_totals carries type VIEW, the other two give no
		// type.
		call("DataSourceService", "addTablesToDataSource", dsId,
				Arrays.asList("{\"name\":\"customers\"}", "{\"name\":\"orders\"}", "{\"name\":\"order_totals\",\"type\":\"VIEW\"}"));
	}

	/** sampledb on this machine as a data source of the client */
	public static JSONObject sampledb(String name, String password) {
		// Only name and password vary; a wrong password gives testConnection a definition that
		// must be refused.
		JSONObject ds = new JSONObject();
		ds.put("name", name);
		ds.put("alias", name);
		ds.put("driverType", "MYSQL");
		ds.put("driver", "org.mariadb.jdbc.Driver");
		ds.put("url", "jdbc:mariadb://localhost:3306/sampledb");
		ds.put("user", "quararix");
		ds.put("password", password);
		ds.put("maxConnection", 5);
		ds.put("validationQuery", "select 1");
		ds.put("validationQueryMethod", 0);
		ds.put("transactionIsolation", 0);
		return ds;
	}

	private static Object call(String service, String method, Object... args) {
		// getResult hands back the call's result; a refused call surfaces as RemoteException,
		// which assertRefused catches.
		return admin.remoteInvoke(service, method, args).getResult();
	}

	private static void assertRefused(String code, String service, String method, Object... args) {
		try {
			call(service, method, args);
			fail(code);
		} catch (RemoteException e) {
			// The code must be followed by a colon, so SQL_ERROR matches SQL_ERROR: and the
			// message after it, but not a longer code that starts with those letters.
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + ":"));
		}
	}

	/**
	 * Joins the chosen keys of each object with colons: keys name and type on
	 * {name:customers,type:TABLE} give customers:TABLE, and a missing key adds an empty string
	 * through optString.
	 */
	public static List<String> names(JSONArray array, String... keys) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			StringBuilder buff = new StringBuilder();
			for (String key : keys)
				buff.append(buff.length() > 0 ? ":" : "").append(array.getJSONObject(i).optString(key));
			names.add(buff.toString());
		}
		return names;
	}

	@Test
	public void defineTestAndListADataSource() {
		assertEquals("DS.sampledb", dsId);
		// testConnection takes a definition that is never saved; the wrong password is refused
		// with CONNECTION_POOL_NOT_INITIAL.
		call("DataSourceService", "testConnection", sampledb("other", "quararix"));
		assertRefused("CONNECTION_POOL_NOT_INITIAL", "DataSourceService", "testConnection", sampledb("other", "wrong"));
		// SAMPLEDB is refused against the existing sampledb, so the name check ignores case.
		assertRefused("META_DATASOURCE_EXIST", "DataSourceService", "createDataSource", "DATASOURCES", sampledb("SAMPLEDB", "quararix"));
		List<String> tables = names((JSONArray) call("DataSourceService", "getTables", dsId, null), "name", "type");
		// order_items is listed though start never added it, so getTables lists what the database
		// holds, not only what was added.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("customers:TABLE", "order_items:TABLE", "order_totals:VIEW")));
		// the comments of the columns are their aliases
		assertEquals(Arrays.asList("order_id:Order number", "customer_id:Customer number", "order_date:Order date",
				"status:OPEN, SHIPPED or CANCELLED", "shipped_at:Shipping time"),
				names((JSONArray) call("DataSourceService", "getAllJDBCFields", dsId, null, "orders"), "name", "alias"));
	}

	@Test
	public void addedTablesAreReadAndQueriedByPage() {
		assertEquals(Arrays.asList("customer_id:INTEGER", "name:STRING", "city:STRING", "region:STRING", "joined:DATE"),
				names((JSONArray) call("DataSourceService", "getFields", "TAB.sampledb.null.customers"), "name", "dataType"));
		// 3 is the row limit of the sample; cell 2 of row 0 is the city column.
		JSONObject sample = (JSONObject) call("DataSourceService", "getSampleTableData", "TAB.sampledb.null.customers", 3);
		assertEquals(3, sample.getInt("rowsCount"));
		assertEquals("Oslo", sample.getJSONArray("data").getJSONArray(0).getJSONObject(2).getString("value"));
		// The last two arguments pick the page; with 2 and 4 two rows come back, the first holding
		// customer_id 9.
		JSONObject page = (JSONObject) call("DataSourceService", "getDataByQuerySql", dsId,
				"select customer_id, name from customers order by customer_id", 2, 4);
		assertEquals(2, page.getInt("rowsCount"));
		assertEquals(9, page.getJSONArray("data").getJSONArray(0).getJSONObject(0).getInt("value"));
		// An unknown column makes the SQL fail, reported as SQL_ERROR.
		assertRefused("SQL_ERROR", "DataSourceService", "execute", dsId, "select no_such_column from customers", 10, true, false);
	}

	@Test
	public void tablesAreAddedByNameOnce() {
		String id = (String) call("DataSourceService", "createDataSource", "DATASOURCES", sampledb("namedb", "quararix"));
		call("DataSourceService", "addTables", id, null, Arrays.asList("products"));
		// products is already chosen; order_items is named twice (a table added again gets another alias)
		call("DataSourceService", "addTables", id, null, Arrays.asList("products", "order_items", "order_items"));
		// The schema holds each table once, under its own name as alias, with order_items listed
		// before products.
		assertEquals(Arrays.asList("order_items:order_items", "products:products"),
				names((JSONArray) call("CatalogService", "getChildElements", "SCHEMA.namedb.null"), "name", "alias"));
	}

	@Test
	public void syncFollowsTheDatabase() throws Exception {
		// A direct JDBC connection changes the database underneath the server; try-with-resources
		// closes it even when an assertion fails.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/sampledb", "quararix", "quararix");
				Statement stat = conn.createStatement()) {
			// Dropping first lets the test start cleanly after an earlier run that stopped before
			// its own drop.
			stat.executeUpdate("drop table if exists sync_probe");
			stat.executeUpdate("create table sync_probe(a int, b varchar(10))");
			call("DataSourceService", "addTablesToDataSource", dsId, Arrays.asList("{\"name\":\"sync_probe\"}"));
			// After this change b is gone and c is new; syncTable must bring the catalog's fields
			// in line with the table.
			stat.executeUpdate("alter table sync_probe drop column b, add column c date");
			call("DataSourceService", "syncTable", "TAB.sampledb.null.sync_probe");
			assertEquals(Arrays.asList("a", "c"), names((JSONArray) call("DataSourceService", "getFields", "TAB.sampledb.null.sync_probe"), "name"));
			// This drop runs only if the assertion passed; the drop at the start covers the other
			// case.
			stat.executeUpdate("drop table sync_probe");
		}
	}

	@Test
	public void aRelationPaneLinksTablesByTheirForeignKeys() {
		String pane = (String) call("RelationPaneService", "createRelationPane", dsId);
		call("RelationPaneService", "addTable", pane, "TAB.sampledb.null.orders", "BASIC_TABLE");
		call("RelationPaneService", "addTable", pane, "TAB.sampledb.null.customers", "BASIC_TABLE");
		// One foreign key links the two tables, orders.customer_id to customers.customer_id.
		JSONArray links = (JSONArray) call("RelationPaneService", "autoAddLinksByForeignKey", pane);
		assertEquals(1, links.length());
		// The pane is closed after saving and reopened by its stored id, so getTables and
		// getTableLinks read what was saved.
		String id = (String) call("RelationPaneService", "save", pane, "", "orders_customers", "orders_customers", "", true);
		call("RelationPaneService", "close", pane);
		String opened = (String) call("RelationPaneService", "openRelationPane", id);
		assertEquals(2, ((JSONArray) call("RelationPaneService", "getTables", opened)).length());
		assertEquals(Arrays.asList("FIELD.sampledb.null.orders.customer_id:FIELD.sampledb.null.customers.customer_id"),
				names((JSONArray) call("RelationPaneService", "getTableLinks", opened), "srcFieldId", "destFieldId"));
	}

	@Test
	public void aDictionarySetsTheAliasesOfTablesAndFields() throws Exception {
		String syncId = (String) call("DataSourceService", "createDataSource", "DATASOURCES", sampledb("syncdb", "quararix"));
		call("DataSourceService", "addTablesToDataSource", syncId, Arrays.asList("{\"name\":\"products\"}"));
		// A CSV dictionary with a header row; each row names a field and gives the aliases of its
		// schema, table and field.
		String dict = "datasource,schema,schema alias,table,table alias,field,field alias,type\n"
				+ "syncdb,DEFAULT,Default,products,Goods,product_id,Product number,INTEGER\n"
				+ "syncdb,DEFAULT,Default,products,Goods,name,Product name,STRING\n"
				+ "syncdb,DEFAULT,Default,products,Goods,category,Group,STRING\n"
				+ "syncdb,DEFAULT,Default,products,Goods,unit_price,List price,DOUBLE\n";
		FakeHttpRequest request = new FakeHttpRequest(new FakeHttpSession());
		// SyncResources runs inside this JVM rather than through the connector, so a request is
		// started on StateModule around it and ended in finally.
		StateModule.getInstance().doStartRequest(request);
		try {
			new SyncResources().synchronize(new ByteArrayInputStream(dict.getBytes(StandardCharsets.UTF_8)));
			ICatalogTreeModule tree = FreeQueryModule.getInstance().getCatalogTreeModule();
			assertEquals("Goods", tree.getCatalogElementById("TAB.syncdb.null.products").getAlias());
			assertEquals("Group", tree.getCatalogElementById("FIELD.syncdb.null.products.category").getAlias());
		} finally {
			StateModule.getInstance().doEndRequest(request);
			// Commits the DAO work after the request ends, whether or not an assertion failed.
			DAOModule.getInstance().doCommit();
		}
	}
}
