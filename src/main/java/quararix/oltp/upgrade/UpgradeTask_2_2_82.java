/*
 * Creates table t_dataset_extract_mark with six string columns and a DATETIME column c_time, keyed
 * on c_id, using DDL that UpgradeHelper.getCreateSQL builds for the given DBType. Returns true
 * once the create statement has run, or false with a logged error on SQLException.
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
 * 升级至2.2.83版本
 * @remark 创建表t_dataset_extract_mark 用来记录数据集要落地的信息
 */
public class UpgradeTask_2_2_82 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_81.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			String tableName = "t_dataset_extract_mark";
			// columnNames, types and nullable are matched by index: c_catalog and c_schema at
			// indices 3 and 4 are the only nullable columns, and c_time at index 6 pairs with
			// ValueType.DATETIME.
			String[] columnNames = { "c_id", "c_dataset_id", "c_dest_ds_id", "c_catalog", "c_schema", "c_table", "c_time" };
			ValueType[] types = {
					ValueType.STRING,
					ValueType.STRING, 
					ValueType.STRING,
					ValueType.STRING, 
					ValueType.STRING, 
					ValueType.STRING, 
					ValueType.DATETIME, };
			boolean[] nullable = { false, false, false, true, true, false, false };
			String[] primaryKeys = { "c_id" };
			// The primary key c_id must be one of the names in columnNames.
			String sql = UpgradeHelper.getCreateSQL(type, tableName, columnNames,
					types, nullable, primaryKeys);
			stat.execute(sql);
			
			stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to "
					+ this.getNewVersion() + " fail.", e);
			return false;
		}	
		
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.83";
	}

}
