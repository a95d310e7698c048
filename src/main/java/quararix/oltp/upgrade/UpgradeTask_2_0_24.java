/*
 * Deletes every jump rule whose c_id matches no c_resid in t_restree, using one statement with a
 * subquery. Under standard SQL, if any c_resid in the subquery is null, NOT IN is never true, so
 * nothing is deleted.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_24 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_24.class);
	public UpgradeTask_2_0_24() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();

			String sql = "delete FROM t_jumprule where c_id not in (select c_resid from t_restree)";
			stmt.executeUpdate(sql);

			stmt.close();

			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.25";
	}
}
