/*
 * Adds a c_isbuiltin column to t_funclist when it is missing, then sets c_isbuiltin to "1" on
 * every row, which marks every function already present as built-in. It checks for the column by
 * running a select on it, and any SQLException from that select counts as "column absent". Any
 * failure after the check is logged and makes doUpgrade return false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级：t_funclist增加c_isbuiltin字段，并将已有功能标记为内置
 */
public class UpgradeTask_0_0_20 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_18.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
			String sql = null;
            Statement stmt = null;
            boolean isColumnExist = true;
            try {
                stmt = conn.createStatement();
                sql = "select c_isbuiltin from t_funclist";
                // Only whether the query succeeds matters. Closing stmt in the finally block also
                // closes the result set that this call returns.
                stmt.executeQuery(sql);
            } catch (SQLException e) {
                isColumnExist = false;
            } finally {
                // A failed close is swallowed, so it cannot change the decision about whether the
                // column exists.
                try {
                    if(stmt != null)
                        stmt.close();
                } catch (SQLException ex) {
                }
            }
            if(!isColumnExist) {
                // 没有isBuiltin字段
                stmt = conn.createStatement();
                sql = UpgradeHelper.getAddColumnSQL(type, "t_funclist", "c_isbuiltin", ValueType.STRING, true);
                log.debug(sql);
                stmt.executeUpdate(sql);
                stmt.close();
            }
			PreparedStatement prep = null;
			// With no WHERE clause, every existing row is marked, including rows that were already
			// marked; rows added after this task are not affected.
			prep = conn.prepareStatement("update t_funclist set c_isbuiltin = ? ");
	        // The flag is written as the string "1" to match the STRING type given when the column
	        // was added.
	        prep.setString(1, "1");
	        prep.executeUpdate();
	        prep.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.21";
    }
}
