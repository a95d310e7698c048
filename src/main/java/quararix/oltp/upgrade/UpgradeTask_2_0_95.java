/*
 * Widens t_datasource.c_url to length 2048, using the ALTER statement UpgradeHelper builds for the
 * database type, and reports 2.0.96 as its new version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_95 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_95.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			String sql = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_url", 2048);
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			// Clearing stat after closing it means the finally block closes only a statement left
			// open when executeUpdate threw.
			stat = null;
		} catch (SQLException e) {
			log.error("Error",e);
			return false;
		}finally{
			try {
				if(stat != null)
					stat.close();
			} catch (SQLException e) {
			}
		}
		return true;
		
	}

	@Override
	public String getNewVersion() {
		return "2.0.96";
	}
}
