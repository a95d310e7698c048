/*
 * Declares a management log handler tied to an owner session and a settable RMI session id:
 * monitoring is started, stopped and queried, IMngrLog and IRMILog entries are added and flushed
 * as lists, logs are cleared per RMI session id, server and trace log files are exposed, and
 * doCleanup is its cleanup hook.
 */
package quararix.logs;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import quararix.logs.rmi.IRMILog;

public interface IMngrLogHandler {

	public String getOwnerSessionId();

	public String getRMISessionId();

	public void setRMISessionId(String sessionId);

	public boolean startMonitor();

	public boolean stopMonitor();

	public boolean isMonitoring();

	public void addMngrLog(IMngrLog log);

	public void addRMILog(IRMILog log);

	public void clearLogs(String rmiSessionId) throws IOException;

	public List<IMngrLog> flushMngrLogs() throws IOException;

	public List<IRMILog> flushRMILogs() throws IOException;

	public File getServerLogFile();

	public Map<String, File> getTraceLogFiles(boolean type);

	public void doCleanup();
}
