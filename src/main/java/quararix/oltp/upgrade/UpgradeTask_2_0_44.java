/*
 * Renames the four query function entries in t_funclist using text looked up by key, and gives
 * IMPORTFUNCTION the DEFAULT_SYS system id, targeting version 2.0.45. An SQLException in either
 * step is logged and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_44 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_44.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			
			// Each addBatch keeps that row's four values, so the four renames are sent together by
			// a single executeBatch.
			prep = conn.prepareStatement("update t_funclist set c_funcname=?,c_funcalias=?,c_funcdesc=? where c_funcid=?");
			prep.setString(1, getProperty("Visualquery"));
			prep.setString(2, getProperty("Visualquery"));
			prep.setString(3, getProperty("Visualquery"));
			prep.setString(4, "BIZVIEWMANAGER");
			prep.addBatch();
			
			prep.setString(1, getProperty("SQLQuery"));
			prep.setString(2, getProperty("SQLQuery"));
			prep.setString(3, getProperty("SQLQuery"));
			prep.setString(4, "TEXTQUERY");
			prep.addBatch();
			
			prep.setString(1, getProperty("Storedprocedurequery"));
			prep.setString(2, getProperty("Storedprocedurequery"));
			prep.setString(3, getProperty("Storedprocedurequery"));
			prep.setString(4, "PROCQUERY");
			prep.addBatch();
			
			prep.setString(1, getProperty("Customquery"));
			prep.setString(2, getProperty("Customquery"));
			prep.setString(3, getProperty("Customquery"));
			prep.setString(4, "QUERYMANAGER");
			prep.addBatch();
			
			prep.executeBatch();
			prep.close();
			
			//更新IMPORTFUNCTION系统标识
			prep = conn.prepareStatement("update t_funclist set c_sysid=? where c_funcid=?");
			prep.setString(1, "DEFAULT_SYS");
			prep.setString(2, "IMPORTFUNCTION");
			prep.executeUpdate();
			prep.close();
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.45";
	}

}
