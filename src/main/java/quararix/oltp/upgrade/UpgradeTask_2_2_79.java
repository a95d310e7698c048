/*
 * Creates table t_view_bindparams with four string columns and primary key c_id, using DDL that
 * UpgradeHelper.getCreateSQL builds for the given DBType. Returns true after execute, or false
 * with a logged error on SQLException; a failure while closing the statement is only logged.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级至2.2.80版本    
 * @sql 数据集动态参数表 t_view_bindparams
 * @version 2.2.80
 */
public class UpgradeTask_2_2_79 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_79.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		Statement stat = null;
		try {
			stat = conn.createStatement();
			
			String tableName = "t_view_bindparams";
			// columnNames, types and nullable are parallel arrays matched by index, so
			// c_bind_param_id at index 3 is the only nullable column; a new column needs an entry
			// at the same position in all three.
			String[] columnNames = { "c_id", "c_view_id", "c_view_param_name", "c_bind_param_id"};
			ValueType[] types = { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING };
			boolean[] nullable = { false, false, false, true};
			String[] primaryKeys = { "c_id" };
			String sql = UpgradeHelper.getCreateSQL(type, tableName, columnNames, types, nullable, primaryKeys);
			stat.execute(sql);
						
			return true;
		} catch (SQLException e) {
			LOG.error("Error",e);
			return false;
		} finally {
			try {
				if (stat != null)
					stat.close();				
			} catch (SQLException e1) {					
				LOG.error(e1);
			}
		}
	}
	

	@Override
	public String getNewVersion() {
		return "2.2.80";
	}

}
