/*
 * Sets the c_orgid of the DEPARTMENT group row to an empty string, so that group no longer carries
 * the org id that earlier tasks gave it. Zero matching rows still counts as success.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：将c_groupid为DEPARTMENT的组织所属的组织清空
 *
 */
public class UpgradeTask_0_0_17 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_17.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
			PreparedStatement prep = null;
			prep = conn.prepareStatement("update t_group set c_orgid = ? where c_groupid = ?");
			// An empty string is written, not SQL NULL, so the null-or-space condition that
			// UpgradeTask_0_0_16 used to fill c_orgid would not match this row.
			prep.setString(1, "");
			prep.setString(2, "DEPARTMENT");
			prep.executeUpdate();
			prep.close();
			
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.18";
    }
}
