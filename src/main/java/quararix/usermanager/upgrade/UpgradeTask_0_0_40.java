/*
 * Adds an index named T_UR_IDX on c_userid of t_user_role, using DDL text that UpgradeHelper
 * builds for the given database type and a Statement runs. A SQLException is logged and reported
 * as false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_40 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_40.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		String sql;
		try {
			sql = UpgradeHelper.getAddIndexSQL(type, "t_user_role", "T_UR_IDX", "c_userid");
			logger.debug(sql);
			Statement st = null;
			st = conn.createStatement();
			st.execute(sql);
			st.close();
			return true;
		} catch (SQLException e) {
			logger.error("Error", e);
			return false;
		}
	}
	
	public String getNewVersion() {
		return "0.0.41";
	}
}
