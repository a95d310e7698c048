/*
 * Adds a c_themeid STRING column to t_rowpermission. The DDL comes from
 * UpgradeHelper.getAddColumnSQL for the given database type and is logged at debug level before it
 * runs. A SQLException is logged with the package name and target version 2.2.46 and makes
 * doUpgrade return false. The statement is closed in the finally block on either path, and close
 * errors are discarded.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_45 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_45.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        // 添加列(c_themeid)
        PreparedStatement prep = null;
        String sql = null;
        try {
            sql = UpgradeHelper.getAddColumnSQL(type, "t_rowpermission", "c_themeid", ValueType.STRING, true);

            LOG.debug(sql);
            prep = conn.prepareStatement(sql);
            prep.executeUpdate();
        } catch (SQLException ex) {
            LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail."
                    , ex);
            return false;
        } finally {
            try {
                if (prep != null) {
                    prep.close();
                    prep = null;
                }
            } catch (SQLException se) {
            }
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "2.2.46";
    }
}
