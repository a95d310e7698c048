/*
 * Adds a c_applytype STRING column and a c_extended ASCII column to t_filter, then writes the name
 * of FilterApplyType.COMMON into c_applytype on every existing row. Each statement is prepared,
 * run and closed before the next one starts. prep is then nulled, so the finally block only closes
 * a statement that a failure left open. The first SQLException is logged with target version
 * 2.2.47 and makes doUpgrade return false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.freequery.util.FilterApplyType;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_46 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_46.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = null;
		try{
			sql = UpgradeHelper.getAddColumnSQL(type, "t_filter", "c_applytype", ValueType.STRING, true);
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			prep = null;
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_filter", "c_extended", ValueType.ASCII, true);
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			prep = null;
			
			// There is no where clause, so every filter row gets the same value. This must run
			// after the column is added above.
			sql = "update t_filter set c_applytype=?";
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, FilterApplyType.COMMON.name());
			prep.executeUpdate();
			prep.close();
			prep = null;
		}
		catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		finally {
			try {
				if (prep != null) {
					prep.close();
					prep = null;
				}
			} catch (SQLException se) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.2.47";
	}
}
