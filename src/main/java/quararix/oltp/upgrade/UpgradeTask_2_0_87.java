/*
 * Renames the resource type value RAWTEXT_BUSINESS_VIEW to RAWSQL_BUSINESS_VIEW in
 * t_resaudit.c_restype and reports 2.0.88 as its new version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_87 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_87.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = conn.prepareStatement("update t_resaudit set c_restype='RAWSQL_BUSINESS_VIEW' where c_restype='RAWTEXT_BUSINESS_VIEW'");
			prep.executeUpdate();
			prep.close();
			return true;
		}
		catch(SQLException ex){
			// An SQL failure is logged and returned as false.
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.88";
	}

}
