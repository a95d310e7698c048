/*
 * Checks, through the remote services of a running server, the resources that a data source lends
 * to business views: calculated fields, filters, transform rules, order rules, masking rules with
 * their user ranges, and parameters. Each test creates its resource with call and reads it back.
 * It then builds a business view that uses the resource and checks the rows or display values that
 * view returns. Views come from two helpers: visualView builds a visual query from field ids and
 * an optional where expression, and maskedNames puts a masking rule on the one field of a text
 * view.
 */
package quararix.freequery.client;

import static org.junit.Assert.*;
import static quararix.freequery.SampleData.call;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * The resources of a data source that business views use, made through their services: calculated
 * fields, filters, transform rules, order rules, masking rules (and the users they apply to) and parameters.
 */
public class DataSourceResourcesTest {

	/**
	 * JUnit runs this once before any test of the class, so the connector that SampleData sets up
	 * is ready before the first call.
	 */
	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
	}

	/** A visual query of the fields (and the where expression), saved; returns its id. */
	private static String visualView(String name, String where, String... fieldIds) {
		// createBusinessView returns a pair: element 0 is the client id of the editing session and
		// element 1 the view's query, whose id the select field and where calls below address.
		JSONArray bv = (JSONArray) call("BusinessViewService", "createBusinessView", SampleData.DS, false);
		String clientId = bv.getString(0);
		String queryId = bv.getJSONObject(1).getString("id");
		// Fields are selected in the order given, so column i of a result row is fieldIds[i]; in
		// calculatedFieldAndFilterInAVisualQuery column 1 is the calculated field.
		for (String fieldId : fieldIds)
			call("BusinessViewService", "createSelectField", clientId, queryId, fieldId);
		// A null where leaves the expression unset; otherwise it is in the token form the server
		// reads, such as ^I_<filter id>^ for a saved filter.
		if (where != null)
			call("BusinessViewService", "setWhereExpression", clientId, queryId, where);
		// Saving under name gives the view id that rows, openLoadDataView and the other calls
		// take.
		return SampleData.save(clientId, name);
	}

	private static JSONArray rows(String viewId) {
		// Runs the saved view with 50 as its row argument and keeps element 1 of the result, the
		// array of row arrays; element 0 holds metadata such as totalRowCount.
		return SampleData.run(viewId, 50).getJSONArray(1);
	}

	@Test
	public void calculatedFieldAndFilterInAVisualQuery() {
		// The expression names a column by a ^C_<field id>^ token; the id returned here is later
		// passed to visualView as a select field id, just like a plain field id.
		String calc = (String) call("CalcFieldService", "createCaclField", SampleData.DS, SampleData.folder("CALC_FIELDS"), "upper_city",
				"City (upper case)", "STRING", "", "", "upper(^C_FIELD.sample.null.customers.city^)", "", "NO", true);
		assertEquals("upper_city", ((JSONObject) call("CalcFieldService", "getCalcFieldById", calc)).getString("name"));
		String filter = (String) call("FilterService", "createFilter", SampleData.folder("FILTERS"), SampleData.DS, null, "north",
				"North", "", "LOCAL", "^C_FIELD.sample.null.customers.region^ = 'North'", "COMMON");
		// The filter's expression is stored as given, which getExpression confirms word for word.
		assertEquals("^C_FIELD.sample.null.customers.region^ = 'North'", call("FilterService", "getExpression", filter));

		// The where expression refers to the filter by ^I_<id>^ rather than repeating its
		// condition, so the view's rows depend on the saved filter.
		String id = visualView("north_cities", "^I_" + filter + "^", "FIELD.sample.null.customers.name", calc);
		JSONArray rows = rows(id);
		assertTrue(rows.length() > 0);
		// Column 1 is the calculated field; each value must equal its own upper-case form, so
		// "Oslo" would fail where "OSLO" passes.
		for (int i = 0; i < rows.length(); i++)
			assertEquals(rows.getJSONArray(i).getString(1).toUpperCase(), rows.getJSONArray(i).getString(1));
	}

	@Test
	public void transformRuleShowsTheMappedValue() {
		// A CONSTLIST rule's definition is a JSON list of [stored value, shown value] pairs, so
		// OPEN maps to Open order.
		String rule = (String) call("TransformRuleService", "createTransformRule", SampleData.DS, "ADVANCED_SECURITY", "status_names",
				"Status names", "", "CONSTLIST", "[[\"OPEN\",\"Open order\"],[\"SHIPPED\",\"Shipped\"]]", "");
		assertEquals("CONSTLIST", ((JSONObject) call("TransformRuleService", "getTransformRuleById", rule)).getString("ruleType"));

		String clientId = SampleData.textView("select order_id, status from orders where order_id = 13");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		// The select list is order_id, status, so output field 1 is status and the rule goes on
		// that column by its field id.
		call("BusinessViewService", "setOutputFieldInfo", clientId, fields.getJSONObject(1).getString("id"), "transformRule", rule);
		String id = SampleData.save(clientId, "order13");
		// the report shows the mapped text; the raw value stays
		JSONObject meta = (JSONObject) call("BusinessViewService", "openLoadDataView", id, null, 50, false);
		JSONObject cell = ((JSONArray) call("ClientReportService", "getRawReportData", meta.getString("clientId"), 0)).getJSONArray(0).getJSONObject(1);
		assertEquals("Open order", cell.getString("displayValue"));
		// rows returns plain values, so the same cell still reads OPEN: the rule changes the
		// display value, not the raw value.
		assertEquals("OPEN", rows(id).getJSONArray(0).getString(1));
	}

	@Test
	public void orderRuleOrdersByItsDefinition() {
		JSONObject rule = new JSONObject();
		rule.put("name", "status_order");
		rule.put("alias", "Status order");
		rule.put("dataSourceId", SampleData.DS);
		// The definition is SQL yielding matchField s and orderField k; with type DESC the matched
		// values come out by k descending: CANCELLED (3), OPEN (2), SHIPPED (1), as the next
		// assertion checks.
		rule.put("define", "select 'SHIPPED' as s, 1 as k union select 'OPEN', 2 union select 'CANCELLED', 3");
		rule.put("matchField", "s");
		rule.put("orderField", "k");
		rule.put("type", "DESC");
		String id = (String) call("OrderRuleService", "createOrderRule", rule, "ORDERRULES");
		assertEquals("[\"CANCELLED\",\"OPEN\",\"SHIPPED\"]", call("OrderRuleService", "getOrderRuleMatchData", id).toString());
		// The same JSON again, with the same name, must be refused with a message starting
		// SYSRES_DUPLICATE_NAME; fail() is reached only if the call returns.
		try {
			call("OrderRuleService", "createOrderRule", rule, "ORDERRULES");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("SYSRES_DUPLICATE_NAME"));
		}
	}

	/** A text view of two customer names with the masking rule on its field; returns the names. */
	private static JSONArray maskedNames(String rule, String viewName) {
		// Customers 1 and 2 in id order, so elements 0 and 1 of the returned array always belong
		// to the same two people.
		String clientId = SampleData.textView("select name from customers where customer_id in (1, 2) order by customer_id");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		// The view has the single output field name, so field 0 is the one that gets the masking
		// rule.
		call("BusinessViewService", "setOutputFieldInfo", clientId, fields.getJSONObject(0).getString("id"), "maskingRule", rule);
		String id = SampleData.save(clientId, viewName);
		JSONArray rows = rows(id);
		// Flattens the first column of the first two rows into a two-element array, such as ["Anna
		// Berg","Li Wei"] when nothing is masked.
		return new JSONArray().put(rows.getJSONArray(0).getString(0)).put(rows.getJSONArray(1).getString(0));
	}

	/** A masking rule for everybody (applicable 0 with an empty scope: everybody is outside it). */
	private static String maskingRule(String name, String content) {
		// Delegates with disabled 0 and a range holding only applicable 0; the tests rely on this
		// range to mask the names read through the connection that call uses.
		return maskingRule(name, content, 0, new JSONObject().put("applicable", 0));
	}

	private static String maskingRule(String name, String content, int disabled, JSONObject range) {
		JSONObject rule = new JSONObject();
		rule.put("name", name);
		rule.put("alias", name);
		rule.put("content", content);
		rule.put("disabled", disabled);
		// apply is 1 for every rule made here; only content, disabled and range vary between
		// rules.
		rule.put("apply", 1);
		// save returns a wrapper object, and the id the views need sits under its maskingRule key.
		JSONObject bo = (JSONObject) call("MaskingRuleService", "save", rule, range, "ADVANCED_SECURITY");
		return bo.getJSONObject("maskingRule").getString("id");
	}

	@Test
	public void maskingRulesChangeTheValuesOfTheirFields() {
		// customers 1 and 2: Anna Berg and Li Wei
		String mask = maskingRule("mask", "{\"name\":\"MASK\",\"maskBefore\":1,\"maskAfter\":1,\"maskChar\":\"*\"}");
		// MASK with maskBefore 1 and maskAfter 1 keeps the first and last characters: Anna Berg
		// has 9, so A and g stay and the 7 between them, space included, become *, giving
		// A*******g.
		assertEquals("A*******g", maskedNames(mask, "masked1").getString(0));
		String regex = maskingRule("regex", "{\"name\":\"REGEX_REPLACE\",\"regex\":\"[aeiou]\",\"regexChar\":\"_\"}");
		// REGEX_REPLACE swaps each match of [aeiou] for _: in Anna Berg the lower-case a and e
		// change while the capital A stays, giving Ann_ B_rg.
		assertEquals("Ann_ B_rg", maskedNames(regex, "masked2").getString(0));
		// every value replaced by the same text
		String replace = maskingRule("replace", "{\"name\":\"CHAR_REPLACE\",\"replaceChar\":\"***\"}");
		// CHAR_REPLACE with replaceChar *** replaces the whole value, whatever its length, so both
		// names read ***.
		JSONArray names = maskedNames(replace, "masked3");
		assertEquals("***", names.getString(0));
		assertEquals("***", names.getString(1));
	}

	@Test
	public void aMaskingRuleMasksOnlyTheUsersInItsRangeAndNotWhenDisabled() {
		// the built-in user "user" only
		JSONObject range = new JSONObject("{applicable:1,users:[{id:'USER',name:'user'}],roles:[],groups:[]}");
		String clientId = SampleData.textView("select name from customers where customer_id in (1, 2) order by customer_id");
		// Field 0, name, gets a CHAR_REPLACE rule whose range has applicable 1 and lists the
		// single user USER.
		call("BusinessViewService", "setOutputFieldInfo", clientId, ((JSONArray) call("BusinessViewService", "getOutputFieldList", clientId))
				.getJSONObject(0).getString("id"), "maskingRule", maskingRule("users", "{\"name\":\"CHAR_REPLACE\",\"replaceChar\":\"?\"}", 0, range));
		String id = SampleData.save(clientId, "maskedForUser");
		// A separate connector logged in as user, so the rule's range is tested against a session
		// inside it.
		ClientConnector user = new ClientConnector(TestServer.url());
		assertTrue(user.open("user", "user"));
		// The clientId from openLoadDataView is passed to loadViewData on the same user connector;
		// both of that user's names come back as ?.
		JSONObject meta = (JSONObject) user.remoteInvoke("BusinessViewService", "openLoadDataView", new Object[] { id, null, 50, true }).getResult();
		assertEquals("[[\"?\"],[\"?\"]]", user.remoteInvoke("BusinessViewService", "loadViewData", new Object[] { meta.getString("clientId"), 0 })
				.getResult().toString());
		// Read through rows, the same view shows the real names, because that connection is
		// outside the rule's range.
		assertEquals("[[\"Anna Berg\"],[\"Li Wei\"]]", rows(id).toString());
		// disabled, a rule for everybody masks nobody
		String off = maskingRule("off", "{\"name\":\"CHAR_REPLACE\",\"replaceChar\":\"?\"}", 1, new JSONObject().put("applicable", 0));
		assertEquals("[\"Anna Berg\",\"Li Wei\"]", maskedNames(off, "maskedOff").toString());
	}

	@Test
	public void aTreeParametersRootNodesAreItsRootValues() {
		// A DROPDOWNTREE parameter whose root list holds only North; the Oslo lists in the other
		// slots do not turn up among the roots, as the assertions show.
		String tree = (String) call("ParamService", "createParam", SampleData.DS, SampleData.DS, "regionTree", "Region tree", "", "STRING",
				"CONSTLIST", "[[\"Oslo\",\"Oslo\"]]", "CONSTLIST", "[[\"Oslo\",\"Oslo\"]]", true, false, "DROPDOWNTREE", "{}",
				"CONSTLIST", "[[\"North\",\"North\"]]", null, null, false, null, null);
		JSONArray roots = ((JSONObject) call("ParamService", "getParamRootValue", tree)).getJSONArray("data");
		assertEquals(1, roots.length());
		// Each row of data is an array of cells with a value key; cell 0 of row 0 holds the root's
		// value.
		assertEquals("North", roots.getJSONArray(0).getJSONObject(0).getString("value"));
	}

	@Test
	public void aMultiValueParameterWithQuotesSelectsTheRowsOfItsValues() {
		// One choice, O'Brien, holds a quote that must survive when the value is put into the
		// second parameter's SQL.
		String names = (String) call("ParamService", "createParam", SampleData.DS, SampleData.DS, "names", "Names", "", "STRING", "CONSTLIST",
				"[[\"O'Brien\",\"O'Brien\"],[\"Li Wei\",\"Li Wei\"]]", "CONSTLIST", "[[\"Li Wei\",\"Li Wei\"]]", true, false, "COMBOBOX", "{}",
				null, null, null, null, true, null, null);
		// a parameter whose choices depend on the values of the first
		String picked = (String) call("ParamService", "createParam", SampleData.DS, SampleData.DS, "picked", "Picked", "", "STRING", "SQL",
				"select n, n from (select 'O''Brien' as n union all select 'Li Wei' union all select 'Anna') t where n in (^P_" + names + "^) order by n",
				"CONSTLIST", "[[\"Anna\",\"Anna\"]]", true, false, "COMBOBOX", "{}", null, null, null, null, false, null, null);
		// The map from the first parameter's id to the comma-separated list fills ^P_<id>^ in the
		// SQL, whose literal is written 'O''Brien'; both names match, Anna does not, and order by
		// n puts Li Wei before O'Brien.
		JSONArray data = ((JSONObject) call("ParamService", "getParamStandGridDatabyParamValue", picked, new JSONObject().put(names, "O'Brien,Li Wei")))
				.getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals("Li Wei", data.getJSONArray(0).getJSONObject(0).getString("value"));
		assertEquals("O'Brien", data.getJSONArray(1).getJSONObject(0).getString("value"));
	}
}
