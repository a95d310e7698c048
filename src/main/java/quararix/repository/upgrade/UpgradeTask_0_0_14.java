/*
 * Makes no database change: doUpgrade always returns true, and getNewVersion gives 0.0.15.
 */
package quararix.repository.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_14 extends UpgradeTask{
	public boolean doUpgrade(Connection conn, DBType type) {
		return true;
	}
	
	public String getNewVersion(){
		return "0.0.15";
	}
}
