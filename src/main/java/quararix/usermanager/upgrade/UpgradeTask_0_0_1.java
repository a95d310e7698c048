/*
 * Adds the c_orgid column to t_group when it is missing, then inserts a root DEPARTMENT group
 * whose c_orgid is also DEPARTMENT. It checks for the column by running a select on it, and any
 * SQLException from that select counts as "column absent". Only in that case does it run the
 * column-adding SQL that UpgradeHelper builds for the given database type. Any SQLException after
 * the check is logged and makes doUpgrade return false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 第2次升级，add orgid
 *
 */
public class UpgradeTask_0_0_1 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            String sql = null;
            PreparedStatement prep = null;
            Statement stmt = null;
            boolean isColumnExist = true;
            try {
                stmt = conn.createStatement();
                sql = "select c_orgid from t_group";
                // The result set is closed at once because the query only needs to run; a failure
                // here means the column is missing, not that the upgrade failed.
                stmt.executeQuery(sql).close();
            } catch (SQLException e) {
                isColumnExist = false;
            } finally {
                // A failed close is swallowed, so it can neither change isColumnExist nor abort
                // the upgrade.
                try {
                    if(stmt != null)
                        stmt.close();
                } catch (SQLException ex) {
                }
            }
            if(!isColumnExist) {
                stmt = conn.createStatement();
                sql = UpgradeHelper.getAddColumnSQL(type, "t_group", "c_orgid", ValueType.STRING, true);
                log.debug(sql);
                stmt.executeUpdate(sql);
                stmt.close();
            }
            
            // 修改默认部门为DEPARTMENT
            prep = conn.prepareStatement("insert into t_group(c_groupid, c_pgroupid, c_groupname, c_groupalias, c_groupdesc, c_orgid) values(?, ?, ?, ?, ?, ?)");
            prep.setString(1, "DEPARTMENT");
            // A SQL NULL parent makes DEPARTMENT a root group; its name and alias share one
            // property value and its description uses another.
            prep.setNull(2, Types.VARCHAR);
            prep.setString(3, getProperty("DefaultDepartment"));
            prep.setString(4, getProperty("DefaultDepartment"));
            prep.setString(5, getProperty("SystemDefaultDepartment"));
            prep.setString(6, "DEPARTMENT");
            prep.executeUpdate();
            prep.close();
            return true;
        } catch (SQLException ex) {
            // For this class the message reads "Upgrade module 'quararix.usermanager.upgrade' to
            // 0.0.2 fail." followed by the exception.
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.2";
    }
}
