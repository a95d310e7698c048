/*
 * Rewrites the stored value UNKNOW to UNKNOWN in four tables, one UPDATE each, and reports 2.0.87
 * as its new version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_86 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_86.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// The column differs per table: c_paramtype here, c_datatype in t_basicprocparam, and
			// c_type in t_dataformat and t_userproperty.
			PreparedStatement prep = conn.prepareStatement("update t_parameter set c_paramtype='UNKNOWN'  where c_paramtype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_basicprocparam set c_datatype='UNKNOWN'  where c_datatype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_dataformat set c_type='UNKNOWN'  where c_type='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_userproperty set c_type='UNKNOWN'  where c_type='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			return true;
		}
		catch(SQLException ex){
			// The first failing UPDATE ends the run with false; tables updated before it keep
			// their new values as far as this method is concerned.
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.87";
	}

}
