/*
 * Puts BROWSE_SPREADSHEET_EXCELIMPORT and BROWSE_SPREADSHEET_WRITEBACK under the parent
 * BROWSE_SPREADSHEET by setting c_pfuncid in t_funclist with one fixed UPDATE. Failure is logged
 * and reported as false, and the statement is closed in finally.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_45 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_45.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			updateFunctions(conn);
    	}
    	catch(SQLException ex){
    		LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.46";
	}

	@Override
	public String getDate() {
		return "2019-11-21 15:30:00";
	}

	private void updateFunctions(Connection conn) throws SQLException {
		PreparedStatement prep = null;
		String sql = null;
		try {
			// The statement takes no parameters and only assigns a constant, so running it again
			// leaves the same result.
			sql = "update t_funclist set c_pfuncid='BROWSE_SPREADSHEET' where c_funcid='BROWSE_SPREADSHEET_EXCELIMPORT' or c_funcid='BROWSE_SPREADSHEET_WRITEBACK'";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
		} finally {
			closeDBObject(null, prep);
		}
	}
}
