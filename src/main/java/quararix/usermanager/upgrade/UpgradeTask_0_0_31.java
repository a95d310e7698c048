/*
 * Drops the c_extended column from t_user when UpgradeHelper reports that it exists, and otherwise
 * does nothing. doUpgrade wraps alterTables and maps any SQLException to a logged false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_31 extends UpgradeTask {
	/**
	 * 执行升级
	 * 
	 * @param conn
	 * @param type
	 *            数据库类型
	 */
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
            alterTables(conn,type);
			return true;
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			return false;
		}
	}

	private void alterTables(Connection conn, DBType type) throws SQLException {
		Statement stat = conn.createStatement();
		try {
		    boolean isFieldExists = UpgradeHelper.isFieldExists(conn, "t_user", "c_extended");
		    if(isFieldExists){
                String sql = null;
                sql=UpgradeHelper.getDropColumnSQL(type, "t_user", "c_extended");
                stat.executeUpdate(sql) ;
                // DB2 puts a table into reorg-pending state after a column drop, so for DB2,
                // DB2_V9 and DB2_400 a reorg of t_user follows via SYSPROC.ADMIN_CMD; without it,
                // later access to the table would fail.
                if(type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400){
                    String updateSql="CALL SYSPROC.ADMIN_CMD('reorg table t_user')";
                    stat.executeUpdate(updateSql);
                }
		    }
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			throw e;
		} finally {
			// The statement is closed whether or not the drop or the reorg succeeds.
			stat.close();
		}

	}

	public String getNewVersion() {
		return "0.0.32";
	}
}
