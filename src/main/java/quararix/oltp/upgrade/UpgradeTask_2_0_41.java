/*
 * On Oracle, creates the one-column helper table t_emptyclob holding a single empty CLOB,
 * targeting version 2.0.42. The code checks whether the table exists by querying it.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_41 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_41.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt = null;
			
			//Oracle创建辅助CLOB
			boolean isTableExist = true;
			try 
			{
				stmt = conn.createStatement();
				sql = "select * from t_emptyclob";
				stmt.executeQuery(sql).close();
			} 
			catch (SQLException ex) {
				// Any SQLException from the check query counts as the table being missing.
				isTableExist = false;
			}
			finally
			{
				try {if(stmt != null) stmt.close();} catch (SQLException ex) {}
			}
			
			// Both Oracle types qualify. Other databases, or a table that already exists, skip
			// this step and the task still returns true.
			if(!isTableExist && (type == DBType.ORACLE || type == DBType.ORACLE_OCI)) {
				stmt = conn.createStatement();
				sql = "create table t_emptyclob (c_clob CLOB)";
				log.debug(sql);
				stmt.executeUpdate(sql);
				// empty_clob() is Oracle's function for an empty LOB, so after creation the table
				// holds one row.
				sql = "insert into t_emptyclob values(empty_clob())";
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.42";
	}

}
