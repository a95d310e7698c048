/*
 * Makes no database change: doUpgrade ignores its connection and database type and always returns
 * true, and getNewVersion reports 2.0.75.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_74 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_0_74.class);
    
    public boolean doUpgrade(Connection conn, DBType type) {
        return true;
    }

    @Override
    public String getNewVersion() {
        return "2.0.75";
    }

}
