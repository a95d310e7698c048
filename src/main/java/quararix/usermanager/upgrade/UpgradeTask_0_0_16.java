/*
 * Repoints data from the id GROUP to DEPARTMENT in t_group_user (except for ADMIN), in both id
 * columns of t_hierarchy, in t_role and in t_group_role. It then fills each group's empty c_orgid
 * with that group's name, and finally renames the DEPARTMENT and GROUP rows using property values.
 * The steps run in that order on one connection. If any step fails, the method logs and returns
 * false, and updates already issued stay as issued.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：把t_group_user表里非ADMIN用户的组织id由GROUP刷新为DEPARTMENT
 * 把所有组织id为GROUP的组织id刷成DEPARTMENT
 * 更新c_groupid为默认部门id的组织名称
 * 更新c_groupid为默认组id的组织名称
 *
 */
public class UpgradeTask_0_0_16 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_16.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
			PreparedStatement prep = null;
			// ADMIN's GROUP membership is left untouched here; UpgradeTask_0_0_19 later deletes
			// that row.
			prep = conn.prepareStatement("update t_group_user set c_groupid = ? where c_groupid = ? and c_userid <> ?");
			prep.setString(1, "DEPARTMENT");
			prep.setString(2, "GROUP");
			prep.setString(3, "ADMIN");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_hierarchy set c_hierid = ? where c_hierid = ?");
	        prep.setString(1, "DEPARTMENT");
	        prep.setString(2, "GROUP");
	        prep.executeUpdate();
	        prep.close();
	        
			// Parent pointers are rewritten in a separate statement, so after both t_hierarchy
			// updates no row refers to GROUP through c_hierid or c_pid.
			prep = conn.prepareStatement("update t_hierarchy set c_pid = ? where c_pid = ?");
	        prep.setString(1, "DEPARTMENT");
	        prep.setString(2, "GROUP");
	        prep.executeUpdate();
	        prep.close();
	        
			prep = conn.prepareStatement("update t_role set c_groupid = ? where c_groupid = ?");
	        prep.setString(1, "DEPARTMENT");
	        prep.setString(2, "GROUP");
	        prep.executeUpdate();
	        prep.close();
	        
			prep = conn.prepareStatement("update t_group_role set c_groupid = ? where c_groupid = ?");
	        prep.setString(1, "DEPARTMENT");
	        prep.setString(2, "GROUP");
	        prep.executeUpdate();
	        prep.close();
	        
	        //更新组id所属的组织为组名
	        PreparedStatement prep2 = conn.prepareStatement("select c_groupid,c_groupname from t_group");
	        ResultSet rs = prep2.executeQuery();
	        // A row is updated only when c_orgid is NULL or a single space " ", not the empty
	        // string. For example, a row (SALES, "Sales", NULL) gets c_orgid "Sales", while a row
	        // with c_orgid DEPT is left as it is.
	        prep = conn.prepareStatement("update t_group set c_orgid = ? where c_groupid = ?  and (c_orgid is null or c_orgid = ?)");
	        //只更新c_orgid为null或空格的记录
	        while(rs.next()){
	            String groupId = rs.getString(1);
	        	String groupname = rs.getString(2);
	        	// Rows with a NULL group id are skipped, since c_groupid = NULL would match
	        	// nothing.
	        	if(groupId!=null){
	            	prep.setString(1, groupname);
			        prep.setString(2, groupId);
			        prep.setString(3, " ");
			        prep.addBatch();
	        	}
	        }
            prep.executeBatch();
            prep.close();
            rs.close();
            prep2.close();
            
            // These renames run after the c_orgid fill, so any c_orgid that the fill copied for
            // DEPARTMENT or GROUP holds the old group name, not these new values.
            // UpgradeTask_0_0_18 later renames DEPARTMENT again.
            prep = conn.prepareStatement("update t_group set c_groupname = ?, c_groupalias = ? , c_groupdesc = ? where c_groupid = ?"); 
	        prep.setString(1, this.getProperty("DefaultGroup"));
	        prep.setString(2, this.getProperty("DefaultGroup"));
	        prep.setString(3, this.getProperty("SystemDefaultGroup"));
	        prep.setString(4, "DEPARTMENT");
	        prep.executeUpdate();
	        prep.close();
	        
	        // GROUP gets its name and alias from DefaultUserGroup and its description from
	        // SystemDefaultUserGroup.
	        prep = conn.prepareStatement("update t_group set c_groupname = ?, c_groupalias = ? , c_groupdesc = ? where c_groupid = ?"); 
	        prep.setString(1, this.getProperty("DefaultUserGroup"));
	        prep.setString(2, this.getProperty("DefaultUserGroup"));
	        prep.setString(3, this.getProperty("SystemDefaultUserGroup"));
	        prep.setString(4, "GROUP");
	        prep.executeUpdate();
	        prep.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.17";
    }
}
