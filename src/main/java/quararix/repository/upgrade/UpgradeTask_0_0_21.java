/*
 * Adds five operation-log types for login, logout, user removal, password change and user-role
 * assignment to t_operationlog_type as one JDBC batch. Each row goes through the caption-only
 * overload, which reuses the caption as name, alias and description before the full overload binds
 * and queues it; an SQLException is logged and reported as false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_21 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		PreparedStatement sql_type = null;
		try {
			sql_type = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order)"
					+ " values(?, ?, ?, ?, ?, ?, ?)");		
			// All five rows have no parent, write_log 1 and order 20.
			insertOperationLogType(sql_type, "LOGIN", getProperty("Login"), null, 1, 20);
			insertOperationLogType(sql_type, "LOGOUT", getProperty("Logout"), null, 1, 20);

			insertOperationLogType(sql_type, "MOVEUSER", getProperty("Toremoveauser"), null, 1, 20);
			insertOperationLogType(sql_type, "CHANGEPASSWORD", getProperty("ChangePassword"), null, 1, 20);
			insertOperationLogType(sql_type, "ASSIGNROLESTOUSER", getProperty("UpdateUserRole"), null, 1, 20);
			
			sql_type.executeBatch();
			sql_type.close();
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("upgrade failed", e);
			return false;
		}
		return true;
	}

	/**
	 * The caption fills c_name, c_alias and c_desc alike.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String caption, String pid, int write_log, int order)
			throws SQLException {
		insertOperationLogType(ps, id, caption, caption, caption, pid, write_log, order);
	}

	/**
	 * Queues one row; nothing is written until executeBatch runs in doUpgrade.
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
		return "0.0.22";
	}

}
