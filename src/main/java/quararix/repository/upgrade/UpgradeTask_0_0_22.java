/*
 * Adds seven spreadsheet-report operation-log types (report create, update, delete, export and
 * write-back, plus template create and update) to t_operationlog_type in one batch of inserts.
 * doUpgrade queues each row through the caption-only overload, which passes the caption as name,
 * alias and description to the binding overload. The batch runs once, and any SQLException is
 * logged and yields false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_22 extends UpgradeTask {
	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		PreparedStatement sql_type = null;
		try {
			sql_type = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order)"
					+ " values(?, ?, ?, ?, ?, ?, ?)");
			insertOperationLogType(sql_type, "SPREAD_SHEET_REPORT_CREATE", getProperty("Newspreadsheetreport"), null, 1, 20);
			insertOperationLogType(sql_type, "SPREAD_SHEET_TEMPLATE_CREATE", getProperty("Newspreadsheettemplate"), null, 1, 20);

			// SPREAD_SHEET_REPORT_UPDATE and SPREAD_SHEET_TEMPLATE_UPDATE both read the caption
			// key Modifyspreadsheettemplate, so the two rows get the same text under different
			// ids.
			insertOperationLogType(sql_type, "SPREAD_SHEET_REPORT_UPDATE", getProperty("Modifyspreadsheettemplate"), null, 1, 20);
			insertOperationLogType(sql_type, "SPREAD_SHEET_TEMPLATE_UPDATE", getProperty("Modifyspreadsheettemplate"), null, 1, 20);
			insertOperationLogType(sql_type, "SPREAD_SHEET_REPORT_DELETE", getProperty("Deletespreadsheetreport"), null, 1, 20);
			insertOperationLogType(sql_type, "SPREAD_SHEET_REPORT_EXPORT", getProperty("Exportspreadsheetreport"), null, 1, 20);
			insertOperationLogType(sql_type, "SPREAD_SHEET_REPORT_SAVE_WRITE_BACK", getProperty("Writebackspreadsheetreport"), null, 1, 20);
			
			// Sends all seven queued rows at once; a failing row raises an SQLException, which is
			// caught below.
			sql_type.executeBatch();
			sql_type.close();
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("upgrade failed", e);
			return false;
		}
		return true;
	}

	private void insertOperationLogType(PreparedStatement ps, String id, String caption, String pid, int write_log, int order)
			throws SQLException {
		insertOperationLogType(ps, id, caption, caption, caption, pid, write_log, order);
	}

	/**
	 * Binds parameters 1 to 7 in the insert's column order; a null pid becomes SQL NULL of type
	 * VARCHAR.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int write_log, int order)
			throws SQLException {
		ps.setString(1, id);
		ps.setString(2, name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		if (pid == null) {
			ps.setNull(5, Types.VARCHAR);
		} else {
			ps.setString(5, pid);
		}
		ps.setInt(6, write_log);
		ps.setInt(7, order);
		ps.addBatch();
	}

	@Override
	public String getNewVersion() {
		return "0.0.23";
	}
}
