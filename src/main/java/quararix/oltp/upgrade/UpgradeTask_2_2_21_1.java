/*
 * Makes no database change and always returns true; getNewVersion gives 2.2.21 as the version
 * after this step.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 2.2.21.1 —— 2.2.21
 * 
 */
public class UpgradeTask_2_2_21_1 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_21_1.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		
		// 这个版本无需处理
		
		return true;
	}

	public String getNewVersion() {
		return "2.2.21";
	}
}
