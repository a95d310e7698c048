/*
 * Sets c_hiername to DEPARTMENT on the t_hierinfo row whose c_hierid is DEPARTMENT, with a single
 * prepared update. It returns true once the update runs, even if no row matched. An SQLException
 * is logged together with the module package and target version 0.0.4, and the method returns
 * false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_3 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_3.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            PreparedStatement prep = null ;
            prep = conn.prepareStatement("update t_hierinfo set c_hiername = ? where c_hierid = ?");
            prep.setString(1, "DEPARTMENT");
            prep.setString(2, "DEPARTMENT");
            prep.executeUpdate();

            prep.close() ;
            return true ;
        }
        catch (SQLException ex) {
            log.error("Upgrade module '" + this.getClass().getPackage().getName()
                    + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.4";
    }

}
