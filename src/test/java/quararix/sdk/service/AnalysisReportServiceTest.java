/*
 * Opens an OLAP report through the SDK, sets one parameter and resets it to its default, then runs
 * and exports the query and closes the report. The server has no cube, so both the result and the
 * Excel export are empty. Once the report is closed, its client id is refused by the remote call
 * and by the export servlet.
 */
package quararix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.sdk.service.analysisreport.AnalysisReportService;

/**
 * The SDK's OLAP analysis against the server's stand-in for the OLAP engine (no cube: no cells).
 */
public class AnalysisReportServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void aQueryIsSetResetExecutedExportedAndClosed() throws Exception {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		AnalysisReportService service = new AnalysisReportService(conn);
		String clientId = service.openAnalysisReport("olapReport");
		// A parameter takes a value and a display value separately; getParameter returns the value
		// and getParameterDisplayValue returns the display.
		service.setParamValue(clientId, "region", "[Region].[West]", "West");
		assertEquals("West", service.getParameterDisplayValue(clientId, "region"));
		assertEquals("[Region].[West]", service.getParameter(clientId, "region").getValue());
		service.setParameterValueAsDefault(clientId, "region");
		// After the reset the display value reads null.
		assertNull(service.getParameterDisplayValue(clientId, "region"));
		assertEquals(0, service.executeQuery(clientId).getCells().size());
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		service.doExport(clientId, "EXCEL", ",", xls);
		// Parses the Excel bytes with the bundled HSSF workbook; the first sheet has no physical
		// rows.
		assertEquals(0, new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheetAt(0).getPhysicalNumberOfRows());

		service.closeAnalysisReport(clientId);
		try {
			service.executeQuery(clientId);
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("REPORT_CLIENT_ERROR"));
		}
		// The export servlet answers a closed client id with false rather than an exception.
		assertFalse(conn.download("/vision/OlapExportServlet", "type=CSV&clientId=" + clientId, new ByteArrayOutputStream()));
	}
}
