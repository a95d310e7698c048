/*
 * Grants seven function ids to the ADMINS role, one row each in t_role_func, through a single
 * prepared insert whose two parameters are bound again before each executeUpdate. If an insert
 * fails, the remaining ones do not run and the method returns false. The method issues no
 * rollback, so rows inserted before the failure are not removed by this code.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * add 元数据报表权限，数据盘点权限
 *
 */
public class UpgradeTask_0_0_10 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_10.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            PreparedStatement prep = null;
            // Bound values stay on a PreparedStatement between executions, so each pair of
            // setString calls below fully defines the next row.
            prep = conn.prepareStatement("insert into t_role_func(c_funcid, c_roleid) values(?, ?)");
            prep.setString(1, "CREATE_METRICREPORT");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "WRITE_BACK");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "DATA_SAVE");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "DATA_AUDIT");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "AUDIT_ROLLBACK");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "ARCHIVE");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            prep.setString(1, "ARCHIVE_ROLLBACK");
            prep.setString(2, "ADMINS");
            prep.executeUpdate();

            // The statement is closed only after all seven inserts succeed.
            prep.close();
            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.11";
    }
}
