/*
 * Each test checks one query type twice. First, over RMI, it checks the fields the server derives
 * from a class name and its configs. Then it saves a definition in the Java data source created
 * once for the class, and checks the rows that definition yields when loaded and run inside a
 * simulated request. The web-service test also stands up a local SOAP endpoint whose answers come
 * from the sample database.
 */
package quararix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.fake.FakeHttpRequest;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.state.StateModule;

/**
 * Java queries: defined in a Java data source through RMI (DataSourceService), their fields read from
 * the query, their rows read as the program reads them (the query class made from the definition, in
 * a request): a CSV file, a JavaScript script, a web service served on this machine.
 */
public class JavaQueryTest {
	/**
	 * The admin connection from DataSourceServiceTest, shared by all tests; call() invokes
	 * DataSourceService through it.
	 */
	private static ClientConnector admin;
	private static String javaDs;

	@BeforeClass
	public static void start() throws Exception {
		admin = DataSourceServiceTest.admin();
		// The id of the data source in which every definition here is created.
		javaDs = (String) call("createJavaDataSource", "DATASOURCES", "javads", "javads", "");
	}

	private static Object call(String method, Object... args) {
		return admin.remoteInvoke("DataSourceService", method, args).getResult();
	}

	/** the fields the query reports, as name:type */
	private static List<String> fields(String className, Map<String, String> configs) {
		// The answer is a JSON array whose element 1 lists the fields, each an object with name
		// and dataType.
		JSONArray fields = ((JSONArray) call("getJavaQueryDataParamsAndFields", className, configs, javaDs)).getJSONArray(1);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < fields.length(); i++)
			result.add(fields.getJSONObject(i).getString("name") + ":" + fields.getJSONObject(i).getString("dataType"));
		return result;
	}

	/**
	 * count rows from row from of the defined query with the parameter values (id, value pairs), as
	 * the program reads them in a request
	 */
	private static GridData rows(String defineId, int from, int count, String... params) throws Exception {
		FakeHttpRequest request = new FakeHttpRequest();
		// The request state starts before the definition is loaded. It is ended, and the DAO work
		// committed, in finally, so even a failing read leaves no request open.
		StateModule.getInstance().doStartRequest(request);
		try {
			JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(defineId);
			IJavaQueryData query = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
			query.loadConfigs(define.getConfigs());
			query.init();
			// The params come in id, value pairs, and each value is passed once wrapped in single
			// quotes and once as is. An odd count throws ArrayIndexOutOfBoundsException on the
			// last id.
			for (int i = 0; i < params.length; i += 2)
				query.setParameterValue(params[i], "'" + params[i + 1] + "'", params[i + 1]);
			try {
				return query.getGridData(from, count);
			} finally {
				// The query is closed even when reading fails, before the request ends.
				query.close();
			}
		} finally {
			StateModule.getInstance().doEndRequest(request);
			DAOModule.getInstance().doCommit();
		}
	}

	@Test
	public void aCsvFile() throws Exception {
		File csv = File.createTempFile("sales", ".csv");
		csv.deleteOnExit();
		// Two data rows follow the header. The units column holds an integer and a decimal, which
		// the field check expects as DOUBLE.
		Files.write(csv.toPath(), "region,units,sold\nNorth,3,2024-01-02\nSouth,4.5,2024-02-03\n".getBytes(StandardCharsets.UTF_8));
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("FileName", csv.getPath());
		configs.put("Encoding", "UTF-8");
		assertEquals("[region:STRING, units:DOUBLE, sold:DATE]", fields("quararix.CSVJavaQuery", configs).toString());
		String id = (String) call("createJavaQueryDefine", javaDs, "sales", "sales", "", "quararix.CSVJavaQuery", configs);
		JSONObject define = (JSONObject) call("getJavaQueryDefine", id);
		assertEquals(csv.getPath(), define.getJSONArray("javaQueryConfigs").getJSONObject(0).getString("value"));
		// Rows count from 0, so starting at index 1 with room for 5 skips North and leaves only
		// South.
		GridData data = rows(id, 1, 5);
		assertEquals(1, data.getRowsCount());
		assertEquals("South", data.get(0, 0).getStringValue());
		assertEquals(4.5, data.get(0, 1).getDoubleValue(), 0);
	}

	@Test
	public void aScript() throws Exception {
		// a new definition starts from the sample script
		String script = ((JSONArray) call("getJavaQueryDataConfigs", "quararix.JavaScriptJavaQuery")).getJSONObject(0).getString("value");
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("javaScript", script);
		assertEquals("[n:INTEGER, square:INTEGER]", fields("quararix.JavaScriptJavaQuery", configs).toString());
		// Every n * n in the sample becomes n * n * n, so the saved query yields cubes under the
		// same field names.
		configs.put("javaScript", script.replace("n * n", "n * n * n"));
		String id = (String) call("createJavaQueryDefine", javaDs, "cubes", "cubes", "", "quararix.JavaScriptJavaQuery", configs);
		// Starting at index 8 with room for 5 gives 2 rows, so the script yields 10 rows in all.
		// The second row returned holds 1000, which is 10 * 10 * 10.
		GridData data = rows(id, 8, 5);
		assertEquals(2, data.getRowsCount());
		assertEquals(1000, ((Number) data.get(1, 1).getValue()).intValue());
	}

	/**
	 * Used in both the WSDL and the response envelope, so the two agree.
	 */
	private static final String NS = "http://sample.quararix/";

	/** a sales web service on this machine: getSales(region) gives the products sold in the region */
	private static HttpServer salesService() throws Exception {
		// Port 0 lets the system pick a free port, and the address built from it goes into the
		// WSDL's soap:address.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String address = "http://localhost:" + server.getAddress().getPort() + "/sales";
		String wsdl = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:tns='" + NS + "' targetNamespace='" + NS + "'>"
				+ "<wsdl:types><xs:schema targetNamespace='" + NS + "'>"
				+ "<xs:element name='getSales'><xs:complexType><xs:sequence><xs:element name='region' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:element name='getSalesResponse'><xs:complexType><xs:sequence><xs:element name='return' type='tns:sales'/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:complexType name='sales'><xs:sequence><xs:element name='sale' type='tns:sale' minOccurs='0' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
				+ "<xs:complexType name='sale'><xs:sequence><xs:element name='product' type='xs:string'/><xs:element name='units' type='xs:int'/></xs:sequence></xs:complexType>"
				+ "</xs:schema></wsdl:types>"
				+ "<wsdl:message name='getSalesRequest'><wsdl:part name='parameters' element='tns:getSales'/></wsdl:message>"
				+ "<wsdl:message name='getSalesResponse'><wsdl:part name='parameters' element='tns:getSalesResponse'/></wsdl:message>"
				+ "<wsdl:portType name='SalesPortType'><wsdl:operation name='getSales'><wsdl:input message='tns:getSalesRequest'/>"
				+ "<wsdl:output message='tns:getSalesResponse'/></wsdl:operation></wsdl:portType>"
				+ "<wsdl:binding name='SalesBinding' type='tns:SalesPortType'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<wsdl:operation name='getSales'><soap:operation soapAction='urn:getSales'/><wsdl:input><soap:body use='literal'/></wsdl:input>"
				+ "<wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
				+ "<wsdl:service name='SalesService'><wsdl:port name='SalesPort' binding='tns:SalesBinding'><soap:address location='" + address + "'/></wsdl:port></wsdl:service>"
				+ "</wsdl:definitions>";
		server.createContext("/sales", exchange -> {
			String body = wsdl;
			// A GET such as ?wsdl gets the WSDL; only a POST is answered as a getSales call.
			if ("POST".equals(exchange.getRequestMethod())) {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Takes the text of the first region element, with or without a namespace prefix.
				// A request without one queries an empty region.
				Matcher m = Pattern.compile("<(\\w+:)?region[^>]*>([^<]*)<").matcher(request);
				String region = m.find() ? m.group(2) : "";
				StringBuilder sales = new StringBuilder();
				// Sums item quantities per product for customers in the region, ordered by product
				// name. The test's Chair first and Printer last follow from that order.
				try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/sampledb", "quararix", "quararix");
						PreparedStatement prep = conn.prepareStatement("select p.name, sum(i.quantity) from order_items i join products p on p.product_id = i.product_id"
								+ " join orders o on o.order_id = i.order_id join customers c on c.customer_id = o.customer_id where c.region = ? group by p.name order by p.name")) {
					prep.setString(1, region);
					try (ResultSet rs = prep.executeQuery()) {
						while (rs.next())
							sales.append("<sale><product>").append(rs.getString(1)).append("</product><units>").append(rs.getInt(2)).append("</units></sale>");
					}
				} catch (Exception e) {
					// HttpHandler.handle may throw only IOException, so database errors are
					// wrapped in one.
					throw new java.io.IOException(e);
				}
				body = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><tns:getSalesResponse xmlns:tns='" + NS
						+ "'><return>" + sales + "</return></tns:getSalesResponse></soapenv:Body></soapenv:Envelope>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// The length is the UTF-8 byte count, not the string length, so non-ASCII names are
			// sent whole.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void aWebService() throws Exception {
		HttpServer server = salesService();
		try {
			Map<String, String> configs = new HashMap<String, String>();
			// The client reads the WSDL from ?wsdl on the same path the handler serves.
			configs.put("URL", "http://localhost:" + server.getAddress().getPort() + "/sales?wsdl");
			configs.put("method", "getSales");
			assertEquals("[product:STRING, units:INTEGER]", fields("quararix.WebServiceJavaQuery", configs).toString());
			String id = (String) call("createJavaQueryDefine", javaDs, "websales", "websales", "", "quararix.WebServiceJavaQuery", configs);
			GridData data = rows(id, 0, 10, "region", "North");
			assertEquals(7, data.getRowsCount());
			assertEquals("Chair", data.get(0, 0).getStringValue());
			assertEquals(9, data.get(0, 1).getIntValue());
			assertEquals("Printer", data.get(6, 0).getStringValue());
		} finally {
			// Stopped with no delay, even when an assertion fails.
			server.stop(0);
		}
	}
}
