/*
 * An empty upgrade step. It does no database work, always reports success and names 2.2.79 as the
 * version it reaches.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 空的升级任务，版本号升至2.2.79
 *
 */
public class UpgradeTask_7_2_0_0_1 extends UpgradeTask {
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        // conn and type are not used, so this step cannot fail.
        return true;
    }
    
    @Override
    public String getNewVersion() {
        return "2.2.79";
    }
    
}
