/*
 * Points the SYSTEM_NODE row of t_restree at a fixed permission document, taking the schema from
 * 2.2.13 to 2.2.14; doUpgrade returns true on success and logs and returns false on any
 * SQLException from the update.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 2.2.13 —— 2.2.14
 * 
 */
public class UpgradeTask_2_2_13 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_13.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prepStmt = null;
		try {
			// The XML marks the permissions as inherited and grants the SERVICE user READ,
			// descending to folders and files; it is bound as a parameter, not spliced into the
			// SQL text.
			String perm = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Permissions inherited=\"true\" user=\"SERVICE\" " +
					"version=\"1.0\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
			String sql = "update t_restree set c_perm = ? where c_resid ='SYSTEM_NODE'";
			prepStmt = conn.prepareStatement(sql);

			prepStmt.setString(1, perm);
			prepStmt.executeUpdate();
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			// An error while closing is swallowed, so it never turns a successful update into a
			// false result.
			try {
				if (prepStmt != null) {
					prepStmt.close();
				}
			} catch (SQLException e) {

			}
		}
		return true;

	}

	public String getNewVersion() {
		return "2.2.14";
	}
}
