/*
 * Changes c_orgid from DEPARTMENT to DEPT on every t_group row that holds it. The c_groupid values
 * stay as they are, so the DEPARTMENT group itself keeps its id. Zero matching rows still counts
 * as success.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：orgid为DEPARTMENT的数据刷新为DEPT
 */
public class UpgradeTask_0_0_12 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_12.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            PreparedStatement prep = null;
            // The second parameter selects rows by their old value, and the first parameter is the
            // value written to those rows.
            prep = conn.prepareStatement("update t_group set c_orgid = ? where c_orgid = ?");
            prep.setString(1, "DEPT");
            prep.setString(2, "DEPARTMENT");
            prep.executeUpdate();
            prep.close();

            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.13";
    }
}
