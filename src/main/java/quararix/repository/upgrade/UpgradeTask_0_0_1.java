/*
 * Creates the t_operationlog table when it does not yet exist. It first probes with a plain select
 * and treats any SQLException from that probe as the table being absent. The CREATE statement
 * comes from UpgradeHelper for the given DBType, with six columns, all six boolean flags false,
 * and c_id as the key list. doUpgrade returns true on success or when the table already exists,
 * and false after logging when creation fails.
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

public class UpgradeTask_0_0_1 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql;
			Statement stmt = null;
			boolean isTableExist = true;
			try {
				stmt = conn.createStatement();	
				sql = "select * from t_operationlog";
				// The result set is closed at once, because only whether the query throws matters.
				stmt.executeQuery(sql).close();										
			}
			catch (SQLException e) {
				// Any failure of the probe, not only a missing table, leads to the create step
				// below.
				isTableExist = false;
			}
			finally {
				try {
					if (stmt != null)
						stmt.close();
				}
				catch (SQLException e) {
				}
			}
			
			if (!isTableExist){
				stmt = conn.createStatement();
				sql = UpgradeHelper.getCreateSQL(type, "t_operationlog", new String[] { "c_id", "c_type", "c_time", "c_username", "c_useralias", "c_detail" },
	                    new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.STRING }, new boolean[] { false, false, false, false, false, false },
	                    new String[] { "c_id" });
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			
			return true;
		}
		catch (SQLException e) {
			log.error("Upgrade module0.0.1 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	/**
	 * This target version string is also the one named in the error message above.
	 */
	public String getNewVersion() {
		return "0.0.2";
	}

}
