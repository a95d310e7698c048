/*
 * Creates five raw SQL business views over the sample customers, then opens a report session per
 * check and downloads the export through the connector's session with a type, a client id and
 * extra query parameters. Each format is parsed with its own reader: HSSF for Excel, OpenPDF for
 * PDF, Swing's RTF kit for Word, JavaMail for MHT and ImageIO for images. Other tests cover Excel
 * templates, merged cells, progress polling and cancellation from a second thread, and the error
 * page sent on failure.
 */
package quararix.freequery.export;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * A simple report over the sample database exported through ExportServlet (as the SDK's Report.doExport
 * posts it, then the download it is sent on to) to each format, and read back in that format.
 */
public class ExportServletTest {
	/**
	 * Four columns over the ten customers, so a full export has a header and ten rows.
	 */
	private static final String SQL = "select customer_id, name, city, joined from customers order by customer_id";
	private static ClientConnector conn;
	/**
	 * Separate views, so the template attached to one cannot affect another; the slow view sleeps
	 * half a second per row, and the numbers view has two equal constant columns for the merge
	 * test.
	 */
	private static String viewId, templateViewId, plainTemplateViewId, slowViewId, numbersViewId;

	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	private static String view(String name, String sql) {
		return (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS, sql, name, name, "",
				SampleData.folder("BUSINESSVIEWS"));
	}

	@BeforeClass
	public static void start() throws Exception {
		conn = SampleData.connector();
		viewId = view("customers", SQL);
		templateViewId = view("templated", SQL);
		plainTemplateViewId = view("templatedNoTail", SQL);
		slowViewId = view("slow", "select customer_id, sleep(0.5) as pause from customers");
		numbersViewId = view("numbers", "select 1 as one, 1 as uno, name from customers order by name");
	}

