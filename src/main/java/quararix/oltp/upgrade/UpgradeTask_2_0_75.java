/*
 * Grants CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM to each role in t_role_func that holds
 * MANAGE_SYSTEMMANAGEMENT. The role ids are first read into a list, and that result set is closed.
 * Each role is then checked for an existing grant, and an insert is queued only where none exists,
 * so running the task again adds no duplicates. Any SQLException is logged and yields false.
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

public class UpgradeTask_2_0_75 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_75.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			Statement stmt = null;
			ResultSet rs = null;

		    stmt=conn.createStatement();
		    // 找出所有有“系统管理”权限的角色，给这些角色加上“CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM”权限
		    String sql = "select distinct c_roleid from t_role_func where c_funcid = 'MANAGE_SYSTEMMANAGEMENT'";
		    rs = stmt.executeQuery(sql);
		    List<String> roleList = new ArrayList<String>();
		    while(rs.next())
		    {
		    	String roleId = rs.getString(1);
		    	roleList.add(roleId);
		    }
		    rs.close();
		    stmt.close();
		    sql = "insert into t_role_func (c_roleid,c_funcid) values (?,?)";
		    prep = conn.prepareStatement(sql);
		    for(String roleId:roleList){
		    	PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
		    	prep2.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
		    	prep2.setString(2, roleId);
		    	ResultSet rs2 = prep2.executeQuery();
		    	// count(*) always returns exactly one row, so the result of next() is not checked.
		    	rs2.next();
		    	int num = rs2.getInt(1);
		    	rs2.close();
		    	prep2.close();
		    	if(num<1){
			    	prep.setString(1, roleId);
			    	prep.setString(2, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
			    	prep.addBatch();
		    	}
		    }
		    // Rows are inserted only here, in one batch, after every listed role has been checked.
		    prep.executeBatch();
		    prep.close();
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "2.0.76";
	}
}
