package quararix.oltp.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * No schema or data change; only moves the version to 2.2.58.
 */
public class UpgradeTask_2_2_57 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// Nothing to change; returning true still moves the version to 2.2.58.
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.2.58";
	}
}
