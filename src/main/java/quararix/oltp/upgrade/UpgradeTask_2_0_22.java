/*
 * Makes no database change and always returns true, so applying it only moves the reported version
 * on to 2.0.23.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_22 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_22.class);
	public UpgradeTask_2_0_22() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}

	public String getNewVersion() {
		return "2.0.23";
	}
}
