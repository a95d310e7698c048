/*
 * Ensures t_datasource has a c_dbtocharset column. It first selects that column, and only if the
 * select throws does it add the column as STRING through UpgradeHelper. The probe uses prep and
 * the add uses prep2. The finally block closes both, plus the probe's result set, each in its own
 * try. If the add fails, the error is logged with target version 2.2.49 and doUpgrade returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_48 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_48.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		ResultSet rs = null;
		String sql = null;
		try{
			//增加t_datasource字段
			sql = "select c_dbtocharset from t_datasource";
			try {
				prep = conn.prepareStatement(sql);
				rs = prep.executeQuery();
			}
			catch (SQLException e) {
				sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_dbtocharset"
						, ValueType.STRING, true);
				log.debug(sql);
				prep2 = conn.prepareStatement(sql);
				prep2.executeUpdate();
			}
		}
		catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException se) {
			}
			try {
				if (prep != null) {
					prep.close();
					prep = null;
				}
			} catch (SQLException se) {
			}
			try {
				if (prep2 != null) {
					prep2.close();
					prep2 = null;
				}
			} catch (SQLException se) {
			}
		}
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.49";
	}
}
