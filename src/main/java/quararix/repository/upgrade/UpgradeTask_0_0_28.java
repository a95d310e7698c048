/*
 * Registers one operation-log type, EXCEEDS_AUTHORIZED_ACCESS, under the parent MANAGEMENT_TOOL in
 * t_operationlog_type. doUpgrade prepares the insert, queues the row through a three-argument
 * overload that fixes write_log and order at 1, and runs it through executeStatement. Any
 * Exception, not only an SQLException, is logged and returns false, and the finally block passes
 * the statement to closeDBObject.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_28 extends UpgradeTask {

	private final static Logger log = Logger.getLogger(UpgradeTask_0_0_28.class);
	
	@Override
	public String getNewVersion() {
		return "0.0.29";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		PreparedStatement sql_type = null;
		try {
			sql_type = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order)"
						+ " values(?, ?, ?, ?, ?, ?, ?)");		
			// 超出授权
			insertOperationLogType(sql_type, "EXCEEDS_AUTHORIZED_ACCESS", getProperty("ExceedsAuthorizedAccess"), "MANAGEMENT_TOOL");
			executeStatement(sql_type);
		} catch (Exception e) {
			log.error("upgrade failed", e);
			return false;
		}finally {
			//关闭连接
			if(sql_type != null){
				closeDBObject(null,sql_type);
			}
		}
		return true;
	}

	/**
	 * Does nothing for a null statement; otherwise it runs the batch and then closes the
	 * statement.
	 */
	private void executeStatement(PreparedStatement ps) throws SQLException {
		if(ps != null){
			ps.executeBatch();
			ps.close();
		}
		
	}
	
	/**
	 * The caption fills name, alias and desc; write_log 1 and order 1 are fixed here, unlike the
	 * order 20 used in UpgradeTask_0_0_20 to UpgradeTask_0_0_22.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String caption, String pid)
			throws SQLException {
		// 默认写入日志
		insertOperationLogType(ps, id, caption, caption, caption, pid,1,1);
	}
	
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
}
