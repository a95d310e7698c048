/*
 * Renames resource type SYSTEM_FUNCTION to FUNCTION on every matching t_restree row, logging and
 * returning false if the update throws.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_60 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_60.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = conn.prepareStatement("update t_restree set c_restype='FUNCTION' where c_restype='SYSTEM_FUNCTION'");
			prep.executeUpdate();
			prep.close();
			return true;
		}catch(SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.61";
	}

}
