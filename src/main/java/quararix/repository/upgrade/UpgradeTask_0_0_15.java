/*
 * Adds a SPREADSHEET_REPORT parent row and one child under it to t_operationlog_type. Both rows go
 * through one insert PreparedStatement, are queued by the helper pair and are sent by a single
 * executeBatch. The short helper reuses the getProperty text for name, alias and description. An
 * SQLException is logged and yields false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_15 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps1 = null;
		try {
		    ps1 = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)");
			
		    //SpreadsheetReport
		    insertOperationLogType(ps1, "SPREADSHEET_REPORT", getProperty("SpreadsheetReport"), null, 1, 150);
		    // The child's c_pid must match the parent id SPREADSHEET_REPORT exactly. The parent
		    // takes order 150 and this child order 1.
		    insertOperationLogType(ps1, "SPREAD_SHEET_REPORT_OPEN", getProperty("Browsespreadsheetreport"), "SPREADSHEET_REPORT", 1, 1);
		    
		    ps1.executeBatch();
		    ps1.close();
		    return true;
		} catch (SQLException e) {
		    Logger.getLogger(this.getClass()).error("upgrade failed", e);
		    return false;
		}
		
	}

	public String getNewVersion() {
		return "0.0.16";
	}
	
	/**
	 * Passes name three times, so c_name, c_alias and c_desc hold identical text.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String pid, int writelog, int order) throws SQLException {
		insertOperationLogType(ps, id, name, name, name, pid, writelog, order);
	}
	
	/**
	 * Binds all seven columns in insert order and queues the row. Nothing reaches the database
	 * until executeBatch.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int writelog, int order) throws SQLException {
		ps.setString(1, id);
		ps.setString(2, name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		if (pid == null)
			ps.setNull(5, java.sql.Types.VARCHAR);
		else
			ps.setString(5, pid);
		ps.setInt(6, writelog);
		ps.setInt(7, order);
		ps.addBatch();
	}
	

}
