/*
 * Adds two nullable string columns, c_association_property_id and c_association_property_name, to
 * t_bizattr in one JDBC batch; no existence check is made, so both ADD COLUMN statements run on
 * each call. An SQLException is logged as "Error" and the task returns false.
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
 * 升级至2.2.78版本
 * @sql 增加t_bizattr关联属性字段
 */
public class UpgradeTask_2_2_77 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_77.class);
		
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		
		try {
			String tableName = "t_bizattr";
			String addIdSql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_association_property_id", ValueType.STRING, true);
			String addNameSql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_association_property_name", ValueType.STRING, true);
						
			stat = conn.createStatement();
			stat.addBatch(addIdSql);
			stat.addBatch(addNameSql);
			// Both DDL strings are sent in one executeBatch call; an exception from it skips the
			// explicit close, and the finally block closes the statement.
			stat.executeBatch();
			
			stat.close();
			stat = null;
			return true;
		} catch (SQLException e) {
			log.error("Error",e);
			return false;
		} finally {
			try {
				if (stat != null)
					stat.close();				
			} catch (SQLException e1) {					
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.78";
	}
	
}
