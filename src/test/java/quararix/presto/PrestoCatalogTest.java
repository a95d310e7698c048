/*
 * Starts a local HTTP server whose /quararix/ handler records each request's path and body,
 * answering success. It then creates three data sources through the admin client: sampledb, the
 * union database whose Presto URL points at that server's port, and QuararixUnionDB.sampledb. The
 * test checks the two catalog requests that result.
 */
package quararix.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * Presto catalogs: a data source added to the union database (QuararixUnionDB.name) is sent to the
 * Presto server as the catalog of its original data source (its connection settings), through the
 * server's HTTP address that the union database's JDBC URL gives (a stand-in server on this machine).
 */
public class PrestoCatalogTest {
	/**
	 * Filled by the server's handler during setup, read by the test afterwards.
	 */
	private static final List<String> requests = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back for the URL below.
		HttpServer presto = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		presto.createContext("/quararix/", exchange -> {
			// Path and body joined by a space; an empty body leaves a trailing space.
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] ok = "success".getBytes(StandardCharsets.UTF_8);
			// The content length is the byte length of the reply.
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		presto.start();
		ClientConnector admin = DataSourceServiceTest.admin();
		admin.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", DataSourceServiceTest.sampledb("sampledb", "quararix") });
		JSONObject union = DataSourceServiceTest.sampledb("QuararixUnionDB", "");
		union.put("driverType", "PRESTO");
		union.put("driver", "com.facebook.presto.jdbc.PrestoDriver");
		// The server's HTTP address is taken from this URL's host and port.
		union.put("url", "jdbc:presto://localhost:" + presto.getAddress().getPort() + "/hive");
		admin.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", union });
		JSONObject catalog = DataSourceServiceTest.sampledb("QuararixUnionDB.sampledb", null);
		catalog.put("driverType", "PRESTO");
		admin.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", catalog });
	}

	@Test
	public void aUnionDataSourceIsSentAsTheCatalogOfItsOrigin() {
		// Two requests in order: the old catalog is deleted, then the new one added.
		assertEquals(2, requests.size());
		assertEquals("/quararix/deleteCatalog/sampledb ", requests.get(0));
		assertTrue(requests.get(1), requests.get(1).startsWith("/quararix/addCatalog "));
		// The body after the path is the catalog's JSON.
		JSONObject json = new JSONObject(requests.get(1).substring("/quararix/addCatalog ".length()));
		// The catalog takes the name after QuararixUnionDB., with the origin's URL, user and
		// database type.
		assertEquals("sampledb", json.getString("catalogName"));
		assertEquals("jdbc:mariadb://localhost:3306/sampledb", json.getString("connection-url"));
		assertEquals("quararix", json.getString("connection-user"));
		assertEquals("MYSQL", json.getString("connection-dbtype"));
		assertEquals(5, json.getInt("max-connection"));
	}
}
