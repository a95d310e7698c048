/*
 * Removes the CUSTOM_COMMONSETTINGS_ORDERRULE function entry from t_funclist, then every role
 * grant for it from t_role_func, using a separate PreparedStatement for each delete. If either
 * delete throws a SQLException, the error is logged with the package name and target version
 * 2.2.44 and doUpgrade returns false. Otherwise it returns true.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_43 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_43.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prepStmt = null;
			prepStmt = conn.prepareStatement("delete from t_funclist where c_funcid= ? ");
			prepStmt.setString(1, "CUSTOM_COMMONSETTINGS_ORDERRULE");
			prepStmt.executeUpdate();
			prepStmt.close();
			prepStmt = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prepStmt.setString(1, "CUSTOM_COMMONSETTINGS_ORDERRULE");
			prepStmt.executeUpdate();
			prepStmt.close();
		}catch(SQLException ex){
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.2.44";
	}

}
