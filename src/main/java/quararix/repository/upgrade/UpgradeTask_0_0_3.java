/*
 * Changes the length of t_operationlog.c_detail to 2048 using SQL built by
 * UpgradeHelper.alterColumnLength for the given dbType, run on a plain Statement. Unlike the
 * column check in UpgradeTask_0_0_23, no existence test comes first. The SQL is logged at debug
 * level before it runs, and an SQLException is logged with the target version and returns false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_3 extends UpgradeTask {
	private final static Logger log = Logger.getLogger(UpgradeTask_0_0_3.class);
	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		try {
			String sql_t_operationlog = null;
			Statement stmt = conn.createStatement();
			// t_operationlog table
			// 修改数据长度
			sql_t_operationlog = UpgradeHelper.alterColumnLength(dbType, "t_operationlog", "c_detail", 2048);
			log.debug(sql_t_operationlog);
			stmt.executeUpdate(sql_t_operationlog);
			stmt.close();
		} catch (SQLException e) {
			log.error("Upgrade module0.0.3 '"+this.getClass().getPackage().getName()+"' to "+ getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.4";
	}

}
