package quararix.freequery.client.simplereport;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.freequery.metadata.DataFormatBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * Simple reports over views of the sample database: subtotals in the data and the report's HTML, quick filters, the
 * display formats, order rules, a view's warning on the rows it holds for, the cross-table filter of the configuration's
 * grid-data filter chain.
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

	private static JSONArray fields(String clientId) {
		return ((JSONObject) call("ClientReportService", "getQuery", clientId)).getJSONObject("reportBean").getJSONArray("fields");
	}

	/** The first page of the report with the setting's subtotals of its second field (the method) over its first. */
	private static JSONArray subtotals(String clientId, String setting, String method) {
		JSONObject subtotal = new JSONObject(setting);
		subtotal.put("XAxis", new JSONArray().put(fields(clientId).getJSONObject(0).getString("id")));
		subtotal.put("YAxis", new JSONArray().put(new JSONObject().put("id", fields(clientId).getJSONObject(1).getString("id")).put("type", method)));
		call("ClientReportService", "updateSubtotalSetting", clientId, subtotal);
		return (JSONArray) call("ClientReportService", "getRawReportData", clientId, 0);
	}

	@Test
	public void subtotalsOfEachRegionInTheDataAndTheHtml() {
		String clientId = report(SampleData.save(SampleData.textView("select region, customer_id from customers"), "regions"));
		// the report groups by the region; one subtotal row a region, details hidden, then the total
		JSONArray page = subtotals(clientId, "{subtotal:true,total:true,allTotal:true,subtotalDesc:'Sub',totalDesc:'All'}", "COUNT");
		assertEquals("East Sub|North Sub|South Sub|West Sub|All|", column(page, 0));
		assertEquals("3|3|2|2|10|", column(page, 1));
		String html = (String) call("ClientReportService", "getReportHTML", clientId);
		assertTrue(html, html.contains(">North&ensp;Sub</td>"));
	}

	@Test
	public void theAllTotalEndsTheLastPageThatItsSubtotalsLengthen() {
		String clientId = report(SampleData.save(SampleData.textView("select region, customer_id from customers"), "regionsOnAPage"));
		// the 10 customers on one page of 12; with the 4 subtotal rows the page holds 14, and it is still the last
		call("ClientReportService", "setRowsPerPage", clientId, 12);
		JSONArray page = subtotals(clientId, "{subtotal:true,total:true,allTotal:true,showdetail:true,subtotalDesc:'Sub',totalDesc:'All'}", "COUNT");
		assertEquals(15, page.length());
		assertEquals("All", page.getJSONArray(14).getJSONObject(0).optString("displayValue"));
	}

	/** a text view of each order's region and id, the id typed as a number */
	private static String ordersByRegion(String where) {
		String view = SampleData.textView("select c.region, o.order_id from orders o join customers c using (customer_id)" + where);
		call("BusinessViewService", "setOutputFieldInfo", view,
				((JSONArray) call("BusinessViewService", "getOutputFieldList", view)).getJSONObject(1).getString("id"), "dataType", "INTEGER");
		return view;
	}

	@Test
	public void subtotalsCountAndSumTheOrdersOfEachRegion() {
		String clientId = report(SampleData.save(ordersByRegion(""), "ordersByRegion"));
		JSONArray page = subtotals(clientId, "{subtotal:true,total:true,subtotalDesc:'Sub',totalDesc:'All'}", "COUNT");
		assertEquals("9|7|4|4|24|", column(page, 1));
		// the details shown: 24 orders, a subtotal after each region's, the total
		page = subtotals(clientId, "{subtotal:true,total:true,showdetail:true,subtotalDesc:'Sub',totalDesc:'All'}", "SUM");
		assertEquals(29, page.length());
		StringBuilder sums = new StringBuilder();
		for (int i = 0; i < page.length(); i++) {
			String label = page.getJSONArray(i).getJSONObject(0).optString("displayValue");
			if (!label.matches("East|North|South|West"))
				sums.append(label).append(' ').append(page.getJSONArray(i).getJSONObject(1).optString("displayValue")).append('|');
		}
		assertEquals("East Sub 117|North Sub 87|South Sub 48|West Sub 48|All 300|", sums.toString());
	}

	@Test
	public void subtotalsOfAViewWithoutRowsGiveTheTotalRowOnly() {
		String clientId = report(SampleData.save(ordersByRegion(" where o.order_id < 0"), "noOrdersByRegion"));
		// no group, so no subtotal row; the average of no rows is no error
		assertEquals("All|", column(subtotals(clientId, "{subtotal:true,total:true,subtotalDesc:'Sub',totalDesc:'All'}", "AVG"), 0));
	}

	@Test
	public void aQuickFilterOfAListInParentheses() {
		String clientId = report(SampleData.save(SampleData.textView("select region, name from customers"), "customersOfRegions"));
		call("ClientReportService", "setAutoCondition", clientId, fields(clientId).getJSONObject(0).getString("id"), " in ", "(North,West)");
		// the three northern and two western customers
		assertEquals(5, ((JSONArray) call("ClientReportService", "getRawReportData", clientId, 0)).length());
	}

	@Test
	public void aQuickFilterOfADateWrittenWithApostrophes() {
		String view = SampleData.textView("select name, joined from customers");
		call("BusinessViewService", "setOutputFieldInfo", view,
				((JSONArray) call("BusinessViewService", "getOutputFieldList", view)).getJSONObject(1).getString("id"), "dataType", "DATE");
		String clientId = report(SampleData.save(view, "customersJoined"));
		// MariaDB takes any punctuation between the parts of a date: 2021'01'15 is 2021-01-15
		call("ClientReportService", "setAutoCondition", clientId, fields(clientId).getJSONObject(1).getString("id"), " = ", "2021'01'15");
		assertEquals("Anna Berg|", column((JSONArray) call("ClientReportService", "getRawReportData", clientId, 0), 0));
	}

	/** A long takes the prebuilt format of its type's default, the integer one, and a report shows it whole. */
	@Test
	public void aLongTakesThePrebuiltDefaultFormat() {
		DataFormatBO format = new DataFormatBO();
		format.initDbFormatMap(Arrays.asList("null:LONG"));
		assertEquals(new DataFormatBO().formatInteger(1234, null), format.formatLong(1234L, null));
		DAOModule.getInstance().doCommit();
		// a long beyond the range of an int, in a report, with thousands separators and no decimals
		String view = SampleData.textView("select cast(3000000000 as signed) as n");
		call("BusinessViewService", "setOutputFieldInfo", view,
				((JSONArray) call("BusinessViewService", "getOutputFieldList", view)).getJSONObject(0).getString("id"), "dataType", "LONG");
		String clientId = report(SampleData.save(view, "aLong"));
		assertEquals("3,000,000,000|", column((JSONArray) call("ClientReportService", "getRawReportData", clientId, 0), 0));
	}

	@Test
	public void anOrderRuleOrdersTheViewAndTheReport() {
		JSONObject rule = new JSONObject("{name:'status_rank',alias:'Status rank',matchField:'s',orderField:'k',type:'ASC'}");
		rule.put("dataSourceId", SampleData.DS);
		rule.put("define", "select 'SHIPPED' as s, 1 as k union select 'OPEN', 2 union select 'CANCELLED', 3");
		String ruleId = (String) call("OrderRuleService", "createOrderRule", rule, "ORDERRULES");
		String ranked = "SHIPPED|".repeat(14) + "OPEN|".repeat(5) + "CANCELLED|".repeat(5);
		// the view's field ordered by the rule, the view loaded as the SDK loads it
		String clientId = SampleData.textView("select status from orders");
		call("BusinessViewService", "setOutputFieldInfo", clientId,
				((JSONArray) call("BusinessViewService", "getOutputFieldList", clientId)).getJSONObject(0).getString("id"), "orderby", ruleId);
		JSONArray rows = SampleData.run(SampleData.save(clientId, "rankedStatuses"), 50).getJSONArray(1);
		StringBuilder statuses = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			statuses.append(rows.getJSONArray(i).getString(0)).append('|');
		assertEquals(ranked, statuses.toString());
		// a report's column ordered by the rule
		String report = report(SampleData.save(SampleData.textView("select status from orders"), "statuses"));
		call("ClientReportService", "setOrderByType", report, fields(report).getJSONObject(0).getString("id"), ruleId);
		assertEquals(ranked, column((JSONArray) call("ClientReportService", "getRawReportData", report, 0), 0));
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
