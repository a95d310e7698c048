package quararix.management;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.log.SQLLogGroup;

/**
 * The server monitor's functions. LocalManagementHandler serves them for this server (the remote
 * service "LocalManagementHandler"); ManagementService hands each call to it, or to the handler of
 * another monitored server through a remote proxy of this interface. Most answers are JSON text.
 */
public interface IManagementHandler {

	/**
	 * Unlike the thread dump's single toggle, the real-time dump has separate start and stop
	 * calls, and isRealTimeDataDumping tells whether it runs.
	 */
	public String getSystemMonitorSummary();

	public String getRealTimeData();

	public void runGC();

	public String getThreadDumpViewInitInfo();

	/**
	 * Starts the periodic thread dumps (every seconds) when they are off, else stops them.
	 * 
	 * @return whether they run now
	 */
	public boolean toogleThreadDump(int seconds);

	public String getCurrentThreadDumpInfo();

	public void clearAllThreadDumpInfos();

	/**
	 * START, START_SESSION/&lt;session id&gt;, STOP, PAUSE, RESUME or STATUS.
	 */
	public String execCPUSamplingAction(String action);

	public String getAllSessionMsg();

	public boolean startSystemMonitor();

	public boolean stopSystemMonitor();

	public void setSystemMonitorRMISessionId(String rmiSessionId);

	public void clearSystemMonitorLogs(String logType);

	public String flushSystemMonitorLogs();

	public void doCleanupSystemMonitorLogs();

	public String getCachesInfo();

	public String getCacheInfo(int managerIndex, String cacheName);

	public String getHsqlFilesInfo();

	public String getPoolsInfo();

	public void clearCache();

	public String getExtensionsInfo();

	public String getCurrentHeapDumpInfo();

	public String getClassUrl(String clzName, String type);

	public String getAllFonts();

	public String getAllLoggerLevel();

	public void setLoggerLevel(String jsonArr);

	public boolean startRealTimeDataDump(int seconds);

	public boolean stopRealTimeDataDump();

	public boolean isRealTimeDataDumping();

	public void clearAllRealTimeDumpInfos();

	public void loadSQLLogData(int maxMonitorValue, boolean isRestart);

	/**
	 * The flags, the sort value and isPositive reach the handler as given; this interface sets no
	 * default for any of them.
	 */
	public SQLLogGroup getSqlLogs(int page, int pageRows, boolean finish, boolean run, boolean faild, String sortValue,
			boolean isPositive);

	public boolean stopPreparedStatement(String id);

	public void setMonitorHsql(boolean isMonitor);

	/**
	 * Declares Exception, so a caller has to handle any failure of the export, whether it comes
	 * from the request or from the stream.
	 */
	public void exportSqlLogs(HttpServletRequest request, OutputStream os) throws Exception;

	public String getGCInfo();

	public void resetGCInfo(boolean reset);
}
