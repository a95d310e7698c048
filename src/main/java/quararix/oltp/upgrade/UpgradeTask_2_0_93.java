/*
 * Renames the ROW_PERMISSION resource in t_restree, setting its name, alias and description to the
 * text getProperty returns for Dataaccess. Reports 2.0.94.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_93 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_93.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		try {
			String sql = " update t_restree set c_resname = ?, c_resalias = ?, c_resdesc = ?"
					   + " where c_resid = ? and c_resname = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, getProperty("Dataaccess"));
			ps.setString(2, getProperty("Dataaccess"));
			ps.setString(3, getProperty("Dataaccess"));
			ps.setString(4, "ROW_PERMISSION");
			ps.setString(5, getProperty("RowPermission"));
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Error",e);
			return false;
		} finally {
			// A failure while closing is ignored and does not change the result.
			try { if (ps != null) ps.close(); } catch (SQLException ex) {}
		}
		return true;
		
	}

	@Override
	public String getNewVersion() {
		return "2.0.94";
	}

}
