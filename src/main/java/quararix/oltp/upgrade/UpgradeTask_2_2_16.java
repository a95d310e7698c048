package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 2.2.16 —— 2.2.17.1
 * 
 */
public class UpgradeTask_2_2_16 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_16.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			// 删除任务调度节点
			prep = conn.prepareStatement("delete from t_restree where c_resid=?");
			// Only the row with that exact id is removed; if no row matches, zero rows are
			// affected and the method still returns true.
			prep.setString(1,"SCHEDULETASKS");
			prep.executeUpdate();
			prep.close();
			prep=null;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
			} catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.17.1";
	}
}
