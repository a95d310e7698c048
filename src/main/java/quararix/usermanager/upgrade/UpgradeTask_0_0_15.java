/*
 * Creates the t_groupexp table with five string columns and c_id as its key, using create SQL that
 * UpgradeHelper builds for the database type. The task does not check whether the table already
 * exists, so any failure of the create is logged and makes the method return false.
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
 * 升级：新增t_groupexp表
 *
 */
public class UpgradeTask_0_0_15 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_15.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
        	String sql = null;
            PreparedStatement prep = null;
            Statement stmt = null;
            stmt = conn.createStatement();
            // The first three arrays are positional: index i of the names, types and flags
            // describes one column, so they must have equal length; the flags are false for c_id,
            // c_userid and c_groupid and true for c_type and c_operate.
            sql = UpgradeHelper.getCreateSQL(type, "t_groupexp", 
			    	 new String[]{"c_id", "c_userid", "c_groupid", "c_type", "c_operate"},
			    	 new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
			    	 new boolean[]{false, false, false, true, true},
			    	 new String[]{"c_id"});
            log.debug(sql);
            stmt.executeUpdate(sql);
            stmt.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.16";
    }
}
