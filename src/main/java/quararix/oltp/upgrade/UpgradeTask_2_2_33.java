/*
 * On DB2_V9 only, reorganizes t_session through the ADMIN_CMD stored procedure. For every other
 * database type it changes nothing and reports success, and a failure in the call is logged and
 * returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_33 extends UpgradeTask {
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement st = null;
		try {
		    // DB2 V9 下重组 t_session 表
			if (type==DBType.DB2_V9){
				String sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_session')";
				Statement stat = conn.createStatement();
				stat.executeUpdate(sql);	
				stat.close();
			}
			return true;
		} catch (SQLException e) {
			Logger.getLogger(getClass()).error("Error", e);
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
		return "2.2.34";
	}
}
