/*
 * Removes one entry from t_parameter, chosen by a fixed parameter id, targeting version 2.0.41. If
 * the entry is missing, nothing is deleted and the task still succeeds.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_40 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_40.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn.prepareStatement("delete from t_parameter where c_paramid=?");
			prep.setString(1, "PARAM.SYSTEM知识库.SYSTEM操作日志类型");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			// The message holds the package name and the target version from getNewVersion, ending
			// in "to 2.0.41 fail."
			log.error("Upgrade module0.0.2 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.41";
	}

}
