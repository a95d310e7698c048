/*
 * A no-op step that moves the recorded version to 2.2.36: doUpgrade returns true without using the
 * connection or the database type.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级，不做任何修改
 * 版本号2.2.36.
 */
public class UpgradeTask_2_2_35 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_35.class);

    public boolean doUpgrade(Connection conn, DBType type) {

        return true;
    }
    public String getNewVersion() {
        return "2.2.36";
    }

}
