/*
 * Makes sure t_datasource has the c_auth_type column, then sets it to STATIC in every row, taking
 * the schema to 2.2.22. It first probes with a select on that column. If the probe fails, it
 * applies the same widening of c_user and c_password and the same column add as the 2.2.20 task
 * before the update. Errors from the probe are never logged.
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

/**
 * 2.2.21 —— 2.2.22
 */
public class UpgradeTask_2_2_21 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_21.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		String sql = null;
		boolean authTypeExists = true;
		ResultSet rs = null;

		// 查询失败说明c_auth_type字段尚不存在
		sql = "select c_auth_type from t_datasource";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			try {
				// The flag is cleared before rs.close(), so it is still set when rs is null and
				// that close throws.
				authTypeExists = false;
				rs.close();
				rs = null;
			} catch (Throwable t2) {
			}
			try {
				ps.close();
				ps = null;
			} catch (Throwable t2) {
			}
		} finally {
			// Each close catches Throwable, so a null reference left by a failed prepare or query
			// is passed over silently.
			try {
				rs.close();
				rs = null;
			} catch (Throwable t1) {
			}
			try {
				ps.close();
				ps = null;
			} catch (Throwable t1) {
			}
		}

		try {
			// When the probe succeeded, these steps are skipped, so a column that is already there
			// is not added again, for example after the 2.2.20 task has run.
			if (!authTypeExists) {
				String sql1 = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_user", 2048);
				ps = conn.prepareStatement(sql1);
				ps.executeUpdate();
				ps.close();

				String sql2 = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_password", 2048);
				ps = conn.prepareStatement(sql2);
				ps.executeUpdate();
				ps.close();

				String sql3 = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_auth_type", ValueType.STRING, true);
				ps = conn.prepareStatement(sql3);
				ps.executeUpdate();
				ps.close();
			}

			// This runs in both cases and overwrites every row's c_auth_type with STATIC.
			sql = "update t_datasource set c_auth_type = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1,"STATIC");
			ps.executeUpdate();
			ps.close();

		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.22";
	}
}
