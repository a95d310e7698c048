/*
 * Registers CUSTOM_DEFINEDATASET_RAWSQLQUERY under CUSTOM_DEFINEDATASET in t_funclist and grants
 * it to every role that holds CUSTOM_DEFINEDATASET_SQLQUERY. It then deletes a fixed transform
 * rule and renames RAWTEXT_BUSINESS_VIEW to RAWSQL_BUSINESS_VIEW in t_restree. If the function
 * already exists the method returns true at once, so the delete and the rename are skipped too.
 * Reports 2.0.93.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_92 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_92.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = null;
			ResultSet rs = null;
			int num = 0;
			prep = conn.prepareStatement("select count(*) from t_funclist where c_funcid = ?");
			prep.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
			rs = prep.executeQuery();
			// count(*) yields exactly one row, so a single next() positions on the count.
			rs.next();
			num = rs.getInt(1);
			rs.close();
			prep.close();
			
			if(num > 0){
				return true;
			}
			
			//添加新的功能定义
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_DEFINEDATASET_RAWSQLQUERY");
			// Name, alias and description all take the text getProperty returns for the key
			// RawSQL.
			prep.setString(2, getProperty("RawSQL"));
			prep.setString(3, "DEFAULT_SYS");
			prep.setString(4, getProperty("RawSQL"));
			prep.setString(5, getProperty("RawSQL"));
			prep.setString(6, "CUSTOM_DEFINEDATASET");
			prep.executeUpdate();
			prep.close();
			
			//SQLQUERY的角色对应的新功能默认设置为拥有。
			prep = conn.prepareStatement("select c_roleid,c_funcid from t_role_func where c_funcid=?");
			prep.setString(1, "CUSTOM_DEFINEDATASET_SQLQUERY");
			rs = prep.executeQuery();
			PreparedStatement prep2 = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			// Example: if roles R1 and R2 hold the SQLQUERY function, two rows pairing R1 and R2
			// with RAWSQLQUERY are batched; if no role holds it, an empty batch is executed.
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
			
			// This is the same transform-rule delete as in UpgradeTask_2_0_89.
			prep = conn.prepareStatement("delete from t_transformrule where c_transformid=?");
			prep.setString(1, "SYSTEM资源类型");
			prep.executeUpdate();
			prep.close();
			
			// This applies to t_restree the same type rename that UpgradeTask_2_0_87 applies to
			// t_resaudit.
			prep = conn.prepareStatement("update t_restree set c_restype=? where c_restype=?");
			prep.setString(1, "RAWSQL_BUSINESS_VIEW");
			prep.setString(2, "RAWTEXT_BUSINESS_VIEW");
			prep.executeUpdate();
			prep.close();
			return true;
		}
		catch(SQLException ex){
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.93";
	}

}
