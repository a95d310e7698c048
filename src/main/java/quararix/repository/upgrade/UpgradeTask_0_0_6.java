/*
 * On Oracle (ORACLE or ORACLE_OCI) this recreates t_emptyclob as a global temporary table with one
 * CLOB column, and it moves the version to 0.0.7. Other database types succeed unchanged.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_6 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_6.class);

	public String getNewVersion() {
		return "0.0.7";
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		boolean isOracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI ;
		if(isOracle) {
			try {
				Statement stat = conn.createStatement();
				// The drop runs first and its failure is ignored, so the create works both when
				// the table is missing and when an earlier run left it behind.
				try {
					stat.executeUpdate("drop table t_emptyclob");
				} catch (SQLException e) {
				}
				stat.executeUpdate("create global temporary table t_emptyclob(c_clob CLOB)");
				stat.close();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
}
