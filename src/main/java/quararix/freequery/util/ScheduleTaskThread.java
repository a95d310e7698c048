/*
 * Runs one schedule task's report on its own thread: logs in to the server URL with the task's
 * credentials, opens the report, then executes and dispatches it once per combination of parameter
 * values, or once without parameters. Output goes to a timestamped local directory, a new catalog
 * folder, or nowhere for email. On success the connection is closed and, when a Task was given,
 * the task is rescheduled; any failure returns early without rescheduling, leaving the task
 * RUNNING.
 */
package quararix.freequery.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.sdk.catalog.CatalogService;
import quararix.freequery.sdk.simplereport.NameValuePair;
import quararix.freequery.sdk.simplereport.Report;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.util.ExportType;

public class ScheduleTaskThread extends Thread {

	private static Logger logger = Logger.getLogger(ScheduleTaskThread.class);

	private ScheduleTaskDefine define;
	/**
	 * Null for a run started by runNow, so no reschedule follows.
	 */
	private ScheduleService.Task task;
	private String url;
	/**
	 * Set by doExecute on an execute or file error; it ends the combination loop and skips the
	 * reschedule.
	 */
	private boolean failed;

	/**
	 * Page size for ONLINE dispatch and the row count passed to every export.
	 */
	final static int MAX_ROWS_PER_PAGE = 20000;
	final static String BASEDIR = "c:\\freequery_report";

	public ScheduleTaskThread(ScheduleTaskDefine define, ScheduleService.Task task, String url) {
		this.define = define;
		this.task = task;
		this.url = url;
	}

	static void log(String msg) {
		logger.debug(msg);
	}

	public void run() {

		log("Doing job on task: " + this.define.getAlias());

		ClientConnector conn = new ClientConnector(this.url);
		boolean result = conn.open(this.define.getUsername(), this.define.getPassword());
		if (result) {
			log("Logged in!");
		} else {
			log("Can not login!");
			return;
		}

		Report report = new Report(conn);
		int rowsPerPage;
		try {
			report.open(this.define.getReportId());
			rowsPerPage = 0;
		} catch (RemoteException ex) {
			log(ex.getMessage());
			conn.close();
			return;
		}
		try {
			// The report's own page size, unless dispatch is ONLINE.
			rowsPerPage = report.getRowsPerPage();
			if (WayOfDispatch.ONLINE == this.define.getWayOfDispatch()) {
				rowsPerPage = MAX_ROWS_PER_PAGE;
			}
		} catch (RemoteException ex) {
			log(ex.getMessage());
			conn.close();
			return;
		}

		String taskName = this.define.getName();
		// The folder name is the task name plus local time to the second, joined by underscores,
		// so runs of the same task get separate folders.
		String folderName = taskName + new SimpleDateFormat("_yyyy_MM_dd__HH_mm_ss_").format(new Date());
		String folderId = null;
		// EMAIL leaves folderId null; FILESYSTEM creates a directory under BASEDIR; any other
		// dispatch, null included, creates a catalog folder under the default tree node.
		if (WayOfDispatch.EMAIL != this.define.getWayOfDispatch()) {
			if (WayOfDispatch.FILESYSTEM == this.define.getWayOfDispatch()) {
				folderId = BASEDIR + File.separator + folderName;
				File dir = new File(folderId);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} else {
				CatalogService catalogService = new CatalogService(conn);
				folderId = catalogService.createFolder("DEFAULT_TREENODE", folderName, "", "", "");
			}
		}

		List<List<NameValuePair>> combinationList = new ArrayList<List<NameValuePair>>();
		String[] parameters = this.define.getParameters();
		String reportName = report.getCurrentReportName();
		if (parameters.length > 0) {
			try {
				Logger.getLogger(this.getClass()).debug("parameters: ");
				List<List<NameValuePair>> paramList = new ArrayList<List<NameValuePair>>();
				for (int i = 0; i < parameters.length; i++) {
					List<NameValuePair> valueList = new ArrayList<NameValuePair>();
					List<NameValuePair> list = report.getParamStandbyValue(parameters[i]);
					valueList.addAll(list);
					paramList.add(valueList);
				}
				// paramList holds each parameter's standby values in parameter order;
				// doCombination turns them into the full cross product.
				this.doCombination(paramList, 0, new ArrayList<NameValuePair>(), combinationList);
			} catch (RemoteException ex) {
				log(ex.getMessage());
				conn.close();
				return;
			}
			for (List<NameValuePair> combin : combinationList) {
				String[] values = new String[parameters.length];
				String[] displayValues = new String[parameters.length];
				Logger.getLogger(this.getClass()).debug("==========");
				String tempName = reportName;
				// Values and display names are taken by position, and each display name is
				// appended to the output name: report R with choices A and 1 is saved as R_A_1.
				for (int i = 0; i < parameters.length; i++) {
					NameValuePair pair = combin.get(i);
					values[i] = pair.getValue();
					displayValues[i] = pair.getName();
					tempName += "_" + pair.getName();
				}
				doExecute(conn, report, rowsPerPage, parameters, values, displayValues, folderId, tempName);
				// Stops at the first failed combination; doExecute has already closed the
				// connection.
				if (failed) {
					break;
				}
			}
		} else {
			this.doExecute(conn, report, rowsPerPage, parameters, null, null, folderId, reportName);
		}

		if (failed) {
			return;
		}
		log("Completed!");
		conn.close();
		if (null != this.task) {
			this.task.reschedule();
		}
	}

