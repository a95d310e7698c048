/*
 * Adds a string column c_tabledesc to t_temptable, using the ADD COLUMN statement that
 * UpgradeHelper builds for the given database type, and reports 2.0.85 as its new version.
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

public class UpgradeTask_2_0_84 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_84.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try{
			stat = conn.createStatement();
			//新增表描述字段
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_temptable", "c_tabledesc", ValueType.STRING, true);
			stat.executeUpdate(sql);
			stat.close();
			return true;
		}
		catch(SQLException ex){
			// An SQL failure while creating or running the statement is logged and returned as
			// false, not thrown.
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.85";
	}

}
