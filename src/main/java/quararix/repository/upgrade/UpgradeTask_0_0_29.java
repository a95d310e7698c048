/*
 * A version step with no database work: doUpgrade returns true and getNewVersion reports "0.0.30",
 * while getDate returns a fixed timestamp string.
 */
package quararix.repository.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_29 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.30";
	}
	
	public String getDate(){
		return "2019-09-02 11:00:00";
	}
}
