package quararix.freequery.report;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.user.UserManagerFactory;

/**
 * The report servlets of web.xml in a logged-in session: file resources stored and served back (and refused
 * with no session), a business view's Excel template uploaded and downloaded, Excel analysis of a report.
 */
public class ReportServletsTest {
	/** A connector whose session cookie the test's own HTTP requests send. */
	private static class Session extends ClientConnector {
		Session() {
			super(TestServer.url());
		}

		String cookie() {
			return cookie;
		}
	}

	private static Session session;

	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
		session = new Session();
		assertTrue(session.open("admin", TestServer.ADMIN_PASSWORD));
	}

	/** Sends the request in the session; parts are name, value pairs, a file's name is "field:file name". */
	private static byte[] request(String path, Object... parts) throws Exception {
		HttpURLConnection c = send(session.cookie(), path, parts);
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Sends the request with the cookie (none: no session). */
	private static HttpURLConnection send(String cookie, String path, Object... parts) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (parts.length > 0) {
			String boundary = "----part" + System.nanoTime();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = c.getOutputStream()) {
				for (int i = 0; i < parts.length; i += 2) {
					String[] name = ((String) parts[i]).split(":");
					String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name[0] + "\""
							+ (name.length > 1 ? "; filename=\"" + name[1] + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
					out.write(head.getBytes(StandardCharsets.UTF_8));
					out.write(parts[i + 1] instanceof byte[] ? (byte[]) parts[i + 1] : ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8));
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private static void setting(String key, String value) {
		SystemConfigService.getInstance().updateSystemConfig(key, value, null);
		DAOModule.getInstance().doCommit();
	}

	/** Refused by CheckIsLoggedFilter: no user is logged in. */
	private static void assertNotLoggedIn(HttpURLConnection c) throws Exception {
		assertEquals(500, c.getResponseCode());
		String page = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Client user not login"));
	}

	private static int fileResources() throws Exception {
		try (Connection conn = TestServer.connect(); ResultSet rs = conn.createStatement().executeQuery("select count(*) from t_fileresource")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void aFileResourceIsStoredAndServedBack() throws Exception {
		byte[] content = "first line\nsecond line".getBytes(StandardCharsets.UTF_8);
		// with no session (CheckIsLoggedFilter) a file is neither stored nor given back
		int stored = fileResources();
		assertNotLoggedIn(send(null, "/vision/FileResourceServlet?op=CREATE", "_fileName", "notes", "_fileAlias", "Notes",
				"_pResID", "DEFAULT_TREENODE", "_file:notes.txt", content));
		assertEquals(stored, fileResources());
		String answer = new String(request("/vision/FileResourceServlet?op=CREATE", "_fileName", "notes", "_fileAlias", "Notes",
				"_pResID", "DEFAULT_TREENODE", "_file:notes.txt", content), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\"resID\":\"([^\"]+)\"").matcher(answer);
		assertTrue(answer, m.find());
		assertArrayEquals(content, request("/vision/FileResourceServlet?op=DOWNLOAD&resId=" + m.group(1)));
		assertEquals(stored + 1, fileResources());
		assertNotLoggedIn(send(null, "/vision/FileResourceServlet?op=DOWNLOAD&resId=" + m.group(1)));
		// a user with no right on the element (in a folder of the admin's alone) is refused it
		String folder = new CatalogService(session).createFolder(null, "FR", "FR", "", "DEFAULT_TREENODE", false).getId();
		Matcher closed = Pattern.compile("\"resID\":\"([^\"]+)\"").matcher(new String(request("/vision/FileResourceServlet?op=CREATE",
				"_fileName", "closed", "_pResID", folder, "_file:closed.txt", content), StandardCharsets.UTF_8));
		assertTrue(closed.find());
		UserManagerFactory.getInstance().createServiceStub(session).createUser("DEPARTMENT", "fern", "Fern", "", "fernpw", true);
		Session other = new Session();
		assertTrue(other.open("fern", "fernpw"));
		String refused = new String(send(other.cookie(), "/vision/FileResourceServlet?op=DOWNLOAD&resId=" + closed.group(1)).getInputStream()
				.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(refused, !refused.contains("second line") && refused.contains("callbackHandler(obj.msg"));
		other.close();
		assertEquals("FILE_RESOURCE", ((quararix.net.sf.json.JSONObject) SampleData.call("CatalogService", "getCatalogElementById",
				m.group(1))).getString("type"));

		// an extension the settings don't allow is refused, and nothing is stored
		setting("UPLOAD_EXTENSION", "xls,pdf");
		answer = new String(request("/vision/FileResourceServlet?op=CREATE", "_fileName", "other", "_pResID", "DEFAULT_TREENODE",
				"_file:other.txt", content), StandardCharsets.UTF_8);
		setting("UPLOAD_EXTENSION", "");
		assertFalse(answer, answer.contains("resID"));
	}

	@Test
	public void aBusinessViewsExcelTemplateIsUploadedAndDownloaded() throws Exception {
		String clientId = ((JSONArray) session.remoteInvoke("BusinessViewService", "createBusinessView",
				new Object[] { SampleData.DS, true }).getResult()).getString(0);
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("template");
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		wb.write(xls);
		String answer = new String(request("/vision/UploadExcelServlet", "bvClientId", clientId, "excelTemplate:t.xls",
				xls.toByteArray()), StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("finishedUpLoad(true"));
		byte[] back = request("/vision/DownloadExcelServlet?bvClientId=" + clientId, "x", "");
		assertEquals("template", new HSSFWorkbook(new ByteArrayInputStream(back)).getSheetName(0));

		// a file that is no workbook is refused with the message, and the view keeps its template
		answer = new String(request("/vision/UploadExcelServlet", "bvClientId", clientId, "excelTemplate:t.xls",
				"no workbook".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		assertArrayEquals(back, request("/vision/DownloadExcelServlet?bvClientId=" + clientId, "x", ""));
	}

	@Test
	public void reportDataWithoutItsSubtotals() throws Exception {
		String view = SampleData.save(SampleData.textView("select region, customer_id from customers"), "regionsServed");
		String clientId = ((JSONObject) session.remoteInvoke("ClientReportService", "createSimpleReport", new Object[0]).getResult()).getString("clientId");
		session.remoteInvoke("ClientReportService", "initFromBizViewEx", new Object[] { clientId, view, false });
		JSONArray fields = ((JSONObject) session.remoteInvoke("ClientReportService", "getQuery", new Object[] { clientId }).getResult())
				.getJSONObject("reportBean").getJSONArray("fields");
		JSONObject subtotal = new JSONObject("{subtotal:true,total:true,subtotalDesc:'Sub',totalDesc:'All'}");
		subtotal.put("XAxis", new JSONArray().put(fields.getJSONObject(0).getString("id")));
		subtotal.put("YAxis", new JSONArray().put(new JSONObject().put("id", fields.getJSONObject(1).getString("id")).put("type", "COUNT")));
		session.remoteInvoke("ClientReportService", "updateSubtotalSetting", new Object[] { clientId, subtotal });
		String reportId = (String) session.remoteInvoke("ClientReportService", "saveAs",
				new Object[] { clientId, "regionsServed", "RegionsServed", "", "DEFAULT_TREENODE" }).getResult();
		// jos=true: the session's report without its subtotal and total rows, one row a region (the count of each)
		String data = new String(request("/vision/GetReportDataServlet?r=" + reportId + "&clientId=" + clientId + "&jos=true&n=100&p=0"),
				StandardCharsets.UTF_8);
		assertEquals(data, 1 + 4, data.split("<TR>", -1).length - 1);
		assertTrue(data, data.contains("<TD>East</TD>"));
	}

	@Test
	public void excelAnalysisOfAReport() throws Exception {
		// the session's user passes the function check; the report is looked up in the session
		String answer = new String(request("/vision/ExcelAnalysisServlet?clientId=nosuch"), StandardCharsets.UTF_8);
		assertTrue(answer, answer.contains("Export report not found"));

		// a saved report of the session: the page that opens Excel on the report's data, read from its url
		String view = (String) SampleData.call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select name, city, customer_id from customers", "analysed", "analysed", "", SampleData.folder("BUSINESSVIEWS"));
		String clientId = ((JSONObject) session.remoteInvoke("ClientReportService", "createSimpleReport", new Object[0]).getResult()).getString("clientId");
		session.remoteInvoke("ClientReportService", "initFromBizViewEx", new Object[] { clientId, view, false });
		String reportId = (String) session.remoteInvoke("ClientReportService", "saveAs",
				new Object[] { clientId, "analysed", "Analysed", "", "DEFAULT_TREENODE" }).getResult();
		answer = new String(request("/vision/ExcelAnalysisServlet?clientId=" + clientId),
				StandardCharsets.UTF_8);
		Matcher url = Pattern.compile("var url = \"([^\"]+)\"").matcher(answer);
		assertTrue(answer, url.find() && url.group(1).contains("&r=" + reportId + "&"));
		// the session id, not the password, lets Excel read the data
		assertFalse(answer, url.group(1).contains("pwd="));
		String data = new String(new URL(url.group(1)).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(data, data.contains("<TD>city</TD>"));
	}
}
