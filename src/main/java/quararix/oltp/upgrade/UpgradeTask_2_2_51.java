/*
 * Adds a c_extension ASCII column to t_parameter unless UpgradeHelper.isFieldExists already finds
 * it, so a repeated run returns true without changes. A SQLException is logged and makes doUpgrade
 * return false. The target version is 2.2.52.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_51 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_51.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			if (UpgradeHelper.isFieldExists(conn, "t_parameter", "c_extension"))
				return true;
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_parameter", "c_extension", ValueType.ASCII, true);
			Statement stmt = conn.createStatement();
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.52";
	}
}