	/**
	 * Sets each parameter value, executes with the given page size, then dispatches. The value and
	 * display arrays may be null only when paramIdList is empty, as in the no-parameter call.
	 */
	public void doExecute(ClientConnector conn, Report report, int rowsPerPage, String[] paramIdList, String[] paramValueList, String[] displayValueList, String folderId, String reportName) {
		for (int i = 0; i < paramIdList.length; i++) {
			report.setParamValue(paramIdList[i], paramValueList[i], displayValueList[i]);
		}
		try {
			int rows = report.execute(rowsPerPage);
			log("Rows: " + rows);
		} catch (RemoteException ex) {
			log(ex.getMessage());
			failed = true;
			conn.close();
			return;
		}

		// EMAIL only logs; nothing is delivered.
		if (WayOfDispatch.EMAIL == this.define.getWayOfDispatch()) {
			log(WayOfDispatch.EMAIL + " not support!");
		} else if (WayOfDispatch.FILESYSTEM == this.define.getWayOfDispatch()) {
			String ext = "";
			if (ExportType.TXT == this.define.getFormat()) {
				ext = "txt";
			} else if (ExportType.CSV == this.define.getFormat()) {
				ext = "csv";
			} else {
				ext = "xls";
			}
			OutputStream os = null;
			try {
				// Slashes in a name would point into subdirectories, so both kinds become hyphens.
				reportName = reportName.replace('\\', '-');
				reportName = reportName.replace('/', '-');
				os = new FileOutputStream(folderId + File.separator + reportName + "." + ext);
			} catch (FileNotFoundException e) {
				Logger.getLogger(this.getClass()).debug("------------------" + reportName);
				log(e.getMessage());
				failed = true;
				conn.close();
				return;
			}
			// A null format (an unknown name in the task) is exported as Excel, like its "xls"
			// extension above.
			try {
				report.doExport((this.define.getFormat() != null ? this.define.getFormat() : ExportType.EXCEL).toString(), ",", MAX_ROWS_PER_PAGE + "", os);
			} finally {
				// Closed in finally so the file handle is released even when export throws.
				try {
					os.close();
				} catch (IOException e) {
					log(e.getMessage());
				}
			}
			log("via " + this.define.getWayOfDispatch() + " in " + this.define.getFormat());
		} else {
			// Any other dispatch clones the current query under the output name into the catalog
			// folder, then dumps the new copy.
			report.updateQuery();
			String id = report.cloneQuery(reportName, folderId, "", "");
			report.dump(id);
			log("via " + this.define.getWayOfDispatch() + " id: " + id);
		}
	}

	/**
	 * Depth-first cross product: temp holds one chosen value per index so far; at the last index a
	 * copy goes into combinationList, and temp.remove(index) drops the choice before the next
	 * value. Values [a,b] and [1,2] give [a,1], [a,2], [b,1], [b,2]; an empty value list at any
	 * index gives no combinations.
	 */
	public void doCombination(List<List<NameValuePair>> paramList, int index, List<NameValuePair> temp, List<List<NameValuePair>> combinationList) {
		List<NameValuePair> valueList = paramList.get(index);
		for (NameValuePair value : valueList) {
			temp.add(value);
			if (paramList.size() - 1 == index) {
				List<NameValuePair> combination = new ArrayList<NameValuePair>();
				combination.addAll(temp);
				combinationList.add(combination);
			} else {
				this.doCombination(paramList, index + 1, temp, combinationList);
			}
			temp.remove(index);
		}
	}
}
