/*
 * Adds the integer column c_isbuildsql to t_bizattr, using SQL built by UpgradeHelper for the
 * database type, then sets it to 1 on every existing row. The update needs the column to exist
 * first. Any SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 为业务属性表增加c_isbuildsql字段
 */
public class UpgradeTask_2_0_83 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_83.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {

			Statement stat = conn.createStatement();
         	String sql = UpgradeHelper.getAddColumnSQL(type, "t_bizattr", "c_isbuildsql", ValueType.INTEGER, true);
            stat.executeUpdate(sql);
            // The update runs on a separate prepared statement while stat is still open; both are
            // closed afterwards.
            PreparedStatement prep = conn.prepareStatement("update t_bizattr set c_isbuildsql=1");
            prep.executeUpdate();
            prep.close();
            stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.84";
	}
}
