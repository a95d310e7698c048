package quararix.oltp.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * No schema or data change; only moves the version to 2.0.54.2.1.
 */
public class UpgradeTask_2_0_54 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// No work to do, but true still records the four-part version below.
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.0.54.2.1";
	}
}
