/*
 * Adds a c_sysid column to t_role and t_funclist, each through UpgradeHelper DDL for the given
 * database type, and then sets every existing row of both tables to DEFAULT_SYS. The columns must
 * exist before the updates, which is why the DDL runs first. A SQLException is logged and yields
 * false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级0.0.6
 */
public class UpgradeTask_0_0_6 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_6.class);
	
	/**
	 * 执行升级
	 * 
	 * @param conn
	 *            连接
	 * @param type
	 *            数据库类型
	 * @return 升级是否成功
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();
			// Both columns use the STRING value type and the same true flag, and one Statement
			// runs the two DDL strings in turn.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_role", "c_sysid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_funclist", "c_sysid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);	
			stmt.close();
			
			// There is no WHERE clause, so every row in the table is set to DEFAULT_SYS.
			PreparedStatement prep = conn.prepareStatement("update t_role set c_sysid='DEFAULT_SYS'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_funclist set c_sysid='DEFAULT_SYS'");
			prep.executeUpdate();
			prep.close();
			
			return true;
		}
		catch(SQLException e) {
			log.error("Error", e);
			return false;
		}
	}
	
	/**
	 * 获取升级到的版本号
	 * 
	 * @return 升级到的版本号
	 */
	public String getNewVersion() {
		return "0.0.7";
	}
}
