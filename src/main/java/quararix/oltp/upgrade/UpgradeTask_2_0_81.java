/*
 * Adds the integer column c_priority to t_rowpermission unless it already exists, then sets it to
 * 0 on every row. Existence is probed by selecting the column: if the select succeeds, the column
 * is there and the task returns true at once. Any SQLException from the probe is taken to mean the
 * column is missing. A failing add, update or close returns false.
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
 * 为行权限表增加c_priority字段
 */
public class UpgradeTask_2_0_81 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_81.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		// 判断字段是否存在，如果存在则不需要添加
		Statement stmt = null;
		String sql = "";
		boolean find = false;
		try {
			stmt = conn.createStatement();
			sql = "select c_priority from t_rowpermission";
			stmt.executeQuery(sql).close();
			find = true;
			stmt.close();
			// Setting stmt to null marks it as closed, so the cleanup below closes only a
			// statement left open by a failed probe.
			stmt = null;
		} catch (SQLException e) {
			find = false;
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}
		// When the column already exists the update is skipped too, so priorities already set are
		// kept.
		if (find)
			return true;

		try {
			stmt = conn.createStatement();
			sql = UpgradeHelper.getAddColumnSQL(type, "t_rowpermission", "c_priority", ValueType.INTEGER, true);
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			log.debug(sql);
			return false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				return false;
			}
		}

		try {
			stmt = conn.createStatement();
			sql = "update t_rowpermission set c_priority = 0";
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}

		return true;
	}

	public String getNewVersion() {
		return "2.0.82";
	}
}
