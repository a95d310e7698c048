/*
 * Sample upgrade task that reports 0.0.1 as the version reached. It creates a one-column t_test
 * table keyed on c_id and inserts one row. It then creates t_systemconfig with c_key, c_value and
 * c_long, but only when that table is absent.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 定义的新元数据表示例
 *
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	public String getNewVersion() {
		return "0.0.1";
	}

	public boolean doUpgrade(Connection conn,DBType type) {
		String sql = "";
		Statement stat = null;
		try {
			stat = conn.createStatement();
			sql = UpgradeHelper.getCreateSQL(type,"t_test", new String[]{"c_id"},
					new ValueType[]{ValueType.STRING}, new boolean[]{false},new String[]{"c_id"});
			log.debug(sql);
			stat.executeUpdate(sql);
			// This insert runs only if the CREATE succeeded. A failure of either statement returns
			// false before t_systemconfig is considered.
			stat.executeUpdate("insert into t_test values('test')");
		} catch (SQLException e) {
			log.error("Upgrade module '"+this.getClass().getPackage().getName()+"' to "+this.getNewVersion()+" fail.",e);
			return false;
		}finally{
			try {
				if(stat!=null){
					stat.close();
					stat = null;
				}
			} catch (SQLException e) {
			}
		}
		//t_systemconfig已经存在时不再重复执行SQL
		boolean isExists = true;
		// isExists starts as true, so if the existence check throws, the table is treated as
		// present and its creation is skipped.
		try {
			isExists = UpgradeHelper.isTableExists(conn, "t_systemconfig");
		} catch (SQLException e1) {
		}
		if(!isExists){
			try {
				stat = conn.createStatement();
				// c_long is the ASCII-typed column that UpgradeTask_0_0_5 later alters on DB2.
				sql = UpgradeHelper.getCreateSQL(type,"t_systemconfig", new String[]{"c_key", "c_value", "c_long"},
						new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.ASCII}, new boolean[]{false, true, true},new String[]{"c_key"});
				log.debug(sql);
				stat.executeUpdate(sql);
			} catch (SQLException e) {
				log.error("Upgrade module '"+this.getClass().getPackage().getName()+"' to "+this.getNewVersion()+" fail.",e);
				return false;
			}finally{
				try {
					if(stat!=null){
						stat.close();
						stat = null;
					}
				} catch (SQLException e) {
				}
			}
		}
		return true;
	}
}
