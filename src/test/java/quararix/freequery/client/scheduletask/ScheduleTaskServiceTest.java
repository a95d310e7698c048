/*
 * Runs schedule tasks end to end against the test server. start points the server-url element of
 * the framework's loaded configuration at the test server, then calls afterStartup so the tasks
 * load again. The first test builds a view and a report, creates a daily task due within a minute,
 * and starts it. It then polls the catalog for the run folder and the repository table for the
 * report copy, and opens the copy to check its first value. The second test runs a
 * ScheduleTaskThread directly for file-system dispatch, checks the single file it wrote, and
 * deletes what the run left.
 */
package quararix.freequery.client.scheduletask;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import quararix.TestServer;
import quararix.freequery.SampleData;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.util.ScheduleTaskDefine;
import quararix.freequery.util.ScheduleTaskThread;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * A schedule task (ScheduleTaskService, ScheduleService) run by the timer at its first time: it logs in to the
 * server of the configuration, runs its report and keeps a copy of it with its data in a new folder.
 */
public class ScheduleTaskServiceTest {
	/**
	 * Set in start and used by call; all tests share one connection.
	 */
	private static ClientConnector conn;

	/**
	 * A failed remote call fails the test, and the server's original answer goes into the message.
	 */
	private static Object call(String service, String method, Object... args) {
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		conn = SampleData.connector();
		// the configuration's server (scheduled-task/server-url) is the test server; the start loads the tasks again
		Element url = (Element) FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getDocument()
				.getElementsByTagName("server-url").item(0);
		// Only the DOM node the framework holds is changed; afterStartup must come after it so the
		// reloaded tasks see the test server's URL.
		url.setTextContent(TestServer.url());
		ScheduleTaskService.getInstance().afterStartup();
	}

	@Test
	public void aTaskRunsItsReportAtItsTime() throws Exception {
		// The query keeps one region in a fixed order, so the first row of the copy is
		// predictable.
		String view = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select name from customers where region = 'North' order by customer_id", "north", "north", "",
				SampleData.folder("BUSINESSVIEWS"));
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, view, false);
		String reportId = (String) call("ClientReportService", "saveAs", clientId, "northern", "Northern", "", "DEFAULT_TREENODE");

		JSONObject define = new JSONObject();
		// One minute ahead, cut to whole minutes: at 10:15:40 this gives "10:16", so the task is
		// due 20 seconds later. The wait is always between 0 and 60 seconds.
		define.put("firstRunTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 60000)));
		define.put("interval", "DAILY");
		define.put("reportId", reportId);
		define.put("user", new JSONObject().put("username", "admin").put("password", TestServer.ADMIN_PASSWORD));
		define.put("wayOfDispatch", "ONLINE");
		define.put("format", "CSV");
		define.put("disabled", false);
		define.put("parameters", new JSONArray());
		// Created in the INITIAL state; startTask is expected to move it to SCHEDULED.
		String taskId = (String) call("ScheduleTaskService", "createScheduleTask", "DEFAULT_TREENODE", "nightly", "Nightly", "",
				define.toString(), "INITIAL");
		call("ScheduleTaskService", "startTask", taskId);
		assertEquals("SCHEDULED", ((JSONObject) call("ScheduleTaskService", "openScheduleTask", taskId)).getString("status"));

		// at its time (within two minutes) the task's run leaves a folder nightly_<time> with a copy of the report
		String folder = null;
		// Polls up to 130 times, one second apart, which covers the wait of up to a minute plus
		// the run.
		for (int i = 0; i < 130 && folder == null; i++) {
			Thread.sleep(1000);
			JSONArray children = (JSONArray) call("CatalogService", "getChildElements", "DEFAULT_TREENODE");
			for (int j = 0; j < children.length(); j++)
				if (children.getJSONObject(j).getString("name").startsWith("nightly_"))
					folder = children.getJSONObject(j).getString("id");
		}
		assertNotNull(folder);
		String copy = null;
		// Looks for the copy in t_restree by its parent folder and the SIMPLE_REPORT type, up to
		// 60 times every half second. If it is never found, copy stays null and the openQuery call
		// fails.
		for (int i = 0; i < 60 && copy == null; i++) {
			Thread.sleep(500);
			// Each attempt opens a new connection, which the try-with-resources closes together
			// with the statement.
			try (Connection db = TestServer.connect();
					PreparedStatement stat = db.prepareStatement("select c_resid from t_restree where c_pid = ? and c_restype = 'SIMPLE_REPORT'")) {
				stat.setString(1, folder);
				ResultSet rs = stat.executeQuery();
				copy = rs.next() ? rs.getString(1) : null;
			}
		}
		String opened = ((JSONObject) call("ClientReportService", "openQuery", copy)).getString("clientId");
		assertEquals("Anna Berg", ((JSONArray) call("ClientReportService", "getRawReportData", opened, 0)).getJSONArray(0)
				.getJSONObject(0).getString("displayValue"));
		// after its run the task waits for its next time
		assertEquals("SCHEDULED", ((JSONObject) call("ScheduleTaskService", "openScheduleTask", taskId)).getString("status"));
	}

	/** A task of file system dispatch whose format is none of the export types writes its report as Excel, in the run's folder. */
	@Test
	public void aFileTaskOfAnUnknownFormatWritesExcel() throws Exception {
		String view = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select name from customers order by customer_id", "filed", "filed", "", SampleData.folder("BUSINESSVIEWS"));
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, view, false);
		String reportId = (String) call("ClientReportService", "saveAs", clientId, "filedReport", "Filed", "", "DEFAULT_TREENODE");
		JSONObject define = new JSONObject();
		// The time is in the past, but that doesn't matter because the thread is run directly
		// below.
		define.put("firstRunTime", "2010-05-01 08:30");
		define.put("interval", "DAILY");
		define.put("reportId", reportId);
		define.put("user", new JSONObject().put("username", "admin").put("password", TestServer.ADMIN_PASSWORD));
		define.put("wayOfDispatch", "FILESYSTEM");
		define.put("format", "SHEET");
		define.put("disabled", false);
		define.put("parameters", new JSONArray());
		// The task is never saved; its name gives the prefix of the run's folder, and its define
		// gives the settings.
		ScheduleTask task = new ScheduleTask();
		task.setName("filetask");
		task.setDefine(define.toString());

		java.io.File base = new java.io.File("c:\\freequery_report");
		try {
			// Calling run instead of start keeps the work on the test thread, so the file exists
			// when the call returns.
			new ScheduleTaskThread(new ScheduleTaskDefine(task), null, TestServer.url()).run();
			// If the base folder is missing, listFiles returns null and runs.length throws, which
			// fails the test.
			java.io.File[] runs = base.listFiles((dir, name) -> name.startsWith("filetask_"));
			assertEquals(1, runs.length);
			java.io.File[] files = runs[0].listFiles();
			assertEquals(1, files.length);
			assertTrue(files[0].getName().endsWith(".xls"));
		} finally {
			// Cleanup goes one level deep: the files in each run folder first, then the folder,
			// then the base. The base delete only succeeds once it is empty.
			java.io.File[] runs = base.listFiles((dir, name) -> name.startsWith("filetask_"));
			for (java.io.File run : runs == null ? new java.io.File[0] : runs) {
				for (java.io.File file : run.isDirectory() ? run.listFiles() : new java.io.File[0])
					file.delete();
				run.delete();
			}
			base.delete();
		}
	}
}
