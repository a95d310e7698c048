/*
 * Adds an ASCII column c_extended to t_user when it is not already there. doUpgrade delegates to
 * alterTables and turns any SQLException into a logged false. alterTables first probes with a
 * select on the column and returns at once if that succeeds. Otherwise it checks again through
 * UpgradeHelper.isFieldExists before running the add-column SQL.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_30 extends UpgradeTask {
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
	    boolean hasColumn = false;
	    PreparedStatement ps = null;
        try {
            //测试语句
            ps=conn.prepareStatement("select c_extended from t_user");
            ps.execute();
            hasColumn  =true;
        }catch (SQLException e) {
        }finally{
            if(ps!=null){
                ps.close();
            }
        }
	    if(hasColumn){
	        return;
	    }
		Statement stat = conn.createStatement();
		try {
		    boolean isFieldExists = UpgradeHelper.isFieldExists(conn, "t_user", "c_extended");
		    if(!isFieldExists){
                String sql = null;
                sql = UpgradeHelper.getAddColumnSQL(type, "t_user", "c_extended", ValueType.ASCII, true);
                stat.executeUpdate(sql) ;
                // For the three DB2 types, the add is followed by a reorg of t_user run through
                // SYSPROC.ADMIN_CMD; the other databases skip this step.
                if(type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400){
                    String updateSql="CALL SYSPROC.ADMIN_CMD('reorg table t_user')";
                    stat.executeUpdate(updateSql);
                }
		    }
		} catch (SQLException e) {
			// The error is logged here and rethrown, so doUpgrade logs it a second time and
			// returns false.
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			throw e;
		} finally {
			stat.close();
		}

	}

	public String getNewVersion() {
		return "0.0.31";
	}
}
