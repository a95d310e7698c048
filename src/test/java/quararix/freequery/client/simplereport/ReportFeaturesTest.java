package quararix.freequery.client.simplereport;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * Simple reports over views of the sample database: subtotals in the data and the report's HTML, a view's
 * warning on the rows it holds for, the cross-table filter of the configuration's grid-data filter chain.
 */
public class ReportFeaturesTest {
	private static ClientConnector conn;

	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		conn = SampleData.connector();
	}

	private static String report(String view) {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, view, false);
		call("ClientReportService", "setRowsPerPage", clientId, 100);
		return clientId;
	}

	private static String column(JSONArray rows, int col) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			s.append(rows.getJSONArray(i).getJSONObject(col).optString("displayValue")).append('|');
		return s.toString();
	}

	@Test
	public void subtotalsOfEachRegionInTheDataAndTheHtml() {
		String clientId = report(SampleData.save(SampleData.textView("select region, customer_id from customers"), "regions"));
		JSONArray fields = ((JSONObject) call("ClientReportService", "getQuery", clientId)).getJSONObject("reportBean")
				.getJSONArray("fields");
		JSONObject setting = new JSONObject("{subtotal:true,total:true,allTotal:true,subtotalDesc:'Sub',totalDesc:'All'}");
		setting.put("XAxis", new JSONArray().put(fields.getJSONObject(0).getString("id")));
		setting.put("YAxis", new JSONArray().put(new JSONObject().put("id", fields.getJSONObject(1).getString("id")).put("type", "COUNT")));
		call("ClientReportService", "updateSubtotalSetting", clientId, setting);
		// the report groups by the region; one subtotal row a region, details hidden, then the total
		JSONArray page = (JSONArray) call("ClientReportService", "getRawReportData", clientId, 0);
		assertEquals("East Sub|North Sub|South Sub|West Sub|All|", column(page, 0));
		assertEquals("1|1|1|1|4|", column(page, 1));
		String html = (String) call("ClientReportService", "getReportHTML", clientId);
		assertTrue(html, html.contains(">North&ensp;Sub</td>"));
	}

	@Test
	public void aViewsWarningMarksTheRowsItHoldsFor() {
		String clientId = SampleData.textView("select region, name from customers order by customer_id");
		String region = ((JSONArray) call("BusinessViewService", "getOutputFieldList", clientId)).getJSONObject(0)
				.getString("referencedFieldId");
		String warning = (String) call("BusinessViewService", "createWarning", clientId, "west", "^C_" + region + "^ = 'West'",
				"{\"backColor\":\"#ff0000\",\"frontColor\":\"#ffffff\",\"columns\":{}}");
		String report = report(SampleData.save(clientId, "customersByRegion"));
		// rows 3 and 5 (from 0) are the western customers
		assertEquals("{\"3\":\"" + warning + "\",\"5\":\"" + warning + "\"}",
				((JSONArray) call("ClientReportService", "getReportData", report, 0)).get(1).toString());
		String html = (String) call("ClientReportService", "getReportHTML", report);
		assertTrue(html, html.contains("background-color:#ff0000;color:#ffffff;' realValue='Paul Martin'"));
		assertFalse(html, html.contains("background-color:#ff0000;color:#ffffff;' realValue='Sara Khan'"));
	}

	@Test
	public void theCrossTableFilterPivotsTheReportItAccepts() {
		String view = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select region, status, count(*) as n from customers join orders using (customer_id) group by region, status order by region, status",
				"balances", "balances", "", SampleData.folder("BUSINESSVIEWS"));
		String clientId = report(view);
		assertEquals(8, ((JSONArray) call("ClientReportService", "getRawReportData", clientId, 0)).length());
		// saved under the name the filter accepts: its first row stays, the rest one row a region
		String id = (String) call("ClientReportService", "saveAs", clientId, "cross", "月度余额分析报表", "", "DEFAULT_TREENODE");
		String opened = ((JSONObject) call("ClientReportService", "openQuery", id)).getString("clientId");
		call("ClientReportService", "setRowsPerPage", opened, 100);
		JSONArray page = (JSONArray) call("ClientReportService", "getRawReportData", opened, 0);
		assertEquals("East|East|North|South|West|", column(page, 0));
		assertEquals("CANCELLED:;OPEN:;SHIPPED:7.00;", page.getJSONArray(2).getJSONObject(2).getString("displayValue"));
	}
}
