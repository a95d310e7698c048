/*
 * Adds an INTEGER column c_order to t_funclist. It returns true at once when UpgradeHelper finds
 * the column already present, so a second run changes nothing. The add-column SQL is built for the
 * given database type and logged before it runs, and a failure is logged with the target version
 * and gives false.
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
 * <p><b>给t_funclist功能表添加顺序列<p><br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_35 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_18.class);
	/**
	 * 添加c_order列，已存在则跳过
	 * @param conn 数据库连接
	 * @param type 数据库类型
	 * @return true表示升级成功
	 */
	public boolean doUpgrade(Connection conn,DBType type) {
		Statement stmt = null;
		String sql = null;
		try {
			String tableName = "t_funclist";
			String columnName = "c_order";
			if (UpgradeHelper.isFieldExists(conn, tableName, columnName)){
				return true;
			}
			
			sql = UpgradeHelper.getAddColumnSQL(type, tableName, columnName, ValueType.INTEGER, true);
			LOG.debug(sql);
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			
			return true;
		} catch (SQLException ex) {
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		finally{
			// Only a statement is opened, so the base class helper gets null for the result set;
			// on the early return stmt is still null too.
			closeDBObject(null, stmt);
		}
	}

	public String getNewVersion() {
		return "0.0.36";
	}
}
