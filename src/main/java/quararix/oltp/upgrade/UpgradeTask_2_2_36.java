/*
 * Adds one FUNCTION entry, GetUserPropertyWithoutBrackets, to t_restree under catalog_string, with
 * a fixed permission block for ADMINS and a localized description. No existence check is made
 * before the insert. Any SQLException is logged with the package name and target version and turns
 * into false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级，增加函数 GetUserPropertyWithoutBrackets
 * 版本号2.2.37.
 */
public class UpgradeTask_2_2_36 extends UpgradeTask {

    private Logger logger = Logger.getLogger(UpgradeTask_2_2_36.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        try {
            String sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Permission XML stored in c_perm: inherited is false, the role is ADMINS, and it
            // holds one READ permission with descend set to FOLDER_FILE.
            String permissions = "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
             prep = conn.prepareStatement(sql);
            prep.setString(1, "func_GetUserPropertyWithoutBrackets");
            prep.setString(2, "GetUserPropertyWithoutBrackets");
            prep.setString(3, "GetUserPropertyWithoutBrackets");
            prep.setString(4, "catalog_string");
            prep.setString(5, "FUNCTION");
            // Sort value for the entry; the frequency-parameter functions added by the 2.2.37 step
            // use 10000.
            prep.setInt(6, 7000);
            prep.setString(7, permissions);
            prep.setString(8, getProperty("GetUserPropertyWithoutBrackets"));
            // Created and last-modified get separate currentTimeMillis calls, so the two stamps
            // can differ by a millisecond.
            prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            prep.executeUpdate();
            prep.close();
            return true;
        } catch (SQLException e) {
            logger.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "2.2.37";
    }

}
