/*
 * Rewrites the stored value UNKNOW to UNKNOWN in the c_datatype column of four tables, one UPDATE
 * per table, and reports 2.0.86 as its new version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_85 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_85.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// The WHERE clause matches only rows that still hold UNKNOW, so rows with any other
			// value are untouched and a second run changes nothing.
			PreparedStatement prep = conn.prepareStatement("update t_basicfield set c_datatype='UNKNOWN'  where c_datatype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_basicprocfield set c_datatype='UNKNOWN'  where c_datatype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_bizattr set c_datatype='UNKNOWN'  where c_datatype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_calcfield set c_datatype='UNKNOWN'  where c_datatype='UNKNOW'");
			prep.executeUpdate();
			prep.close();
			return true;
		}
		catch(SQLException ex){
			// A failure at any UPDATE skips the tables after it and returns false; updates already
			// executed are not undone by this method.
			log.error("Error", ex);
			return false;
		}
		
	}

	@Override
	public String getNewVersion() {
		return "2.0.86";
	}

}
