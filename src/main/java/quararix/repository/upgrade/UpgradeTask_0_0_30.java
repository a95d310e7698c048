/*
 * Adds the EXECUTE_UPGRADE_TASK operation-log type under MANAGEMENT_TOOL to t_operationlog_type.
 * Rows come from a table of {id, caption} pairs. The loop reuses the caption as alias and
 * description, fixes write_log and order at 1, and queues each row, and a single executeBatch
 * writes them all. Any Exception is logged and returns false, and the finally block hands the
 * statement to closeDBObject.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_30 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_0_0_30.class);

	@Override
	public String getNewVersion() {
		return "0.0.31";
	}

	public String getDate() {
		return "2019-10-14 11:00:00";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		PreparedStatement prep = null;
		String module_id = "MANAGEMENT_TOOL";
		// Each pair added here yields one more queued row; the loop handles any number of entries.
		String[][] list = new String[][] { 
				{"EXECUTE_UPGRADE_TASK", getProperty("Executeupgradetask")},
				};
		try {
			String sql;
			sql = "insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			for (String[] item : list) {
				String id = item[0];
				String name = item[1];
				String alias = name;
				String desc = name;
				prep.setString(1, id);
				prep.setString(2, name);
				prep.setString(3, alias);
				prep.setString(4, desc);
				prep.setString(5, module_id);
				prep.setInt(6, 1);
				prep.setInt(7, 1);
				prep.addBatch();
			}
			prep.executeBatch();
		} catch (Exception e) {
			LOG.error("Upgrade module '"+this.getClass().getPackage().getName()+"' to "+ getNewVersion() + " fail.", e);
			return false;
		}finally {
			//关闭连接
			closeDBObject(null,prep);
		}
		return true;
	}
}
