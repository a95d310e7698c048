/*
 * Adds a c_defaultgrp column of value type STRING to t_user, with DDL that UpgradeHelper generates
 * for the given database type. No existing rows are given a value here. A SQLException is logged
 * and yields false.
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
 * 升级0.0.7
 */
public class UpgradeTask_0_0_7 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);
	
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
			// The DDL must run before anything reads or writes c_defaultgrp; a failure here, for
			// example a column that already exists, surfaces as the SQLException below.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_user", "c_defaultgrp", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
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
		return "0.0.8";
	}
}
