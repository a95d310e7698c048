/*
 * Adds a c_useralias column to t_operationlog when a probe query shows it is missing, so running
 * the step on a database that already has the column changes nothing.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_2 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_2.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt = null;
			//检查表t_operationlog有无c_useralias字段（没有字段在后面会加上）
			boolean isColumnExist = true;
			try {
				stmt = conn.createStatement();
				sql = "select c_useralias from t_operationlog";
				stmt.executeQuery(sql).close();
			} catch (SQLException e) {
				// Any SQLException from the probe, not only one caused by a missing column, sets
				// the flag to false and leads to the add-column attempt below.
				isColumnExist = false;
			} finally {
				// Errors while closing the probe statement are ignored.
				try {
					if (stmt != null) stmt.close();
				} catch (SQLException e) {
				}
			}
			
			if(!isColumnExist){
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_operationlog", "c_useralias", ValueType.STRING, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			return true;
		} catch (SQLException e) {
			// An add-column failure logs, for example, "Upgrade module0.0.2 '<package name>' to
			// 0.0.3 fail." and returns false.
			log.error(
					"Upgrade module0.0.2 '"
							+ this.getClass().getPackage().getName()
							+ "' to " + getNewVersion() + " fail."
					, e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.3";
	}
}
