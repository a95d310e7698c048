/*
 * Runs three independent statements in order: it deletes ADMIN's membership in GROUP, blanks
 * GROUP's c_orgid, and removes ADMIN's link to the POWERUSERS role. Each statement may affect zero
 * rows and still count as success. If any statement fails, the method logs and returns false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：把ADMIN从GROUP组中踢出去
 * 清空GROUP组的所属组织
 * 把ADMIN用户从POWERUSERS角色移出
 *
 */
public class UpgradeTask_0_0_19 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_19.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
			PreparedStatement prep = null;
			// This deletes the ADMIN membership row in GROUP that UpgradeTask_0_0_16 deliberately
			// left unchanged.
			prep = conn.prepareStatement("delete from t_group_user where c_userid = ? and c_groupid = ? ");
			prep.setString(1,"ADMIN");
	        prep.setString(2,"GROUP");
	        prep.executeUpdate();
	        prep.close();
	        prep = conn.prepareStatement("update t_group set c_orgid=? where c_groupid = ?");
	        // As UpgradeTask_0_0_17 does for DEPARTMENT, this writes an empty string and not NULL.
	        prep.setString(1,"");
	        prep.setString(2,"GROUP");
	        prep.executeUpdate();
	        prep.close();
	        
	        // Only the ADMIN–POWERUSERS pair is deleted; ADMIN's other role rows stay in place.
	        prep = conn.prepareStatement("delete from t_user_role where c_userid=? and c_roleid = ?");
	        prep.setString(1,"ADMIN");
	        prep.setString(2,"POWERUSERS");
	        prep.executeUpdate();
	        prep.close();
	        
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.20";
    }
}
