/*
 * Deletes the t_transformrule row with one fixed c_transformid, targeting version 2.0.47. No match
 * still counts as success, and an SQLException is logged and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_46 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_46.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn.prepareStatement("delete from t_transformrule where c_transformid=?");
			prep.setString(1, "SYSTEM资源类型");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.47";
	}

}
