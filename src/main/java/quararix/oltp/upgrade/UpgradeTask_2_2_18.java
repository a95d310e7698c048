/*
 * Registers two new function points under CUSTOM_DEFINEDATASET_VISUALQUERY in t_funclist, then
 * grants both to the roles that already hold that parent function, taking the schema to 2.2.19.
 * The names and descriptions come from the inherited getProperty. The grant step reads the role
 * ids first. It then checks each function and role pair in t_role_func and batches an insert only
 * where no row exists. Any SQLException is logged and makes the method return false.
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
 * 2.2.18 —— 2.2.19
 * 
 */
public class UpgradeTask_2_2_18 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_18.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			//先插入功能点
			PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");

			// Both rows are batched on one statement and sent together by executeBatch; columns 5
			// and 6 place them in DEFAULT_SYS under the existing parent function.
			prep.setString(1, "CUSTOM_DEFINEDATASET_VISUALQUERY_DATASOURCE");
			prep.setString(2, getProperty("DataSourceQuery"));
			prep.setString(3, getProperty("DataSourceQuery"));
			prep.setString(4, getProperty("CreateQueryFromDataSource"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DEFINEDATASET_VISUALQUERY");
			prep.addBatch();
			
			prep.setString(1, "CUSTOM_DEFINEDATASET_VISUALQUERY_BIZTHEME");
			prep.setString(2, getProperty("BizThemeQuery"));
			prep.setString(3, getProperty("BizThemeQuery"));
			prep.setString(4, getProperty("CreateQueryFromBizTheme"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DEFINEDATASET_VISUALQUERY");
			prep.addBatch();
			
			prep.executeBatch();
			prep.close();
			
			// 查询已赋予自定义查询功能的角色
			Statement stmt = null;
			ResultSet rs = null;
			stmt = conn.createStatement();
			String sql = "select c_roleid from t_role_func where c_funcid='CUSTOM_DEFINEDATASET_VISUALQUERY'";
			rs = stmt.executeQuery(sql);
			List<String> roleList = new ArrayList<String>();
			// Role ids are collected into a list, and the result set is closed before the inserts,
			// so no cursor stays open while the later statements run.
			while(rs.next()){
				String roleId = rs.getString(1);
				roleList.add(roleId);
			}
			rs.close();
			stmt.close();
			
			// 将新功能赋予给这些角色
			String[] funcs = {"CUSTOM_DEFINEDATASET_VISUALQUERY_DATASOURCE", "CUSTOM_DEFINEDATASET_VISUALQUERY_BIZTHEME"};
			sql = "insert into t_role_func (c_roleid,c_funcid) values (?,?)";
			prep = conn.prepareStatement(sql);
			// For example, if three roles hold the parent function and none holds either new
			// function, six inserts are batched; a role that already has one of the new functions
			// is skipped for that function only.
			for (int i=0; i<funcs.length; i++) {
				for(String roleId: roleList){
					PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
					prep2.setString(1, funcs[i]);
					prep2.setString(2, roleId);
					ResultSet rs2 = prep2.executeQuery();
					// A count(*) query returns exactly one row, so the result of next() is not
					// checked.
					rs2.next();
					int num = rs2.getInt(1);
					rs2.close();
					prep2.close();
					if (num < 1) {
						prep.setString(1, roleId);
						prep.setString(2, funcs[i]);
						prep.addBatch();
					}
				}
			}
			// The batch may be empty here, either when no role holds the parent function or when
			// every pair already exists.
			prep.executeBatch();
			prep.close();
			
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}
	
	public String getNewVersion() {
		return "2.2.19";
	}
}
