/*
 * Renames the DEPARTMENT group once more: its name and alias come from the Therootgroup property
 * and its description from SystemBuiltInGroup. This replaces the values that UpgradeTask_0_0_16
 * wrote for the same row.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：再次更新c_groupid为DEPARTMENT的组织名称。
 */
public class UpgradeTask_0_0_18 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_18.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
			PreparedStatement prep = null;
			// The WHERE clause matches only on c_groupid, so the row is rewritten whatever its
			// current values are; if the row is missing, zero rows change and the method still
			// returns true.
			prep = conn.prepareStatement("update t_group set c_groupname = ?,c_groupalias = ?,c_groupdesc=? where c_groupid = ?");
	        prep.setString(1, this.getProperty("Therootgroup"));
	        prep.setString(2, this.getProperty("Therootgroup"));
	        prep.setString(3, this.getProperty("SystemBuiltInGroup"));
	        prep.setString(4, "DEPARTMENT");
	        prep.executeUpdate();
	        prep.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.19";
    }
}
