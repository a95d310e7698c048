/*
 * Renames the AUDIT function entry in t_funclist for version 2.0.38. Its name, alias and
 * description all take the text looked up for the Resourcesaudit key.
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
public class UpgradeTask_2_0_37 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_37.class);
	
	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#doUpgrade(java.sql.Connection, quararix.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// Only the row with c_funcid AUDIT is touched. If none exists, the update affects zero
			// rows and the task still returns true.
			PreparedStatement prep = conn.prepareStatement(
				"update t_funclist set c_funcname=? ,c_funcalias=? ,c_funcdesc=? where c_funcid=?");
			prep.setString(1, getProperty("Resourcesaudit"));
			prep.setString(2, getProperty("Resourcesaudit"));
			prep.setString(3, getProperty("Resourcesaudit"));
			prep.setString(4, "AUDIT");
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
		return "2.0.38";
	}

}
