/*
 * Checks t_role for column c_compdefine with a probe query and adds it as an ASCII column only
 * when the probe fails, so running the task again after the column exists changes nothing. The
 * result brings the module to version 0.0.24.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 增加T_ROLE表的C_COMPDEFINE字段
 * 
 */
public class UpgradeTask_0_0_23 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_23.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt  = null;			
			boolean isColumnExist = true;
			
			try {
				stmt  = conn.createStatement();
				sql = "select c_compdefine from t_role";
				// Only whether this throws is used. Any SQLException counts as the column being
				// missing, and the finally block closes the statement before the add runs.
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
			
			// If adding the column fails, control falls to the outer catch, which logs the module
			// package and target version and returns false.
			if (!isColumnExist) {
				stmt  = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_role", "c_compdefine", ValueType.ASCII, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + this.getNewVersion() + " fail."
					, ex);
			return false;
		}
	}

	public String getNewVersion() {
		return "0.0.24";
	}

}
