/*
 * Checks the script driver at three levels: URL acceptance, a MongoResultSet built straight from a
 * list of documents, and a MongoDatabaseMetaData whose table and column lists are overridden. The
 * last test runs an in-memory MongoDB server on a free port. It defines that server as a data
 * source through the remote DataSourceService, using the DataSourceServiceTest helpers, and reads
 * its collections and fields back.
 */
package quararix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * The script driver: it takes only its own URLs; the rows a script returns are read as a result set
 * (values converted to the type asked for); a script source's tables and columns are read as the JDBC
 * metadata result sets; a MongoDB database (an in-memory server on this machine) defined as a data
 * source through RMI is a script data source whose collections and fields are listed.
 */
public class ScriptDriverTest {
	@Test
	public void theDriverTakesOnlyItsOwnUrls() throws Exception {
		ScriptDriver driver = new ScriptDriver();
		assertTrue(driver.acceptsURL("jdbc:quararix:mongo:localhost:27017/db"));
		// Returning null rather than throwing for another driver's URL follows the JDBC rule that
		// lets DriverManager try the next driver.
		assertNull(driver.connect("jdbc:mariadb://localhost/sampledb", new Properties()));
	}

	@Test
	public void scriptRowsAreReadAsAResultSet() throws Exception {
		// The two documents mix types: units is the string 7 in one and the double 2.5 in the
		// other, sold is a full timestamp in one and a date alone in the other, and name is null
		// in the second.
		List<Document> rows = Arrays.asList(new Document("name", "Laptop").append("units", "7").append("sold", "2024-01-02 03:04:05"),
				new Document("name", null).append("units", 2.5).append("sold", "2024-02-03"));
		// Built directly from the documents, with null as its first argument; its three columns
		// match the documents' three keys.
		ResultSet rs = new MongoResultSet(null, rows);
		assertEquals(3, rs.getMetaData().getColumnCount());
		assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(1));
		assertTrue(rs.next());
		// The label NAME finds the key name, so lookup by label ignores case here.
		assertEquals("Laptop", rs.getString("NAME"));
		assertEquals(7, rs.getInt(2));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(3));
		assertTrue(rs.next());
		assertNull(rs.getString(1));
		assertTrue(rs.wasNull());
		// 2.5 read as an int gives 2, with the fraction dropped.
		assertEquals(2, rs.getInt(2));
		// A date alone reads as a timestamp at midnight of that day.
		assertEquals(Timestamp.valueOf("2024-02-03 00:00:00"), rs.getTimestamp(3));
		try {
			// A label that no column has raises SQLException rather than returning null.
			rs.getString("price");
			fail();
		} catch (SQLException e) {
		}
		assertFalse(rs.next());
	}

	@Test
	public void tablesAndColumnsAreReadAsMetadata() throws Exception {
		// The anonymous subclass replaces the two list methods, so getTables and getColumns turn
		// fixed lists into JDBC metadata rows without any database; null is passed to the
		// constructor.
		ScriptDatabaseMetaData meta = new MongoDatabaseMetaData(null) {
			@Override
			public List<String> getTableNames(String catalog, String schemaPattern, String tableNamePattern, String[] types) {
				return Arrays.asList("orders");
			}

			@Override
			public List<ScriptColumn> getColumnNames(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) {
				return Arrays.asList(new ScriptColumn("total", Types.DOUBLE));
			}
		};
		ResultSet tables = meta.getTables(null, null, "%", null);
		assertTrue(tables.next());
		assertEquals("orders", tables.getString("TABLE_NAME"));
		assertEquals("TABLE", tables.getString("TABLE_TYPE"));
		assertNull(tables.getString("TABLE_SCHEM"));
		ResultSet columns = meta.getColumns(null, null, "orders", "%");
		assertTrue(columns.next());
		assertEquals("total", columns.getString("COLUMN_NAME"));
		// DATA_TYPE carries the java.sql.Types code given to the ScriptColumn.
		assertEquals(Types.DOUBLE, columns.getInt("DATA_TYPE"));
		assertFalse(columns.next());
		assertFalse(meta.getSchemas().next());
	}

	@Test
	public void aMongoDatabaseIsAScriptDataSource() throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		// bind() returns the address the server listens on; its port goes into both the client and
		// the data-source URL.
		InetSocketAddress address = mongo.bind();
		try (MongoClient client = new MongoClient("localhost", address.getPort())) {
			client.getDatabase("shop").getCollection("sales").insertOne(new Document("item", "Laptop").append("units", 7));
			ClientConnector admin = DataSourceServiceTest.admin();
			JSONObject ds = DataSourceServiceTest.sampledb("shop", "");
			ds.put("user", "");
			ds.put("driverType", "QUARARIX_MONGO");
			ds.put("driver", ScriptDriver.class.getName());
			ds.put("url", "jdbc:quararix:mongo:localhost:" + address.getPort() + "/shop");
			ds.put("validationQuery", "");
			String id = (String) admin.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", ds }).getResult();
			assertEquals(Boolean.TRUE, admin.remoteInvoke("DataSourceService", "isScriptDataSource", new Object[] { id }).getResult());
			JSONArray tables = (JSONArray) admin.remoteInvoke("DataSourceService", "getTables", new Object[] { id, null }).getResult();
			// One collection, sales, is listed as a TABLE. The field types follow the inserted
			// values: the string Laptop gives STRING and the integer 7 gives INTEGER.
			assertEquals(Arrays.asList("sales:TABLE"), DataSourceServiceTest.names(tables, "name", "type"));
			JSONArray fields = (JSONArray) admin.remoteInvoke("DataSourceService", "getAllJDBCFields", new Object[] { id, null, "sales" }).getResult();
			assertEquals(Arrays.asList("item:STRING", "units:INTEGER"), DataSourceServiceTest.names(fields, "name", "dataType"));
		} finally {
			// Placed in finally, so the server stops even when an assertion fails.
			mongo.shutdownNow();
		}
	}
}
