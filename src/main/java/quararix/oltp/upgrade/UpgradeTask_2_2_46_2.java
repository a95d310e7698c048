/*
 * Same behaviour as UpgradeTask_2_2_46_1: doUpgrade leaves the connection untouched and returns
 * true, and getNewVersion reports 2.2.46.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_46_2 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_46_2.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.2.46";
	}
}
