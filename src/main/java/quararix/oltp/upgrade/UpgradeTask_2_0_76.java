/*
 * Replaces the RAWTEXTQUERY function with CUSTOM_DEFINEDATASET_RAWSQLQUERY in t_role_func. The
 * roles holding RAWTEXTQUERY are read into a list first. Each role is then checked for a
 * CUSTOM_DEFINEDATASET_RAWSQLQUERY row: if it has one, its RAWTEXTQUERY row is deleted; if not,
 * that row is renamed. This way a role does not end up with the new function twice. Deletes and
 * updates are queued in two separate batches, and each batch runs only if it holds something.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 用"CUSTOM_DEFINEDATASET_RAWSQLQUERY"权限替换"RAWTEXTQUERY"权限
 */
public class UpgradeTask_2_0_76 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_76.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = null;
			ResultSet rs = null;
			
			PreparedStatement prep = null;
			PreparedStatement prep2 = null;

			stmt=conn.createStatement();
			String sql = "select c_roleid from t_role_func where c_funcid = 'RAWTEXTQUERY'";
		    rs = stmt.executeQuery(sql);
		    List<String> roleList = new ArrayList<String>();
		    while(rs.next())
		    {
		    	String roleId = rs.getString(1);
		    	roleList.add(roleId);
		    }
		    rs.close();
		    stmt.close();
		    
		    prep = conn.prepareStatement("delete from t_role_func where c_funcid = 'RAWTEXTQUERY' and c_roleid=?");
		    prep2 = conn.prepareStatement("update t_role_func set c_funcid=? where c_funcid=? and c_roleid=?");
		    boolean hasDelete = false;
			boolean hasUpdate = false;
		    for(String roleId:roleList){
		    	PreparedStatement prep3 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
		    	prep3.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
		    	prep3.setString(2, roleId);
		    	rs = prep3.executeQuery();
		    	rs.next();
		    	int num = rs.getInt(1);
		    	rs.close();
		    	prep3.close();
		    	// For example, role R holding both functions gets num 1, so only its RAWTEXTQUERY
		    	// row is deleted. Role S holding only RAWTEXTQUERY gets num 0, so its row is
		    	// updated to CUSTOM_DEFINEDATASET_RAWSQLQUERY.
		    	if(num>0){
		    		// 如果有"CUSTOM_DEFINEDATASET_RAWSQLQUERY"权限了，就直接删除"RAWTEXTQUERY"
				    prep.setString(1, roleId);
				    prep.addBatch();
				    hasDelete = true;
		    	}else{
		    		// 如果没有"CUSTOM_DEFINEDATASET_RAWSQLQUERY"权限，就用"CUSTOM_DEFINEDATASET_RAWSQLQUERY"替换"RAWTEXTQUERY"
					prep2.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
					prep2.setString(2, "RAWTEXTQUERY");
					prep2.setString(3, roleId);
					prep2.addBatch();
					hasUpdate = true;
		    	}
		    }
		    // The flags skip executeBatch when a batch is empty; both prepared statements are
		    // closed either way.
		    if(hasDelete)
		    	prep.executeBatch();
		    prep.close();
		    if(hasUpdate)
		    	prep2.executeBatch();
		    prep2.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.77";
	}
}
