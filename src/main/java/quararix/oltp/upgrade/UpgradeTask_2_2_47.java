/*
 * Renames c_applytype values in t_filter, running one parameterized update per pair in TYPES as a
 * single JDBC batch. A SQLException is logged with target version 2.2.48 and makes doUpgrade
 * return false. The statement is closed in the finally block.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_47 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_47.class);
	/**
	 * Each pair is {old value, new value}; for example, a row holding RECOMMEND becomes EFFECT. No
	 * new value equals any old value, so no row is rewritten twice within one batch.
	 */
	private final String[][] TYPES = new String[][]{
			new String[]{"DEFAULT", "COMMON"},
			new String[]{"RECOMMEND", "EFFECT"},
			new String[]{"ENFORCE", "EFFECT_HIDDEN"}
	};
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = null;
		try{
			sql = "update t_filter set c_applytype=? where c_applytype=?";
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			for (String[] pair: TYPES) {
				prep.setString(1, pair[1]);
				prep.setString(2, pair[0]);
				prep.addBatch();
			}
			prep.executeBatch();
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
		return "2.2.48";
	}
}
