/*
 * Reshapes t_temptable, the table created by UpgradeTask_2_0_78. It drops c_businessviewid and
 * c_businessviewtype and adds the string columns c_resid and c_restype. One statement runs all
 * four DDL commands built by UpgradeHelper for the database type. A failure partway through leaves
 * the earlier changes in place and returns false.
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

/**
 * 修改表字段
 */
public class UpgradeTask_2_0_79 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_79.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			
			Statement stat = conn.createStatement();
			String sql = UpgradeHelper.getDropColumnSQL(type, "t_temptable", "c_businessviewid");
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getDropColumnSQL(type, "t_temptable", "c_businessviewtype");
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_temptable", "c_resid", ValueType.STRING, true);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_temptable", "c_restype", ValueType.STRING, true);
			stat.executeUpdate(sql);
			
			stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.80";
	}
}
