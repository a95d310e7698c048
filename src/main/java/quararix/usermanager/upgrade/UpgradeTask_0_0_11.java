/*
 * Marks ADMIN's membership in the DEPARTMENT group as the default by setting c_isdefault to 1 in
 * t_group_user. If there is no such membership row, the update changes zero rows and the method
 * still returns true.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：对增加默认所属组织数据刷新
 *
 */
public class UpgradeTask_0_0_11 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_11.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            PreparedStatement prep = null;
            prep = conn.prepareStatement("update t_group_user set c_isdefault = ? where c_userid = ? and c_groupid = ?");
            // The flag is bound as the integer 1, not as a string.
            prep.setInt(1, 1);
            prep.setString(2, "ADMIN");
            prep.setString(3, "DEPARTMENT");
            prep.executeUpdate();
            prep.close();

            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.12";
    }
}
