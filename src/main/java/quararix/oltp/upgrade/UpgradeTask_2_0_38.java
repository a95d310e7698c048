/*
 * Gives every t_funclist row that has no system id the value DEFAULT_SYS, targeting version
 * 2.0.39.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_38 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_38.class);
	
	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#doUpgrade(java.sql.Connection, quararix.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// The filter uses IS NULL because a comparison with NULL using = never matches in SQL.
			// Rows that already have a system id are left alone, so a second run changes nothing.
			PreparedStatement prep = conn.prepareStatement(
					"update t_funclist set c_sysid=? where c_sysid is NULL");
			prep.setString(1, "DEFAULT_SYS");
			prep.executeUpdate();
			prep.close();
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#getNewVersion()
	 */
	@Override
	public String getNewVersion() {
		return "2.0.39";
	}

}