	/** A new report of the view in the session. */
	private static String report(String view) {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, view, false);
		return clientId;
	}

	/**
	 * The delimiter is always a comma; more is appended as given, so it must start with an
	 * ampersand or be empty.
	 */
	private static byte[] export(ClientConnector connector, String type, String clientId, String more) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(connector.download("/vision/ExportServlet", "type=" + type + "&clientId=" + clientId + "&delimiter=," + more, os));
		return os.toByteArray();
	}

	private static byte[] export(String type, String clientId, String more) {
		return export(conn, type, clientId, more);
	}

	private static HSSFSheet sheet(byte[] xls) throws Exception {
		return new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
	}

	/**
	 * Gives null instead of throwing when the row or the cell is absent, which lets the tests
	 * assert empty cells; this HSSF API takes the column as a short.
	 */
	private static String text(HSSFSheet sheet, int row, int col) {
		HSSFRow r = sheet.getRow(row);
		if (r == null || r.getCell((short) col) == null)
			return null;
		HSSFRichTextString s = r.getCell((short) col).getRichStringCellValue();
		return s == null ? null : s.getString();
	}

	@Test
	public void csvAndTextWriteEachRowWithoutATrailingDelimiter() throws Exception {
		// The CSV is decoded as GBK and the TXT below as UTF-8; 11 lines are the header and ten
		// rows.
		String csv = new String(export("CSV", report(viewId), ""), "GBK");
		String[] lines = csv.split("\r?\n");
		assertEquals(11, lines.length);
		assertEquals("customer_id,name,city,joined", lines[0]);
		// Text values are quoted while the number and the date are not.
		assertEquals("10,\"Olga Ivanova\",\"Helsinki\",2023-01-21", lines[10]);

		// the last column hidden in the grid: neither the header nor a row ends in a delimiter
		String clientId = report(viewId);
		// Field 3 of the report's fields is joined, and its id is the key that the grid's field
		// properties use.
		String joined = ((JSONObject) call("ClientReportService", "getQuery", clientId)).getJSONObject("reportBean").getJSONArray("fields")
				.getJSONObject(3).getString("id");
		call("ClientReportService", "setClientConfig", clientId,
				"{gridProp:{fieldProps:{'" + joined + "':{visible:false}}}}");
		lines = new String(export("TXT", clientId, ""), "UTF-8").split("\r?\n");
		assertEquals("customer_id,name,city", lines[0]);
		assertEquals("1,\"Anna Berg\",\"Oslo\"", lines[1]);
	}

	@Test
	public void csvOfTheShownValuesQuotesEachValueOnce() throws Exception {
		// With displayValue each text value is quoted exactly once, so no doubled quotes appear
		// around Olga Ivanova.
		String[] lines = new String(export("CSV", report(viewId), "&valueType=displayValue"), "GBK").split("\r?\n");
		assertEquals(11, lines.length);
		assertTrue(lines[10], lines[10].contains(",\"Olga Ivanova\",\"Helsinki\","));
	}

	@Test
	public void excelReadsBackWithItsGridAndTheReportsOwnHeaderAndTail() throws Exception {
		HSSFSheet sheet = sheet(export("EXCEL", report(viewId), ""));
		// The report's own header rows come first, so the field-name row is found by scanning down
		// for customer_id.
		int header = 0;
		while (!"customer_id".equals(text(sheet, header, 0)))
			header++;
		assertEquals(Arrays.asList("customer_id", "name", "city"),
				Arrays.asList(text(sheet, header, 0), text(sheet, header, 1), text(sheet, header, 2)));
		// Row header+10 is the tenth data row; customer_id arrives as a number, not as text.
		assertEquals(10, sheet.getRow(header + 10).getCell((short) 0).getNumericCellValue(), 0);
		assertEquals("Olga Ivanova", text(sheet, header + 10, 1));

		// the grid alone: the report's header and tail stand in for the request's, as plain text
		String clientId = report(viewId);
		// The configured header has markup, a non-breaking space and the CurrentUserName()
		// function, which the export renders as plain text with the user's name.
		call("ClientReportService", "setClientConfig", clientId,
				"{header:'<b>Customers of CurrentUserName()</b>&nbsp;',tail:'<i>End</i>'}");
		sheet = sheet(export("EXCEL", clientId, "&contentType=gridOnly"));
		assertEquals("Customers of admin", text(sheet, 0, 0));
		assertEquals("customer_id", text(sheet, 1, 0));
		// The header is at row 0 and the field names at row 1, so the ten data rows fill rows 2 to
		// 11 and the tail is found at row 13.
		assertEquals("End", text(sheet, 13, 0));
	}

	/**
	 * The template's own rows are Customer list at row 1 and Signed at row 5; the workbook and the
	 * define XML overwrite the view's template row, and the commit makes them visible to the
	 * servlet.
	 */
	private static void template(String view, String define) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("template");
		sheet.createRow(1).createCell((short) 0).setCellValue(new HSSFRichTextString("Customer list"));
		sheet.createRow(5).createCell((short) 0).setCellValue(new HSSFRichTextString("Signed"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		wb.write(os);
		// the view's template as the upload leaves it (a saved view has its template row)
		ExcelTemplate et = FreeQueryDAOFactory.getExcelTemplateDAO().load(view);
		et.setExcelTemplate(os.toByteArray());
		et.setExcelDefine(define.getBytes("UTF-8"));
		FreeQueryDAOFactory.getExcelTemplateDAO().update(et);
		DAOModule.getInstance().doCommit();
	}

	@Test
	public void anExcelTemplateTakesTheDataBetweenItsRowsAndItsTail() throws Exception {
		// The define puts the report name at cell 0,0, the field headers on row 2 (name at column
		// 1, the row order at column 0), the data from row 3, and a tail that starts at row 5 with
		// Checked at row 6.
		template(templateViewId, "<xls><fixed><formula row='0' col='0' value='CurrentReportName'/></fixed>"
				+ "<body field-data-start-row='3'><field-header row='2' col='1' type='FIELD-NAME' value='name'/>"
				+ "<field-header row='2' col='0' type='FIELD-ORDER' value='0'/></body>"
				+ "<tail tail-start-row='5'><normal-data row='6' col='0' value='Checked'/></tail></xls>");
		String clientId = report(templateViewId);
		// Saving names the report, and that name fills CurrentReportName and the sheet's name.
		call("ClientReportService", "saveAs", clientId, "templatedReport", "Templated report", "", SampleData.folder("BUSINESSVIEWS"));
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(export("EXCEL", clientId, "")));
		assertEquals("Templated report", wb.getSheetName(0));
		HSSFSheet sheet = wb.getSheetAt(0);
		assertEquals("Templated report", text(sheet, 0, 0));
		assertEquals("Customer list", text(sheet, 1, 0));
		assertEquals("name", text(sheet, 2, 1));
		assertEquals("customer_id", text(sheet, 2, 0));
		assertEquals("Anna Berg", text(sheet, 3, 1));
		// the fields without a header follow the last header's column
		assertEquals("Oslo", text(sheet, 3, 2));
		// Ten data rows from row 3 end at row 12, Olga Ivanova's.
		assertEquals("Olga Ivanova", text(sheet, 12, 1));
		// the tail moved below the data, its data in place
		assertEquals("Signed", text(sheet, 13, 0));
		// The tail's rows 5 and 6 moved to 13 and 14, just after the last data row, with Signed
		// and Checked in the same order.
		assertEquals("Checked", text(sheet, 14, 0));

		// without a tail the template's own rows stay where they are
		template(plainTemplateViewId, "<xls><body field-data-start-row='3' ignore-other-fields='true'>"
				+ "<field-header row='2' col='0' type='FIELD-NAME' value='name'/></body></xls>");
		sheet = sheet(export("EXCEL", report(plainTemplateViewId), ""));
		assertEquals("Customer list", text(sheet, 1, 0));
		assertEquals("Anna Berg", text(sheet, 3, 0));
		assertNull(text(sheet, 3, 1));
	}

	@Test
	public void theGroupMergeJoinsEqualValuesOfARow() throws Exception {
		String clientId = report(numbersViewId);
		// Asks for merging over the first two columns, both down each column and across a row.
		call("ClientReportService", "setClientConfig", clientId, "{gridProp:{mergeMaxCol:2,mergeZ:true,mergeH:true}}");
		HSSFSheet sheet = sheet(export("EXCEL", clientId, "&contentType=gridOnly"));
		// both columns merge down their ten rows, then the two numbers (equal values) across the first row
		int across = 0;
		// Counts only the regions that span exactly columns 0 to 1.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++)
			if (sheet.getMergedRegionAt(i).getColumnFrom() == 0 && sheet.getMergedRegionAt(i).getColumnTo() == 1)
				across++;
		assertEquals(1, across);
	}

	@Test
	public void pdfAndWordHoldTheGrid() throws Exception {
		PdfReader pdf = new PdfReader(export("PDF", report(viewId), ""));
		assertTrue(pdf.getNumberOfPages() >= 1);
		assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("Olga Ivanova"));

		// The Word export is read as RTF through Swing's editor kit, and its plain text is then
		// searched.
		javax.swing.text.Document rtf = new RTFEditorKit().createDefaultDocument();
		new RTFEditorKit().read(new ByteArrayInputStream(export("WORD", report(viewId), "")), rtf, 0);
		String text = rtf.getText(0, rtf.getLength());
		assertTrue(text, text.contains("Olga Ivanova") && text.contains("customer_id"));
	}

	@Test
	public void htmlAndMhtShowTheGrid() throws Exception {
		String html = new String(export("HTML", report(viewId), ""), "UTF-8");
		assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("Olga Ivanova"));

		// The MHT is parsed as a MIME message without a mail session; part 0 is the page.
		MimeMessage mht = new MimeMessage(null, new ByteArrayInputStream(export("MHT", report(viewId), "")));
		Multipart parts = (Multipart) mht.getContent();
		assertTrue(parts.getContentType().startsWith("multipart/related"));
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Olga Ivanova"));
		// the style sheets and images it shows travel with it
		assertTrue(parts.getCount() > 1);
		// Every part after the page must be a style sheet or a GIF image.
		for (int i = 1; i < parts.getCount(); i++)
			assertTrue(parts.getBodyPart(i).getContentType().matches("(text/css|image/gif).*"));
	}

	@Test
	public void pngAndJpegDrawTheReportsChart() throws Exception {
		for (String type : new String[] { "PNG", "JPEG" }) {
			// A new report per format, since createChart adds a chart to the report; the third
			// element of its answer is passed as the chartId.
			String clientId = report(viewId);
			JSONArray chart = (JSONArray) call("ClientReportService", "createChart", clientId, "column",
					"{chartType:'column',chart:{caption:'Customers',width:320,height:200},chartDatas:{fieldList:"
							+ "[{id:'name',axisType:'categories'},{id:'customer_id',axisType:'yAxis'}]}}");
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(export(type, clientId, "&chartId=" + chart.getString(2)
					+ "&width=300&height=150")));
			// The image takes the request's 300 by 150, not the 320 by 200 given to the chart.
			assertArrayEquals(new int[] { 300, 150 }, new int[] { image.getWidth(), image.getHeight() });
		}
	}

	@Test
	public void theExportShowsItsProgressAndIsCancelled() throws Exception {
		// the CSV export cancels its own statement, the others the report's query
		for (String type : new String[] { "CSV", "EXCEL" }) {
			String clientId = report(slowViewId);
			byte[][] out = new byte[1][];
			// The export runs on its own thread so this thread can poll and cancel it; the
			// one-element array carries the bytes out of the lambda.
			Thread export = new Thread(() -> out[0] = export(type, clientId, ""));
			long begin = System.currentTimeMillis();
			export.start();
			JSONObject status = null;
			// Polls every 50 ms until the status has a message or the export has already ended.
			while (export.isAlive() && (status == null || status.optString("message").isEmpty())) {
				Object s = call("ClientReportService", "getExportStatus");
				status = s instanceof JSONObject ? (JSONObject) s : null;
				Thread.sleep(50);
			}
			assertNotNull(status);
			// Progress is a fraction: at least 0 and below 1 while the export still runs.
			assertTrue(status.getDouble("progress") >= 0 && status.getDouble("progress") < 1);
			Thread.sleep(300);
			// Cancels the running export in this session; join then waits for the download to
			// return its answer.
			call("ClientReportService", "interruptExport");
			export.join();
			// ten rows of half a second: the cancelled query ended the export long before
			assertTrue(type, System.currentTimeMillis() - begin < 4000);
			String answer = new String(out[0], "UTF-8");
			assertTrue(answer, answer.startsWith("<script>parent.alert('Export failed"));
			// Once the export has ended, no status object remains.
			assertFalse(call("ClientReportService", "getExportStatus") instanceof JSONObject);
		}
	}

	@Test
	public void anExportIsRefusedWithItsReason() throws Exception {
		// XML is not an export type, and the answer is a script alert that names the type error.
		String answer = new String(export("XML", report(viewId), ""), "UTF-8");
		assertTrue(answer, answer.startsWith("<script>parent.alert('Export failed:Export type error"));
		// An unknown client id fails as well, with the same alert prefix.
		answer = new String(export("CSV", "NO_SUCH_REPORT", ""), "UTF-8");
		assertTrue(answer, answer.startsWith("<script>parent.alert('Export failed"));
		// without a login (CheckIsLoggedFilter)
		assertFalse(new ClientConnector(TestServer.url()).download("/vision/ExportServlet", "type=CSV&clientId=" + report(viewId),
				new ByteArrayOutputStream()));
	}
}
