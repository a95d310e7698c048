/*
 * Declares a per-session user log handler: monitoring is started, stopped and queried, IUserLog
 * and IRMILog entries are added and flushed as lists, logs are cleared per RMI session id, and
 * getLogFiles and doCleanup complete it.
 */
package quararix.logs;

import java.io.File;
import java.io.IOException;
import java.util.List;

import quararix.logs.rmi.IRMILog;

public interface IUserLogHandler {

    public String getSessionId();

    public boolean startMonitor();

    public boolean stopMonitor();

    public boolean isMonitoring();

    public void addUserLog(IUserLog log);

    public void addRMILog(IRMILog log);

    public void clearLogs(String rmiSessionId) throws IOException;

    public List<IUserLog> flushUserLogs() throws IOException;

    public List<IRMILog> flushRMILogs() throws IOException;

    public List<File> getLogFiles(boolean type);

    public void doCleanup();
}
