/*
 * Drops five columns from t_session (c_usernames, c_useraliass, c_remoteips, c_serverip and
 * c_sessionids), but only after a probe query shows c_usernames is still there, so on an already
 * upgraded schema nothing is dropped. On the three DB2 variants the table is reorganized through
 * ADMIN_CMD before the probe and again after each drop. Any SQL failure is logged and reported as
 * false, and the shared Statement is closed in finally.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_32 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_32.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement st = null;
		try {	
			String[] fields = {"c_usernames", 
				"c_useraliass",
				"c_remoteips", 
				"c_serverip",
				"c_sessionids"
			};

			st = conn.createStatement();
			if (type==DBType.DB2_V9 || type==DBType.DB2 || type==DBType.DB2_400 ){
				String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_session')";
				st.executeUpdate(updateSql);	
			}
			//先检查是否有该字段，有才删除。
			boolean exists = false;
			try {
				// Only c_usernames is probed; if selecting it throws, exists stays false and none
				// of the five columns is dropped, so the other four are assumed to be present
				// exactly when this one is.
				ResultSet rs = st.executeQuery("select c_usernames from t_session");
				rs.close();
				exists = true;
			}
			catch (SQLException ex) {
			}

			if (exists) {				
				for (int i = 0; i < fields.length; i++) {
					// The dialect-specific DROP COLUMN text comes from UpgradeHelper, so one loop
					// serves every database type.
					String sql = UpgradeHelper.getDropColumnSQL(type, "t_session", fields[i]);
					st.executeUpdate(sql);
					if (type==DBType.DB2_V9 || type==DBType.DB2 || type==DBType.DB2_400 ){
						String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_session')";
						st.executeUpdate(updateSql);	
					}
				}
			}
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			try {
				if (st != null) st.close();
				st = null;
			} catch (SQLException e) {
			}
		}
	}
	
	public String getNewVersion() {
		return "2.2.33";
	}
}
