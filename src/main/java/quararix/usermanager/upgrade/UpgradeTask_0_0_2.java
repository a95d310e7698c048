/*
 * Creates t_hierarchy, which holds node rows (id, parent, group, hierarchy id), and t_hierinfo,
 * which holds one descriptor per hierarchy. It then seeds root nodes for DEPARTMENT and GROUP plus
 * a descriptor for DEPARTMENT, copies each existing group-to-parent link from t_group into the
 * GROUP hierarchy, and adds ADMIN to the DEPARTMENT group. The order matters: both tables must
 * exist before any insert, and the copy step reads t_group, which by now includes the DEPARTMENT
 * row added by UpgradeTask_0_0_1.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级，add hierarchy信息
 *
 */
public class UpgradeTask_0_0_2 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
        	String sql = null;
            PreparedStatement prep = null;
            Statement stmt = null;

            // One Statement runs both create statements and is closed only after the second one.
            stmt = conn.createStatement();
            // The arrays are positional per column; c_id is the key, so every node id must be
            // unique.
            sql = UpgradeHelper.getCreateSQL(type, "t_hierarchy", 
            					 new String[]{"c_id", "c_pid", "c_groupid", "c_hierid"},
            					 new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
            					 new boolean[]{false, true, true, true},
            					 new String[]{"c_id"});
            log.debug(sql);
            stmt.executeUpdate(sql);
            
            sql = UpgradeHelper.getCreateSQL(type, "t_hierinfo", 
                     			 new String[]{"c_hierid", "c_rootid", "c_hiername", "c_hieralias", "c_hierdesc"},
                     			 new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
                     			 new boolean[]{false, true, true, true, true},
                     			 new String[]{"c_hierid"});
            log.debug(sql);
            stmt.executeUpdate(sql);
            stmt.close();
            
            // 修改默认hierachy id为DEPARTMENT
            prep = conn.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?, ?, ?, ?)");
            prep.setString(1, "DEPARTMENT");
            prep.setNull(2, Types.VARCHAR);
            prep.setString(3, "DEPARTMENT");
            prep.setString(4, "DEPARTMENT");
            prep.executeUpdate();
            prep.close();
            
            // The descriptor gives DEPARTMENT as its own root node and uses one property value for
            // its name, alias and description.
            prep = conn.prepareStatement("insert into t_hierinfo(c_hierid, c_rootid, c_hiername, c_hieralias, c_hierdesc) values(?, ?, ?, ?, ?)");
            prep.setString(1, "DEPARTMENT");
            prep.setString(2, "DEPARTMENT");
            prep.setString(3, this.getProperty("DefaultHierarchy"));
            prep.setString(4, this.getProperty("DefaultHierarchy"));
            prep.setString(5, this.getProperty("DefaultHierarchy"));
            prep.executeUpdate();
            prep.close();
            
            // The GROUP root node is shaped like the DEPARTMENT one, but this task writes no
            // t_hierinfo descriptor for GROUP.
            prep = conn.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?, ?, ?, ?)");
            prep.setString(1, "GROUP");
            prep.setNull(2, Types.VARCHAR);
            prep.setString(3, "GROUP");
            prep.setString(4, "GROUP");
            prep.executeUpdate();
            prep.close();
            
            // 迁移老组信息
            boolean bs = false;
            PreparedStatement prep2 = conn.prepareStatement("select c_groupid,c_pgroupid from t_group");
            ResultSet rs = prep2.executeQuery();
            prep = conn.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?,?,?,?)");
            while(rs.next()){
            	String groupId = rs.getString(1);
            	String pgroupId = rs.getString(2);
            	// Only groups with a parent become nodes; root groups, such as DEPARTMENT with its
            	// NULL parent, are skipped. For example, the row (SALES, HQ) becomes the node
            	// (SALES, HQ, SALES, GROUP).
            	if(pgroupId!=null){
            		prep.setString(1, groupId);
                    prep.setString(2, pgroupId);
                    prep.setString(3, groupId);
                    prep.setString(4, "GROUP");
                    prep.addBatch();
                    bs = true;
            	}
            }
            // The result set and its statement are closed before the batch is sent.
            rs.close();
        	prep2.close();
            if(bs){
            	prep.executeBatch();
	        }
            prep.close();
            
            // 将admin添加到默认部门中
            prep = conn.prepareStatement("insert into t_group_user(c_groupid, c_userid) values(?, ?)");
            prep.setString(1, "DEPARTMENT");
            prep.setString(2, "ADMIN");
            prep.executeUpdate();
            prep.close();
            return true;
        } catch (SQLException ex) {
            log.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion() {
        return "0.0.3";
    }
}
