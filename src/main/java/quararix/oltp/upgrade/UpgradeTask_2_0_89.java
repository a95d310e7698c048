/*
 * Deletes from t_transformrule the rows whose c_transformid equals one fixed id, and reports
 * 2.0.90 as its new version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_89 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_89.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = conn.prepareStatement("delete from t_transformrule where c_transformid=?");
			// The id is bound as a parameter; if no row matches, the DELETE affects nothing and
			// the task still returns true.
			prep.setString(1, "SYSTEM资源类型");
			prep.executeUpdate();
			prep.close();
			return true;
		}
		catch(SQLException ex){
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.90";
	}

}
