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
 * Adds the nullable string column c_geo (the geographic role of a business attribute, which
 * BusinessAttribute maps) to t_bizattr where it is missing; moves the version to 2.2.79.
 */
public class UpgradeTask_2_2_78 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_78.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// The column is checked first, so a rerun on an upgraded t_bizattr adds nothing and
			// still returns true.
			if (!UpgradeHelper.isFieldExists(conn, "t_bizattr", "c_geo")) {
				stat = conn.createStatement();
				// The column is nullable, so existing rows need no value for c_geo.
				stat.executeUpdate(UpgradeHelper.getAddColumnSQL(type, "t_bizattr", "c_geo", ValueType.STRING, true));
			}
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.79";
	}
}
