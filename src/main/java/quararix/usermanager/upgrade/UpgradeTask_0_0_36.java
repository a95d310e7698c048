/*
 * Replaces c_funcalias of function BROWSE_FLEXIBLEREPORT_SUMMARY with the localized text from
 * getProperty("Subtotals_short"), using one prepared update. It returns true when the update runs,
 * even if no row matched. An SQLException is logged and gives false, and the finally block closes
 * the statement if it is still open.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * <p><b> 更新功能名称“小计”<p><br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_36 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_36.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = "UPDATE t_funclist SET c_funcalias = ? WHERE c_funcid = ?";
		try {
			prep = conn.prepareStatement(sql);
			prep.setString(1, getProperty("Subtotals_short"));
			prep.setString(2, "BROWSE_FLEXIBLEREPORT_SUMMARY");
			prep.execute();
			prep.close();
			prep=null;
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}finally{
			try {
				if(prep!=null)
					prep.close();
			} catch (SQLException e) {
			}
		}
	}

	public String getNewVersion() {
		return "0.0.37";
	}
}
