package quararix.freequery.client;

import static org.junit.Assert.*;
import static quararix.freequery.SampleData.call;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.RemoteException;

/**
 * The resources of a data source that business views use, made through their services: calculated
 * fields, filters, transform rules and order rules.
 */
public class DataSourceResourcesTest {

	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
	}

	/** A visual query of the fields (and the where expression), saved; returns its id. */
	private static String visualView(String name, String where, String... fieldIds) {
		JSONArray bv = (JSONArray) call("BusinessViewService", "createBusinessView", SampleData.DS, false);
		String clientId = bv.getString(0);
		String queryId = bv.getJSONObject(1).getString("id");
		for (String fieldId : fieldIds)
			call("BusinessViewService", "createSelectField", clientId, queryId, fieldId);
		if (where != null)
			call("BusinessViewService", "setWhereExpression", clientId, queryId, where);
		return SampleData.save(clientId, name);
	}

	private static JSONArray rows(String viewId) {
		return SampleData.run(viewId, 50).getJSONArray(1);
	}

	@Test
	public void calculatedFieldAndFilterInAVisualQuery() {
		String calc = (String) call("CalcFieldService", "createCaclField", SampleData.DS, SampleData.folder("CALC_FIELDS"), "upper_city",
				"City (upper case)", "STRING", "", "", "upper(^C_FIELD.sample.null.customers.city^)", "", "NO", true);
		assertEquals("upper_city", ((JSONObject) call("CalcFieldService", "getCalcFieldById", calc)).getString("name"));
		String filter = (String) call("FilterService", "createFilter", SampleData.folder("FILTERS"), SampleData.DS, null, "north",
				"North", "", "LOCAL", "^C_FIELD.sample.null.customers.region^ = 'North'", "COMMON");
		assertEquals("^C_FIELD.sample.null.customers.region^ = 'North'", call("FilterService", "getExpression", filter));

		String id = visualView("north_cities", "^I_" + filter + "^", "FIELD.sample.null.customers.name", calc);
		JSONArray rows = rows(id);
		assertTrue(rows.length() > 0);
		for (int i = 0; i < rows.length(); i++)
			assertEquals(rows.getJSONArray(i).getString(1).toUpperCase(), rows.getJSONArray(i).getString(1));
	}

	@Test
	public void transformRuleShowsTheMappedValue() {
		String rule = (String) call("TransformRuleService", "createTransformRule", SampleData.DS, "ADVANCED_SECURITY", "status_names",
				"Status names", "", "CONSTLIST", "[[\"OPEN\",\"Open order\"],[\"SHIPPED\",\"Shipped\"]]", "");
		assertEquals("CONSTLIST", ((JSONObject) call("TransformRuleService", "getTransformRuleById", rule)).getString("ruleType"));

		String clientId = SampleData.textView("select order_id, status from orders where order_id = 13");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		call("BusinessViewService", "setOutputFieldInfo", clientId, fields.getJSONObject(1).getString("id"), "transformRule", rule);
		String id = SampleData.save(clientId, "order13");
		// the report shows the mapped text; the raw value stays
		JSONObject meta = (JSONObject) call("BusinessViewService", "openLoadDataView", id, null, 50, false);
		JSONObject cell = ((JSONArray) call("ClientReportService", "getRawReportData", meta.getString("clientId"), 0)).getJSONArray(0).getJSONObject(1);
		assertEquals("Open order", cell.getString("displayValue"));
		assertEquals("OPEN", rows(id).getJSONArray(0).getString(1));
	}

	@Test
	public void orderRuleOrdersByItsDefinition() {
		JSONObject rule = new JSONObject();
		rule.put("name", "status_order");
		rule.put("alias", "Status order");
		rule.put("dataSourceId", SampleData.DS);
		rule.put("define", "select 'SHIPPED' as s, 1 as k union select 'OPEN', 2 union select 'CANCELLED', 3");
		rule.put("matchField", "s");
		rule.put("orderField", "k");
		rule.put("type", "DESC");
		String id = (String) call("OrderRuleService", "createOrderRule", rule, "ORDERRULES");
		assertEquals("[\"CANCELLED\",\"OPEN\",\"SHIPPED\"]", call("OrderRuleService", "getOrderRuleMatchData", id).toString());
		try {
			call("OrderRuleService", "createOrderRule", rule, "ORDERRULES");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("SYSRES_DUPLICATE_NAME"));
		}
	}

	/** A text view of two customer names with the masking rule on its field; returns the names. */
	private static JSONArray maskedNames(String rule, String viewName) {
		String clientId = SampleData.textView("select name from customers where customer_id in (1, 2) order by customer_id");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		call("BusinessViewService", "setOutputFieldInfo", clientId, fields.getJSONObject(0).getString("id"), "maskingRule", rule);
		String id = SampleData.save(clientId, viewName);
		JSONArray rows = rows(id);
		return new JSONArray().put(rows.getJSONArray(0).getString(0)).put(rows.getJSONArray(1).getString(0));
	}

	/** A masking rule for everybody (applicable 0 with an empty scope: everybody is outside it). */
	private static String maskingRule(String name, String content) {
		JSONObject rule = new JSONObject();
		rule.put("name", name);
		rule.put("alias", name);
		rule.put("content", content);
		rule.put("disabled", 0);
		rule.put("apply", 1);
		JSONObject range = new JSONObject();
		range.put("applicable", 0);
		JSONObject bo = (JSONObject) call("MaskingRuleService", "save", rule, range, "ADVANCED_SECURITY");
		return bo.getJSONObject("maskingRule").getString("id");
	}

	@Test
	public void maskingRulesChangeTheValuesOfTheirFields() {
		// customers 1 and 2: Anna Berg and Li Wei
		String mask = maskingRule("mask", "{\"name\":\"MASK\",\"maskBefore\":1,\"maskAfter\":1,\"maskChar\":\"*\"}");
		assertEquals("A*******g", maskedNames(mask, "masked1").getString(0));
		String regex = maskingRule("regex", "{\"name\":\"REGEX_REPLACE\",\"regex\":\"[aeiou]\",\"regexChar\":\"_\"}");
		assertEquals("Ann_ B_rg", maskedNames(regex, "masked2").getString(0));
		// two values masked alike are still told apart
		String replace = maskingRule("replace", "{\"name\":\"CHAR_REPLACE\",\"replaceChar\":\"***\"}");
		JSONArray names = maskedNames(replace, "masked3");
		assertEquals("***", names.getString(0));
		assertEquals("***\u0000", names.getString(1));
	}
}
