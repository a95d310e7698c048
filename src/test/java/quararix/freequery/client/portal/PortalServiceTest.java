/*
 * These tests drive portal pages, manage-report week dates and resource audits through one admin
 * connection opened in start. call fails the test with the server's raw answer when a call does
 * not succeed. The audit test switches auditing on in the server's config and commits before
 * calling, and it expects to find exactly one waiting audit.
 */
package quararix.freequery.client.portal;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteException;

/**
 * Portal pages (PortalService), the manage reports' week dates (FreeQueryManageReportService) and resource
 * audits (ResourceAuditService) through the remote services.
 */
public class PortalServiceTest {
	private static ClientConnector conn;

	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		// The message shows the service, the method and the raw result, so a refusal is visible.
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
	}

	@Test
	public void aPageWithAReportAndTheUsersOwnRootReferringToIt() {
		JSONArray roots = (JSONArray) call("PortalService", "getEditRootElements");
		// Root 0 is the common pages, and root 1 is the user's own root, with an id prefixed
		// SELF_PORTAL_.
		assertEquals("PORTAL_PAGE", roots.getJSONObject(0).getString("id"));
		String self = roots.getJSONObject(1).getString("id");
		assertTrue(self, self.startsWith("SELF_PORTAL_"));

		String home = ((JSONObject) call("PortalService", "createPortalPage", "PORTAL_PAGE", "home", "Home", "", "PORTAL_PAGE", null, 0))
				.getString("id");
		// Report R1 goes into home's layout as a portlet titled Sales.
		call("PortalService", "addReportToLayout", new JSONArray().put(home), "R1", "Sales");
		String layout = (String) call("PortalService", "getLayout", home);
		// The layout's first column must hold the Sales portlet with report R1; (?s) lets .* span
		// line breaks.
		assertTrue(layout, layout.matches("(?s).*<cols isFirstCol=\"true\"><portlet [^>]*name=\"Sales\"[^>]*><report [^>]*id=\"R1\".*"));
		// the user's own root without pages shows the common pages
		assertEquals(home, ((JSONArray) call("PortalService", "getPortalViewRootElements")).getJSONObject(0).getString("id"));

		String sub = ((JSONObject) call("PortalService", "createPortalPage", home, "sub", "Sub", "", "PORTAL_PAGE", null, 0)).getString("id");
		// After this call, the user's own root resolves to home, and its children are home's.
		call("PortalService", "setSelfPageRootPageToRef", home);
		assertEquals(sub, ((JSONArray) call("PortalService", "getViewPortalChildElements", self)).getJSONObject(0).getString("id"));
		assertEquals(home, ((JSONObject) call("PortalService", "getViewPortalElement", self)).getString("id"));
	}

	@Test
	public void weekDatesOfManageReports() {
		String end = (String) call("FreeQueryManageReportService", "getLastDateByYearWeek", 2024, 10);
		// Week 10's last date maps back to week 10.
		assertEquals(10, call("FreeQueryManageReportService", "dateToWeek", end));
		// the first week ends in its year's first days, each day of it is week 1
		end = (String) call("FreeQueryManageReportService", "getLastDateByYearWeek", 2024, 1);
		assertEquals(1, call("FreeQueryManageReportService", "dateToWeek", end));
		// From 2024-02-12, FIVEDAYS gives 2024-02-15, and an interval not known returns the text
		// "error" instead of throwing.
		assertEquals("2024-02-15", call("FreeQueryManageReportService", "getDateByIntervalAndOldDate", "FIVEDAYS", "2024-02-12"));
		assertEquals("error", call("FreeQueryManageReportService", "getDateByIntervalAndOldDate", "FORTNIGHT", "2024-02-12"));
	}

	@Test
	public void aResourceWaitingForItsAuditIsPassed() {
		// Auditing is switched on and committed before the remote calls.
		SystemConfigService.getInstance().updateSystemConfig("RESOURCES_AUDIT", "true", null);
		DAOModule.getInstance().doCommit();
		call("BusinessViewService", "insertAudit", "DEFAULT_TREENODE", "QUERY", "WAITING");
		JSONArray waiting = (JSONArray) call("ResourceAuditService", "getAuditResultByStatus", "WAITING");
		// Exactly one waiting audit is expected, so none may be left over from earlier.
		assertEquals(1, waiting.length());
		String id = waiting.getJSONObject(0).getString("id");
		call("ResourceAuditService", "updateStatus", new JSONArray().put(id), "QUERY", "PASSED", "fine");
		JSONObject audit = (JSONObject) call("ResourceAuditService", "getAuditResultById", id);
		// A PASSED audit reads back with status "Auditby" and the admin's user name.
		assertEquals("Auditby", audit.getString("status"));
		assertEquals("Administrator", audit.getString("auditUserName"));
		assertEquals(0, ((JSONArray) call("ResourceAuditService", "getAuditResultByStatus", "WAITING")).length());
		// an audit is given once
		try {
			// An audit already given is refused a second status, with the RESOURCE_HAS_AUDIT code.
			call("ResourceAuditService", "updateStatus", new JSONArray().put(id), "QUERY", "NOPASS", "");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("RESOURCE_HAS_AUDIT"));
		}
	}
}
