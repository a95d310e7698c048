/*
 * Drives several remote services through SampleData's static call helper, after start has prepared
 * the connection. One test reads table information and writes and reads back a setting. Others
 * check that expression nodes give back their text, and create URL links and warning styles in the
 * catalog and read them back. The last test posts a hand-built multipart request to a servlet over
 * plain HTTP and compares the raw answer.
 */
package quararix.freequery.client;

import static org.junit.Assert.*;
import static quararix.freequery.SampleData.call;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * The common, config, expression and URL link services through RMI, and the transform rule upload.
 */
public class ServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		// The returned connector isn't kept; the tests reach the server only through
		// SampleData.call.
		SampleData.connector();
	}

	@Test
	public void commonAndConfigServices() {
		// Looks up the orders table by its catalog id as a basic table, and expects an order_date
		// field among its fields.
		JSONObject table = (JSONObject) call("CommonService", "getTableInfo", "TAB.sample.null.orders", "BASIC_TABLE");
		assertEquals("orders", table.getString("name"));
		assertTrue(table.getJSONArray("fields").toString().contains("\"name\":\"order_date\""));
		// the server reads no text of its own machine for the browser
		assertEquals("[\"[]\"]", String.valueOf(call("CommonService", "getRemoteText", TestServer.url() + "/")));

		// A setting is sent as a one-element JSON array of key, value and longValue objects; the
		// long value is empty.
		JSONObject config = new JSONObject();
		config.put("key", "PARAMETER_DEFAULT");
		config.put("value", "false");
		config.put("longValue", "");
		call("ConfigClientService", "updateSystemConfigs", new JSONArray().put(config));
		assertEquals("false", ((JSONObject) call("ConfigClientService", "getSystemConfig", "PARAMETER_DEFAULT")).getString("value"));
		// The cache is cleared before getConfigValue2, so that read is expected to show the
		// update.
		call("ConfigClientService", "clearCache");
		// the user's setting, else the system's
		assertEquals("false", call("ConfigClientService", "getConfigValue2", "PARAMETER_DEFAULT"));
	}

	/**
	 * The expression editor's nodes give the expression back; a user property stays by its name.
	 */
	@Test
	public void expressionNodesGiveTheTextBack() {
		// The text starts with a field token and ends with a user-property token, so the first and
		// last nodes are checked for those types.
		String text = "^C_FIELD.sample.null.orders.status^ = 'OPEN' and ^A_dept^";
		JSONArray nodes = (JSONArray) call("ExpressionService", "getExprNodeSequence", text);
		assertEquals("FIELD", nodes.getJSONObject(0).getString("type"));
		assertEquals("USER_PROPERTY", nodes.getJSONObject(nodes.length() - 1).getString("type"));
		// the list overload, over the one of a single node
		assertEquals(text, call("ExpressionService", "getExpressText", nodes));
	}

	@Test
	public void urlLinks() {
		String folder = SampleData.folder("BUSINESSVIEWS");
		// A URL that points at the analysis report page is expected to be catalogued as an OLAP
		// report, not as a plain URL.
		String report = (String) call("UrlLinkService", "createURLLink", folder, "olap", "OLAP", "", "vision/analysisReport.jsp?resid=x", "{}");
		assertEquals("BI3OLAP_REPORT", ((JSONObject) call("CatalogService", "getCatalogElementById", report)).getString("type"));
		// This link points at the report just made through its resid parameter, so getURLLinkInfo
		// is expected to give that report's type.
		String link = (String) call("UrlLinkService", "createURLLink", folder, "link", "Link", "", "open.jsp?resid=" + report + "&x=1", "{}");
		assertEquals("URL", ((JSONObject) call("CatalogService", "getCatalogElementById", link)).getString("type"));
		// the resource the link opens, with its type
		assertEquals("BI3OLAP_REPORT", ((JSONObject) call("UrlLinkService", "getURLLinkInfo", link)).getString("type"));
		// After the update the alias is still expected to be "link" and the url to be other.jsp,
		// as the checks below show.
		call("UrlLinkService", "updateURLLink", link, "", "changed", "other.jsp", "{}");
		JSONObject updated = (JSONObject) call("UrlLinkService", "getURLLink", link);
		assertEquals("link", updated.getString("alias"));
		assertEquals("other.jsp", updated.getString("url"));
	}

	/**
	 * Warning styles are numbered in the order they are made; the list of all of them waits for an
	 * analysis licence.
	 */
	@Test
	public void warningStyles() {
		String folder = "AP_WARNING_STYLE_SETTTING";
		// The folder is made with a null parent, and its id, name and alias all take the fixed
		// value that the style calls use.
		call("CatalogService", "createFolderById", null, folder, folder, "Warning styles", "", folder, false);
		JSONObject style = new JSONObject();
		style.put("name", "red");
		style.put("type", "FONT");
		style.put("fontColor", "#ff0000");
		// The first style in the new folder gets number 1. The second gets 2, and it keeps that
		// number after its colour is updated.
		assertEquals(1, ((JSONObject) call("WarningStyleService", "createWarningStyle", folder, style)).getInt("number"));
		style.put("name", "green");
		String id = ((JSONObject) call("WarningStyleService", "createWarningStyle", folder, style)).getString("id");
		style.put("id", id);
		style.put("fontColor", "#00ff00");
		call("WarningStyleService", "updateWarningStyle", style);
		JSONObject green = (JSONObject) call("WarningStyleService", "getWarningStyle", id);
		assertEquals(2, green.getInt("number"));
		assertEquals("#00ff00", green.getString("fontColor"));
		assertEquals(0, ((JSONArray) call("WarningStyleService", "getAllWarningStyle")).length());
	}

	@Test
	public void transformRuleValuesAreUploaded() throws Exception {
		// The servlet is called over raw HTTP because it isn't reached through the RMI call
		// helper.
		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url() + "/vision/LoadTransformRuleServlet").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		// Multipart body with boundary XX: a type field of loadTransformRule and a CSV file of two
		// code and label rows.
		String body = "--XX\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nloadTransformRule\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rules.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ "1,One\n2,Two\r\n--XX--\r\n";
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reading the answer sends the request; a status that isn't successful makes
		// getInputStream throw, and that fails the test.
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(answer);
		}
		// The expected answer is a script that passes the rows to the parent frame's getLoadResult
		// as a JSON array of string pairs, escaped inside a single-quoted string.
		assertEquals("<script>window.frameElement.getLoadResult('[[\\\"1\\\",\\\"One\\\"],[\\\"2\\\",\\\"Two\\\"]]');</script>",
				answer.toString("UTF-8"));
	}
}
