/*
 * Only for DB2, DB2_V9 and DB2_400, runs the SYSPROC.ADMIN_CMD procedure to reorganize
 * t_temptable; any other database type does nothing and returns true. Reports 2.0.91.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_90 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_90.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		if (type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400) {
			String sql = null;
			Statement stat = null;
			try{
				sql="CALL SYSPROC.ADMIN_CMD('reorg table t_temptable')";
				stat = conn.createStatement();
				stat.execute(sql);
				log.debug(sql);
			}
			catch(SQLException ex){
				// A failed reorg is only logged and the task still returns true; false comes only
				// from an exception while closing the statement.
				log.error("Error", ex);
			}
			finally{
				try {
					if(stat != null)
						stat.close();
				} catch (SQLException e) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.0.91";
	}

}
