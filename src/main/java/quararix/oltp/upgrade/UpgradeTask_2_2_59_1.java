/*
 * Makes no database change and always reports success, so its only effect is the version 2.2.59
 * that getNewVersion returns.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_59_1 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_59_1.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        return true;
    }

    @Override
    public String getNewVersion() {
        return "2.2.59";
    }

}
