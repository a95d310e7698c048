/*
 * Adds a nullable c_tabletype string column to t_basicproc. On the three DB2 types it then runs a
 * table reorg through SYSPROC.ADMIN_CMD. The add runs on one Statement, which is closed before a
 * fresh Statement is created for the reorg call.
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

public class UpgradeTask_2_0_31 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_31.class);

	public UpgradeTask_2_0_31() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();

			String sql = UpgradeHelper.getAddColumnSQL(type, "t_basicproc", "c_tabletype", ValueType.STRING, true);
			stmt.executeUpdate(sql);

			stmt.close();

			// Any other database type skips the reorg and returns true straight after the column
			// add.
			if (type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400) {
				String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_basicproc')";
				stmt = conn.createStatement();
				stmt.execute(updateSql);
				stmt.close();
			}

			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.32";
	}
}
