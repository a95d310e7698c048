/*
 * Adds a SYSTEM_FUNCTIONS node to t_restree and moves every child of FUNCTIONS under it. It then
 * places DB_FUNCTIONS and the new node directly under FUNCTIONS. Any SQLException is logged and
 * yields false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_59 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_59.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prep.setString(1, "SYSTEM_FUNCTIONS");
			prep.setString(2, getProperty("Systemfunctions"));
			prep.setString(3, getProperty("Systemfunctions"));
			prep.setString(4, null);
			prep.setString(5, "SYSTEM_FUNCTIONS");
			prep.setInt(6, 770);
			// The permission XML marks the node as inheriting, with role ADMINS; both timestamps
			// take the current time.
			prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
			prep.setString(8, getProperty("Systemfunctions"));
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			prep.close();
			
			// This bulk move has to come before the two single-row updates. Otherwise it would
			// also catch DB_FUNCTIONS and SYSTEM_FUNCTIONS once they had parent FUNCTIONS, and
			// would make SYSTEM_FUNCTIONS its own parent.
			prep = conn.prepareStatement("update t_restree set c_pid='SYSTEM_FUNCTIONS' where c_pid='FUNCTIONS'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_pid='FUNCTIONS' where c_resid='DB_FUNCTIONS'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_pid='FUNCTIONS' where c_resid='SYSTEM_FUNCTIONS'");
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
		return "2.0.60";
	}

}
