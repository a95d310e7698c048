/*
 * Creates the t_groupattr table in one step: UpgradeHelper builds the CREATE statement for the
 * given database type, and a plain Statement runs it. A SQLException is logged with the package
 * name and target version and becomes a false result rather than propagating.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级0.0.4
 */
public class UpgradeTask_0_0_4  extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);
	
	/**
	 * 执行升级
	 * @param conn 连接
	 * @param type 数据库类型
	 * @return 升级是否成功
	 */
	public boolean doUpgrade(Connection conn, DBType type) {
		try {			
			Statement stat = conn.createStatement();
			// The four arrays are read by index, so adding a column means adding a name, a value
			// type and a flag at the same position; the last array names c_groupid and c_key.
			String sql = UpgradeHelper.getCreateSQL(type, "t_groupattr", 
					new String[]{"c_groupid", "c_key", "c_value", "c_long"},
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII},
					new boolean[]{false, false, true, true},
					new String[]{"c_groupid", "c_key"});
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			return true;
		}
		catch(SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}
	
	/**
	 * 获取升级到的版本号
	 * @return 升级到的版本号
	 */
	public String getNewVersion() {
		return "0.0.5";
	}
}
