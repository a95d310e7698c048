/*
 * Creates the t_temptable table using SQL built by UpgradeHelper for the database type; c_sql is
 * its only ValueType.ASCII column. On DB2, DB2_V9 and DB2_400 it then widens c_sql with an alter
 * statement. The alter must follow creation, because it changes an existing column. Any
 * SQLException is logged and returns false.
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
 * 创建临时表
 */
public class UpgradeTask_2_0_78 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_78.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// 创建
			Statement stat = conn.createStatement();
			String sql = UpgradeHelper.getCreateSQL(type, 
						"t_temptable", 
						new String[] { "c_tableid", "c_tablename", "c_tablealias", "c_dsid", "c_schema", "c_businessviewid", "c_businessviewtype", "c_sql" },
						new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII},
						new boolean[] { false, false, true, true, true, true, true , true},
						new String[] { "c_tableid" });
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			
			if(type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400 ){
				//db2需要修改大字段长度
				changeClobLength(conn, "t_temptable", "c_sql");
			}
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	/**
	 * Runs one alter statement per named column on a single statement. For example, c_sql on
	 * t_temptable becomes CLOB(1000000000). The names are concatenated into the SQL as given.
	 */
	private void changeClobLength(Connection conn, String tableName,
			String... columns) throws SQLException {
		Statement stat = conn.createStatement();
		for(String column : columns){
			stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
		}
		stat.close();
	}

	public String getNewVersion() {
		return "2.0.79";
	}
}
