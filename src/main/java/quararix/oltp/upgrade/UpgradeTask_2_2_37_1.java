/*
 * No-op branch step: doUpgrade returns true without touching the database, and getNewVersion
 * reports 2.2.37, not a later version.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级。
 * 空分支，不做任何修改。
 */
public class UpgradeTask_2_2_37_1 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        return true;
    }

    public String getNewVersion() {
        return "2.2.37";
    }

}
