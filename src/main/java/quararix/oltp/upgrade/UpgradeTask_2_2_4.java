/*
 * Recreates t_fileresource from scratch. It first tries to drop the table and ignores the error
 * raised when the table is absent. It then runs dialect-specific CREATE TABLE SQL built by
 * UpgradeHelper, with c_id as the key column, so rows in an existing table are lost.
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

public class UpgradeTask_2_2_4 extends UpgradeTask {
	private static final Logger log = 
		Logger.getLogger(UpgradeTask_2_2_4.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {			
			Statement stat = conn.createStatement();		
			
			try {
				stat.executeUpdate("drop table t_fileresource");
			} catch (SQLException e) {
				// ignore
			}
			
			// The three arrays line up by position: c_content is typed ASCII and the rest STRING,
			// and the flags are true for c_alias, c_content, c_desc and c_setting and false for
			// the other four.
			String sql = UpgradeHelper.getCreateSQL(type, "t_fileresource", 
					new String[]{"c_id", "c_name", "c_alias", "c_type", "c_content", "c_desc", "c_setting", "c_orgname"},
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false, true, false, true, true, true, false},
					new String[]{"c_id"});
			stat.executeUpdate(sql);
			
			stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.2.5";
	}
}
