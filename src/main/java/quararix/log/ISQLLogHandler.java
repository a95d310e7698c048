/*
 * Contract for collecting ISQLLog records between startMonitor and stopMonitor and exporting them
 * to an OutputStream.
 */
package quararix.log;

import java.io.OutputStream;

public interface ISQLLogHandler {
	
	public boolean startMonitor(int max);
	
	public boolean stopMonitor();
	
	public boolean isMonitoring();
	
	public void addSQLLog(ISQLLog sqlLog);

	public void exportSqlLogs(OutputStream out) throws Exception;
}
