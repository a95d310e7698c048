/*
 * Makes sure t_user has a c_isenabled column, then writes "1" into it on every row, which brings
 * the module to version 0.0.22. doUpgrade first runs a plain select to test for the column. It
 * adds the column through UpgradeHelper only when that select throws. Any later SQL failure is
 * logged and turns into a false result instead of an exception.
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

public class UpgradeTask_0_0_21 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_21.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt  = null;			
			boolean isColumnExist = true;
			try {
				stmt  = conn.createStatement();
				sql = "select c_isenabled from t_user";
				// The result is never read. Only whether the query throws matters, and any
				// SQLException, whatever its cause, is taken to mean the column is absent.
				stmt.executeQuery(sql);
			} catch(SQLException e) {
				isColumnExist = false;
			} finally {
				try {
					if(stmt!=null) 
						stmt.close();
				}catch(SQLException e) {
				}
			}
			
			if (!isColumnExist) {
				stmt  = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_user", "c_isenabled", ValueType.STRING, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}	
			
			PreparedStatement prep = null;
			
			// There is no where clause, so every row in t_user gets "1", including rows that
			// existed before the column was added.
			prep = conn.prepareStatement("update t_user set c_isenabled = ? ");
			prep.setString(1, "1");
			prep.executeUpdate();
			prep.close();
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + this.getNewVersion() + " fail."
					, ex);
			return false;
		}		
	}

	/**
	 * The target version is also used in the failure log message.
	 */
	public String getNewVersion() {
		return "0.0.22";
	}

}
