/*
 * Deletes every role grant for CUSTOM_COMMONSETTINGS_REPORTMACRO and
 * CUSTOM_COMMONSETTINGS_JUMPRULE from t_role_func in one batch, leaving t_funclist itself
 * untouched. It returns true even when no rows matched. An SQLException is logged and gives false,
 * and the finally block closes the statement if it is still open.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_33 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_33.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String[] funclist ={"CUSTOM_COMMONSETTINGS_REPORTMACRO", "CUSTOM_COMMONSETTINGS_JUMPRULE"};
		try {
			prep = conn.prepareStatement("delete from t_role_func where c_funcid = ? ") ;
			for ( int i = 0; i < funclist.length; i++ ) {
				prep.setString(1, funclist[i] );
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();
			prep=null;
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}finally{
			try {
				if(prep!=null)
					prep.close();
			} catch (SQLException e) {
			}
		}
	}

	public String getNewVersion() {
		return "0.0.34";
	}
}
