/*
 * Adds an ASCII column c_themedefine to t_biztheme, using SQL that UpgradeHelper builds for the
 * given DBType. On the three DB2 types it also runs a REORG of that table through
 * SYSPROC.ADMIN_CMD. This takes the schema from 2.2.2 to 2.2.3.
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

/**
 * 2.2.2 —— 2.2.3
 * 
 */
public class UpgradeTask_2_2_2 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_2.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_biztheme", "c_themedefine", ValueType.ASCII, true);
			
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			stat.close();
			
			// Only DB2_V9, DB2 and DB2_400 get the REORG, run on a fresh statement; other types
			// stop after the ALTER.
			if (type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400) {
				String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_biztheme')";
				stat = conn.createStatement();
				stat.execute(updateSql);
				stat.close();
			}
			
			// Clearing the reference keeps the finally block from closing a statement that is
			// already closed.
			stat = null;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			try {
				if (stat != null)
					stat.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.3";
	}
}
