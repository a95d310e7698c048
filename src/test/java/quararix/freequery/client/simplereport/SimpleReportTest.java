/*
 * Starts the test server, registers a sample data source with its catalog folders, and then, as
 * admin over a ClientConnector, creates a region parameter and a raw SQL business view that uses
 * it. The connector and the view id are static state shared by every test. Each report test opens
 * its own report session with createSimpleReport and then initFromBizViewEx. It then queries,
 * pages, prepares or saves that report and checks the returned rows and counts against the sample
 * customers.
 */
package quararix.freequery.client.simplereport;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.util.DBType;

/**
 * A simple report over a raw SQL business view of the sample database with a parameter, through the
 * remote services as a client uses them.
 */
public class SimpleReportTest {
	/**
	 * Opened once in start and used by every remote call in every test.
	 */
	private static ClientConnector conn;
	/**
	 * Id of the view that all report tests initialise their reports from.
	 */
	private static String viewId;

	/**
	 * Fails the test with the server's raw answer when a remote call does not succeed, so a later
	 * cast never meets a failed call's result.
	 */
	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		// The catalog folders must exist before the data source and the view are filed under them;
		// each one is created only when missing, so a repository that already has them is left as
		// it is.
		TestServer.start();
		for (String folder : new String[] { "DATASOURCES", "DEFAULT_TREENODE" })
			if (CatalogTreeModule.getInstance().getCatalogElementByIdIgnorePurview(folder) == null)
				CatalogTreeModule.getInstance().createFolderById(null, folder, folder, folder, null, folder, false);
		// Built and saved directly through the DAO on the server side, so the data source's id is
		// fixed as DS.sample rather than generated.
		DataSource ds = new DataSource();
		ds.setId("DS.sample");
		ds.setName("sample");
		ds.setAlias("Sample");
		ds.setUser("quararix");
		ds.setPassword("quararix");
		ds.setDriverType(DBType.MYSQL);
		ds.setDriver("org.mariadb.jdbc.Driver");
		ds.setUrl("jdbc:mariadb://localhost:3306/sampledb");
		ds.setMaxConnection(5);
		FreeQueryDAOFactory.getDataSourceDAO().save(ds);
		CatalogTreeModule.getInstance().createResourceNode("DATASOURCES", ds, "DATASOURCE");
		// Commits the saved data source and its catalog node before the client connects and the
		// remote services refer to ds.getId().
		DAOModule.getInstance().doCommit();

		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		// The constant list passed here supplies the parameter's default, North, while the SQL
		// supplies its choices; the returned id is embedded into the view's SQL below.
		String paramId = (String) call("ParamService", "createParam", ds.getId(), ds.getId(), "region", "Region", "", "STRING",
				"SQL", "select distinct region from customers order by region", "CONSTLIST", "[[\"North\",\"North\"]]", true,
				false, "COMBOBOX", "{}", null, null, null, null, false, null, null);
		// The parameter is referenced in the view's SQL as ^P_ followed by its id and ^, so the
		// view's rows depend on the parameter's value.
		viewId = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", ds.getId(),
				"select customer_id, name from customers where region = ^P_" + paramId + "^ order by customer_id",
				"customers", "Customers", "", "DEFAULT_TREENODE");
	}

	@Test
	public void aPageOfDataAndTheRowCountForAParameterValue() {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		String panelId = ((JSONObject) call("ClientReportService", "getQuery", clientId)).getString("parameterPanelId");
		// Within a report, the parameter is addressed by the view id and the parameter name, not
		// by the id createParam returned.
		String reportParamId = "OutputParameter." + viewId + ".region";
		// the parameter's default value, its choices through the parameter panel
		assertEquals(3, call("ClientReportService", "getTotalRowsCount", clientId, 0));
		assertEquals("[[\"East\",\"East\"],[\"North\",\"North\"],[\"South\",\"South\"],[\"West\",\"West\"]]",
				call("ParameterPanelService", "getParamStandbyValue", panelId, reportParamId).toString());

		// With West selected and one row per page, page 1 holds a single row whose second cell
		// (index 1) is the name; the count then drops from North's 3 to West's 2.
		call("ClientReportService", "setParamValue", clientId, reportParamId, "West", "West");
		call("ClientReportService", "setRowsPerPage", clientId, 1);
		JSONArray page = (JSONArray) call("ClientReportService", "getRawReportData", clientId, 1);
		assertEquals(1, page.length());
		assertEquals("Paul Martin", page.getJSONArray(0).getJSONObject(1).getString("stringValue"));
		assertEquals(2, call("ClientReportService", "getTotalRowsCount", clientId, 0));
		// Closes the report session opened at the start of this test.
		call("ClientReportService", "closeQuery", clientId);
	}

	@Test
	public void dataPreparedByBackgroundJobs() {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		// JobService: the parameters' defaults, then the row count and the first page, each in the session's context
		call("ClientReportService", "prepareData", clientId, new JSONArray());
		// The count and the data come from the results that prepareData started; with the default
		// North, 3 rows, and rows.get(1) is the second of them.
		assertEquals(3, call("ClientReportService", "getTotalRowsCountWithFuture", clientId, 0));
		JSONArray rows = ((JSONArray) call("ClientReportService", "getReportDataWithFuture", clientId, 0)).getJSONArray(0);
		assertEquals("[\"8\",\"Tom Becker\"]", rows.get(1).toString());
	}

	@Test
	public void anExpressionWithFunctionsOfTheUserAndTheRequest() {
		// runTextQuery returns the expression's text with each ^F_...^ function replaced by its
		// value as a quoted literal: the logged-in user's name and the request's address.
		assertEquals("select 'admin', '127.0.0.1' from dual", call("ParamService", "runTextQuery",
				"select ^F_CurrentUserName()^, ^F_GetUserIP()^ from dual"));
	}

	@Test
	public void aSavedReportsDataOverHttp() throws Exception {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		// The report is saved as a named resource, so the servlet can load it by its id without a
		// session.
		String reportId = (String) call("ClientReportService", "saveAs", clientId, "northern", "Northern", "", "DEFAULT_TREENODE");
		// The servlet takes the credentials in the query string; n is the rows per page and p the
		// page asked for.
		URL url = new URL(TestServer.url() + "/vision/GetReportDataServlet?user=admin&pwd=" + TestServer.ADMIN_PASSWORD + "&n=2&p=1&r=" + reportId);
		String html;
		try (InputStream in = url.openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// the second page of two rows of the northern customers (the parameter's default value)
		assertTrue(html, html.contains("<TD>Olga Ivanova</TD>"));
		// Anna Berg, who is on another page or in another region, must not be in this page's HTML.
		assertFalse(html, html.contains("Anna Berg"));
	}
}
