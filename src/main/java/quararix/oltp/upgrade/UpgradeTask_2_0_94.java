/*
 * Adds an integer column c_isolation to t_datasource and sets it to -1 on every existing row, then
 * reports 2.0.95 as its new version.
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

public class UpgradeTask_2_0_94 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_94.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;		
		try{
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_isolation", ValueType.INTEGER, true);
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			// The UPDATE has no WHERE clause, so every row gets -1; one statement serves both
			// commands.
			sql = "update t_datasource set c_isolation = -1";
			stat.executeUpdate(sql);
			return true;
		}
		catch(SQLException ex){
			log.error("Error", ex);
			return false;
		}
		finally{
			// The statement is closed on both the success and the failure path, and an error while
			// closing is ignored.
			try{
			  if (stat != null)
			    stat.close();
			}
			catch (SQLException ex) {}
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.95";
	}

}
