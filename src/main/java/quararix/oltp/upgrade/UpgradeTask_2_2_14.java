/*
 * Sets c_resname to PARAMS on the t_restree row whose c_resid is PARAMS, taking the schema from
 * 2.2.14 to 2.2.15.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 2.2.14 —— 2.2.15
 * 
 */
public class UpgradeTask_2_2_14 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_14.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			String sql = "update t_restree set c_resname = 'PARAMS' where c_resid ='PARAMS'";
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Returning false from the finally replaces the try's outcome, so a close error makes
			// even a successful update report false.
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
		return "2.2.15";
	}
}
