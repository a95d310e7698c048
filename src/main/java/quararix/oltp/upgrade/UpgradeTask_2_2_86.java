/*
 * Adds a nullable column c_extend_prop of ValueType.ASCII to t_datasource with one executeUpdate.
 * Returns true on success and false with a logged error on SQLException; an exception thrown while
 * closing the statement is dropped without logging.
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
 * 升级至2.2.87版本
 * @remark t_datasource表增加字段 c_extend_prop
 */
public class UpgradeTask_2_2_86 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_81.class);;

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;

		try {
			// The DDL is built before any statement is opened, so a null stat in finally means
			// nothing was created.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_extend_prop", ValueType.ASCII, true);
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			return true;
		}
		catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally {
			try {
				if (stat != null)
					stat.close();

			}
			catch (SQLException e) {
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.87";
	}

}
