/*
 * Creates the t_bizattrpara table with four string columns and c_relationid as its key, targeting
 * version 2.0.46. In the boolean array only c_operation gets true. Nothing checks whether the
 * table already exists; if it does, the create fails and the task logs the error and returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_45 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_45.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = UpgradeHelper.getCreateSQL(
					type, 
					"t_bizattrpara", 
					new String[]{"c_relationid", "c_attrid", "c_paramid", "c_operation"}, 
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
					new boolean[]{false, false, false, true}, 
					new String[]{"c_relationid"});
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.46";
	}

}
