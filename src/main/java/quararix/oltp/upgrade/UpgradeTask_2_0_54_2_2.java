/*
 * Makes no schema or data change: doUpgrade returns true for every database type. Its only effect
 * is to move the version to 2.0.54.2.3.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_54_2_2 extends UpgradeTask{

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_0_54_2_2.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.0.54.2.3";
	}	
}
