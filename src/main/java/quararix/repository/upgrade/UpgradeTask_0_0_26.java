/*
 * A version step with no database work: doUpgrade returns true without using the connection, and
 * getNewVersion reports "0.0.27".
 */
package quararix.repository.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_26 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.27";
	}
}
