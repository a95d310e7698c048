/*
 * Calls the server's web services the way an outside client would. Each test makes a fresh client,
 * logs in as admin through UserManagerService and then calls other services on the same client, so
 * the tests rely on the session cookie being kept across endpoints. Views, reports and parameters
 * are prepared through SampleData's JSON connector and read back through the web services. call()
 * returns an operation's answer element, send() is for void operations, and value(), rows() and
 * values() pull texts out of the answer for comparison.
 */
package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.service.simplereport.ParamBean;
import quararix.usermanager.UserManagerErrorCode;

/**
 * The web services through AxisServlet, called with Axis2's RPC client: each client is one HTTP
 * session, logged in through the user manager's service.
 */
public class WebServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the server and creates the sample data source once per JVM; the tests below use
		// it through SampleData.DS.
		SampleData.connector();
	}

	private static RPCServiceClient client() throws AxisFault {
		RPCServiceClient client = new RPCServiceClient();
		// With session management on, the client sends its session cookie back, so a login holds
		// for its later calls; each new client starts unlogged.
		client.getOptions().setManageSession(true);
		return client;
	}

	/** The answer of the operation of the service at /services/service. */
	private static OMElement call(RPCServiceClient client, String service, String method, Object... args) throws AxisFault {
		// The endpoint is set on every call, so one client, and its session, can reach several
		// services.
		client.getOptions().setTo(new EndpointReference(TestServer.url() + "/services/" + service));
		return client.invokeBlocking(new QName("http://quararix/" + service, method), args);
	}

	/** A void operation: it answers only a fault. */
	private static void send(RPCServiceClient client, String service, String method, Object... args) throws AxisFault {
		client.getOptions().setTo(new EndpointReference(TestServer.url() + "/services/" + service));
		// invokeRobust waits for no answer element; a fault still comes back as an AxisFault.
		client.invokeRobust(new QName("http://quararix/" + service, method), args);
	}

	/** The text of the element's child of that name. */
	private static String value(OMElement element, String name) {
		// Returns the first child with that local name, or null when there is none.
		for (Iterator<?> it = element.getChildElements(); it.hasNext();) {
			OMElement child = (OMElement) it.next();
			if (child.getLocalName().equals(name))
				return child.getText();
		}
		return null;
	}

	/** The items of each returned list: their texts, or their cell's text. */
	private static List<List<String>> rows(OMElement answer, String cell) {
		// Each child of the answer is one list and each of its items a row entry. With cell null
		// an item's own text is taken; otherwise the text of its child named cell. Two lists of
		// two items give e.g. [[4, John Smith], [6, Paul Martin]].
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Iterator<?> it = answer.getChildElements(); it.hasNext();) {
			List<String> row = new ArrayList<String>();
			for (Iterator<?> items = ((OMElement) it.next()).getChildElements(); items.hasNext();) {
				OMElement item = (OMElement) items.next();
				row.add(cell == null ? item.getText() : value(item, cell));
			}
			rows.add(row);
		}
		return rows;
	}

	private static void assertNotLoggedIn(RPCServiceClient client, String service, String method, Object... args) {
		try {
			call(client, service, method, args);
			fail(method + " without a login");
		} catch (AxisFault e) {
			// The fault text carries the server's exception class and the user manager's
			// not-logged-in code.
			assertEquals("quararix.QuararixException: " + UserManagerErrorCode.USER_NOT_LOGIN, e.getMessage());
		}
	}

	/**
	 * login answers whether the password is right; the session's later calls run as its user, until
	 * logout. Without a login, only the login calls answer, from the first call on.
	 */
	@Test
	public void userManagerLogsInReadsAndListsUsers() throws Exception {
		RPCServiceClient client = client();
		// Refused before any login, on the session's very first call.
		assertNotLoggedIn(client, "UserManagerService", "getUserByName", "admin");
		// isLogged and login answer without a login; isLogged gives false.
		assertEquals("false", call(client, "UserManagerService", "isLogged").getFirstElement().getText());
		assertEquals("false", call(client, "UserManagerService", "login", "admin", "wrong").getFirstElement().getText());
		// A failed login leaves the session unlogged.
		assertNotLoggedIn(client, "UserManagerService", "getAllUsers");

		assertEquals("true", call(client, "UserManagerService", "login", "admin", TestServer.ADMIN_PASSWORD).getFirstElement().getText());
		OMElement admin = call(client, "UserManagerService", "getUserByName", "admin").getFirstElement();
		assertEquals("ADMIN", value(admin, "id"));
		assertEquals("Administrator", value(admin, "alias"));
		List<String> names = new ArrayList<String>();
		for (Iterator<?> it = call(client, "UserManagerService", "getAllUsers").getChildElements(); it.hasNext();)
			names.add(value((OMElement) it.next(), "name"));
		assertEquals("[admin, user, service]", names.toString());
		// another session is not logged in
		assertNotLoggedIn(client(), "UserManagerService", "getUserById", "ADMIN");

		assertEquals("true", call(client, "UserManagerService", "logout").getFirstElement().getText());
		assertEquals("false", call(client, "UserManagerService", "isLogged").getFirstElement().getText());
		// After logout the same session is refused again.
		assertNotLoggedIn(client, "UserManagerService", "getUserById", "ADMIN");
	}

	/**
	 * Fails the test at once if the admin login is refused.
	 */
	private static RPCServiceClient admin() throws AxisFault {
		RPCServiceClient client = client();
		assertEquals("true", call(client, "UserManagerService", "login", "admin", TestServer.ADMIN_PASSWORD).getFirstElement().getText());
		return client;
	}

	@Test
	public void aViewsRows() throws Exception {
		String viewId = SampleData.save(SampleData.textView("select customer_id, name from customers where region = 'West' order by customer_id"), "west");
		RPCServiceClient client = admin();
		// Arguments: view id, no parameters, 10 rows per page, true; only two customers are in
		// region West.
		OMElement meta = call(client, "BusinessViewService", "openLoadDataView", viewId, null, 10, true).getFirstElement();
		assertEquals("2", value(meta, "totalRowCount"));
		String clientId = value(meta, "clientId");
		// Page 0 of the loaded view; the items are plain texts, so cell is null.
		assertEquals("[[4, John Smith], [6, Paul Martin]]", rows(call(client, "BusinessViewService", "loadViewData", clientId, 0), null).toString());
		// Frees the server-side load state of clientId.
		send(client, "BusinessViewService", "closeLoadDataView", clientId);
	}

	@Test
	public void aReportsRows() throws Exception {
		String viewId = SampleData.save(SampleData.textView("select order_id, status from orders where status = 'OPEN' order by order_id"), "open");
		// The report is created and saved through the JSON connector and only read through the web
		// service.
		String clientId = ((JSONObject) SampleData.call("ClientReportService", "createSimpleReport")).getString("clientId");
		SampleData.call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		String reportId = (String) SampleData.call("ClientReportService", "saveAs", clientId, "openOrders", "Open orders", "", SampleData.folder("BUSINESSVIEWS"));

		RPCServiceClient client = admin();
		String queryId = value(call(client, "SimpleReportService", "openQuery", reportId).getFirstElement(), "clientId");
		// Five orders are OPEN; the total comes as text.
		assertEquals("5", call(client, "SimpleReportService", "getTotalRows", queryId).getFirstElement().getText());
		// Report rows are items whose displayValue child holds the cell text.
		assertEquals("[[3, OPEN], [8, OPEN], [13, OPEN], [18, OPEN], [23, OPEN]]",
				rows(call(client, "SimpleReportService", "getReportDataWS", queryId, 0), "displayValue").toString());
		// Closes the query opened by openQuery.
		send(client, "SimpleReportService", "closeQuery", queryId);
	}

	/** The values of the children of that name of each returned item, sorted. */
	private static List<String> values(OMElement answer, String name) {
		// Sorted so the comparison does not depend on the order the service returns.
		List<String> values = new ArrayList<String>();
		for (Iterator<?> it = answer.getChildElements(); it.hasNext();)
			values.add(value((OMElement) it.next(), name));
		Collections.sort(values);
		return values;
	}

	/**
	 * The parameters of a report with a parameter, and its rows for a parameter value given in the
	 * call: a list argument goes as an array in an array (one element, its items as children).
	 */
	@Test
	public void aReportsParametersAndItsRowsForValuesOfTheCall() throws Exception {
		// The view's SQL below refers to this parameter as ^P_ followed by its id.
		String paramId = (String) SampleData.call("ParamService", "createParam", SampleData.DS, SampleData.DS, "wsregion", "Region", "",
				"STRING", "SQL", "select distinct region from customers order by region", "CONSTLIST", "[[\"North\",\"North\"]]", true,
				false, "COMBOBOX", "{}", null, null, null, null, false, null, null);
		String viewId = SampleData.save(SampleData.textView("select customer_id, name from customers where region = ^P_" + paramId
				+ "^ order by customer_id"), "wsregion");
		String clientId = ((JSONObject) SampleData.call("ClientReportService", "createSimpleReport")).getString("clientId");
		SampleData.call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		String reportId = (String) SampleData.call("ClientReportService", "saveAs", clientId, "byRegion", "By region", "", SampleData.folder("BUSINESSVIEWS"));

		RPCServiceClient client = admin();
		String queryId = value(call(client, "SimpleReportService", "openQuery", reportId).getFirstElement(), "clientId");
		OMElement param = call(client, "SimpleReportService", "getParameterListWS", queryId).getFirstElement();
		assertEquals("OutputParameter." + viewId + ".wsregion", value(param, "id"));
		assertEquals("Region", value(param, "alias"));
		// getReportDataWS2 below takes the report id and the values itself, so the query is no
		// longer needed.
		send(client, "SimpleReportService", "closeQuery", queryId);
		ParamBean west = new ParamBean();
		west.setId("OutputParameter." + viewId + ".wsregion");
		west.setValue("West");
		west.setDisplayValue("West");
		// With West as the value the rows match those of the West view in aViewsRows.
		assertEquals("[[4, John Smith], [6, Paul Martin]]", rows(call(client, "SimpleReportService", "getReportDataWS2", reportId,
				new Object[] { new ParamBean[] { west } }), "displayValue").toString());
	}

	/**
	 * Departments, roles and functions as their JSON answers show them (a parent that Hibernate
	 * loads lazily too), a set of users, and lists of ids as arguments.
	 */
	@Test
	public void departmentsRolesAndFunctions() throws Exception {
		RPCServiceClient client = admin();
		// The new department's id comes back as text and becomes the parent of WS_WEST.
		String sales = call(client, "UserManagerService", "createDepartment", "DEPARTMENT", "wssales", "WS Sales", "", "WS1").getFirstElement().getText();
		call(client, "UserManagerService", "createDepartmentById", sales, "WS_WEST", "wswest", "WS West", "", "WS2");
		// The parent of WS_WEST is read back as the department created first.
		assertEquals("WS Sales", value(call(client, "UserManagerService", "getParentDepartment", "WS_WEST").getFirstElement(), "alias"));
		// Only the department created under sales, with code WS2, is listed.
		assertEquals("[WS2]", values(call(client, "UserManagerService", "getSubDepartments", sales), "departmentCode").toString());
		String role = call(client, "UserManagerService", "createRole", "wsanalyst", "WS Analyst", "", sales, "{}").getFirstElement().getText();
		assertEquals("WS Analyst", value(call(client, "UserManagerService", "getRoleById", role).getFirstElement(), "alias"));

		String ann = call(client, "UserManagerService", "createUser", sales, "wsann", "WS Ann", "", "pw-ann", true).getFirstElement().getText();
		String bob = call(client, "UserManagerService", "createUser", "WS_WEST", "wsbob", "WS Bob", "", "pw-bob", true).getFirstElement().getText();
		// The id array is wrapped in Object[] so it goes as one list argument.
		call(client, "UserManagerService", "assignUsersToRole", role, new Object[] { new String[] { ann, bob } });
		// One user from each department; the names are sorted by values().
		assertEquals("[wsann, wsbob]", values(call(client, "UserManagerService", "getAllUsersOfRole", role), "name").toString());
		call(client, "UserManagerService", "setFunctionsOfRole", role, new Object[] { new String[] { "MAP_EDITOR", "UI_SETTING" } });
		// The role's functions are read back as set.
		assertEquals("[MAP_EDITOR, UI_SETTING]", values(call(client, "UserManagerService", "getFunctionsOfRole", role), "id").toString());

		// Cleanup removes users and role first, then the child department before its parent.
		call(client, "UserManagerService", "deleteUser", ann);
		call(client, "UserManagerService", "deleteUser", bob);
		call(client, "UserManagerService", "deleteRole", role);
		call(client, "UserManagerService", "deleteDepartment", "WS_WEST");
		call(client, "UserManagerService", "deleteDepartment", sales);
	}

	/**
	 * A data source created through the service (no alias: its name stands for it); its tables become
	 * those of the schema: its tables and view, and its procedure.
	 */
	@Test
	public void aDataSourcesTables() throws Exception {
		RPCServiceClient client = admin();
		// No alias is given; the returned id is "DS." plus the name.
		String ds = call(client, "DataSourceService", "createDataSourceWS", "wssample", "quararix", "quararix", 5, "MYSQL",
				"org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/sampledb").getFirstElement().getText();
		assertEquals("DS.wssample", ds);
		// Void call: selects the tables of schema sampledb for the new data source.
		send(client, "DataSourceService", "synchTablesToDataSource", ds, "sampledb");
		// Each entry is an array: element 0 an object with the name, element 2 the kind.
		JSONArray selected = (JSONArray) SampleData.call("DataSourceService", "getSelectedTables", ds);
		List<String> tables = new ArrayList<String>();
		for (int i = 0; i < selected.length(); i++)
			tables.add(selected.getJSONArray(i).getJSONObject(0).getString("name") + ":" + selected.getJSONArray(i).getString(2));
		// The procedure's name carries its schema; tables and the view do not.
		assertEquals("[customers:TABLE, order_items:TABLE, order_totals:VIEW, orders:TABLE, products:TABLE, sampledb.orders_of_status:PROC]",
				tables.toString());
	}
}
