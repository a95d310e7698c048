/*
 * Deletes one business view from t_bizview and one report from t_report, each chosen by a fixed
 * id, targeting version 2.0.37. If a row is missing, that delete removes nothing and the task
 * still succeeds. An SQLException is logged and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 功能：升级任务
 */
public class UpgradeTask_2_0_36 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_36.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			
			//删除指定的BizView
			prep = conn.prepareStatement("delete from t_bizview where c_viewid=?");
			prep.setString(1, "I2c94902b163282dd0116328ec4d90037");
			prep.executeUpdate();
			prep.close();
			
			//删除指定的Report
			prep = conn.prepareStatement("delete from t_report where c_reportid=?");
			prep.setString(1, "I2c94902b1637b197011637b5e69a0016");
			prep.executeUpdate();
			prep.close();
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.37";
	}

}
