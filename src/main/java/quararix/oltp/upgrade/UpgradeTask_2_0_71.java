/*
 * Adds function CUSTOM_DEFINEDATASET_RAWSQLQUERY under CUSTOM_DEFINEDATASET and grants it to every
 * role that holds CUSTOM_DEFINEDATASET_SQLQUERY. It then deletes the fixed transform rule and
 * renames resource type RAWTEXT_BUSINESS_VIEW to RAWSQL_BUSINESS_VIEW in t_restree. If the
 * function already exists, the task returns true at once, so the grants, the delete and the rename
 * are all skipped in that case.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_71 extends UpgradeTask {
	private final static Logger log = Logger
			.getLogger(UpgradeTask_2_0_71.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			ResultSet rs = null;
			
			prep = conn.prepareStatement("select count(*) from t_funclist where c_funcid = ?");
			prep.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
			rs = prep.executeQuery();
			// A count(*) query yields exactly one row, so next() is called without checking its
			// result.
			rs.next();
			int num = rs.getInt(1);
			rs.close();
			prep.close();
			
			// Any count above zero means the function is already registered, and every later step
			// is skipped.
			if(num > 0){
				return true;
			}
			
			prep = conn
			.prepareStatement("insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
			prep.setString(2, getProperty("RawSQL"));
			prep.setString(3, "DEFAULT_SYS");
			prep.setString(4, getProperty("RawSQL"));
			prep.setString(5, getProperty("RawSQL"));
			prep.setString(6, "CUSTOM_DEFINEDATASET");
			prep.executeUpdate();
			prep.close();
			
			
			prep = conn
			.prepareStatement("select c_roleid,c_funcid from t_role_func where c_funcid=?");
			prep.setString(1, "CUSTOM_DEFINEDATASET_SQLQUERY");
			rs = prep.executeQuery();
			PreparedStatement prep2 = conn
			.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			// Each role holding CUSTOM_DEFINEDATASET_SQLQUERY adds one grant to the batch. For
			// example, roles ADMINS and R2 produce two rows, (ADMINS, RAWSQLQUERY) and (R2,
			// RAWSQLQUERY).
			while (rs.next()) {
				String roleId = rs.getString(1);
				
				prep2.setString(1, roleId);
				prep2.setString(2, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
				prep2.addBatch();
			}
			prep2.executeBatch();
			prep2.close();
			
			rs.close();
			prep.close();
			
			prep = conn.prepareStatement("delete from t_transformrule where c_transformid=?");
			prep.setString(1, "SYSTEM资源类型");
			prep.executeUpdate();
			prep.close();
			
			// Every t_restree row with type RAWTEXT_BUSINESS_VIEW is relabelled
			// RAWSQL_BUSINESS_VIEW in a single update.
			prep = conn.prepareStatement("update t_restree set c_restype=? where c_restype=?");
			prep.setString(1,"RAWSQL_BUSINESS_VIEW");
			prep.setString(2, "RAWTEXT_BUSINESS_VIEW");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.72";
	}
}
