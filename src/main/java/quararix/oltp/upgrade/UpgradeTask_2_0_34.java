/*
 * doUpgrade changes nothing and always returns true; the task only supplies the version 2.0.35
 * from getNewVersion.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_34 extends UpgradeTask {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_34.class);
	
	@Override
	public String getNewVersion() {
		return "2.0.35";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}
}
