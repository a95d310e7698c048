/*
 * A task with no database work: doUpgrade returns true without using the connection, and
 * getNewVersion reports "0.0.28", the same string UpgradeTask_0_0_27 reports.
 */
package quararix.repository.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_28_1 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.28";
	}
}
