/*
 * First grants the QUERYBROWSER function to GROUPADMINS. Then, for REPORT_SAVE and for
 * REPORT_SAVEAS in turn, it checks t_funclist. Only when the function is absent does it insert the
 * function under REPORT, grant it to ADMINS, and grant it to every other role that already holds
 * QUERYBROWSER. The two blocks differ only in the function id and the property key used for its
 * name. An SQLException outside the existence checks is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_54_2_5 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_0_54_2_5.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			//给组管理员授予登录查询功能
			prep = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			// This grant runs unconditionally, before any existence check, so GROUPADMINS is
			// already among the QUERYBROWSER holders that the role queries below find.
			prep.setString(1, "GROUPADMINS");
			prep.setString(2, "QUERYBROWSER");
			prep.executeUpdate();
			prep.close();
//			添加一个功能点
			String sql = null;
			Statement stmt = null;
			//判断是否存在REPORT_SAVE
			boolean isReportSaveExist = true;
			// The flag stays true when the row is found or the query throws. Only a query that
			// runs and returns no row sets it false, so the insert below runs.
			try{
				stmt = conn.createStatement();
				sql = "select c_funcid from t_funclist where c_funcid = 'REPORT_SAVE'";
				rs = stmt.executeQuery(sql);
				// next() is true when at least one row matches, which marks the function as
				// present.
				isReportSaveExist = rs.next();
				rs.close();
			}catch(SQLException e){
				isReportSaveExist = true;
			}finally{
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException ex) {

				}
			}
			
			//判断是否存在REPORT_SAVEAS
			boolean isReportSaveAsExist = true;
			// Repeats the REPORT_SAVE check for REPORT_SAVEAS with a fresh Statement, since the
			// previous one is closed in its finally block.
			try{
				stmt = conn.createStatement();
				sql = "select c_funcid from t_funclist where c_funcid = 'REPORT_SAVEAS'";
				rs = stmt.executeQuery(sql);
				isReportSaveAsExist = rs.next();
				rs.close();
			}catch(SQLException e){
				isReportSaveAsExist = true;
			}finally{
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException ex) {

				}
			}
			
			//t_funclist 
			//添加REPORT_SAVE
			if (!isReportSaveExist){
				prep = conn
				.prepareStatement("insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)");
				// The same localized text from getProperty fills the name, alias and description
				// columns; c_pfuncid places the function under REPORT.
				prep.setString(1, "REPORT_SAVE");
				prep.setString(2, getProperty("SaveReport"));
				prep.setString(3, "DEFAULT_SYS");
				prep.setString(4, getProperty("SaveReport"));
				prep.setString(5, getProperty("SaveReport"));
				prep.setString(6, "REPORT");
				prep.executeUpdate();
				prep.close();
				//t_role_func
				//给管理员组分配REPORT_SAVE权限
				prep = conn
						.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
				prep.setString(1, "ADMINS");
				prep.setString(2, "REPORT_SAVE");
				prep.executeUpdate();
				prep.close();
				//给普通角色分配REPORT_SAVE权限
				PreparedStatement prep2 = conn
				.prepareStatement("select c_roleid from t_role_func where c_roleid != 'ADMINS' and c_funcid = 'QUERYBROWSER'");
				rs = prep2.executeQuery();
				
				// Inserts into t_role_func while the select on the same table is still open; the
				// new rows carry REPORT_SAVE, not QUERYBROWSER, so they do not match that select.
				prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
				while (rs.next()){
					String roleId = rs.getString(1);
					prep.setString(1, roleId);
					prep.setString(2,"REPORT_SAVE");
					prep.addBatch();	
				}
				// When no other role holds QUERYBROWSER, the batch is empty and no rows are added.
				prep.executeBatch();
				prep.close();
				rs.close();
				prep2.close();
			}
			
			//添加REPORT_SAVEAS
			if (!isReportSaveAsExist){
				// Mirrors the REPORT_SAVE block with the SaveAsReport text and the REPORT_SAVEAS
				// id.
				prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)");
				prep.setString(1, "REPORT_SAVEAS");
				prep.setString(2, getProperty("SaveAsReport"));
				prep.setString(3, "DEFAULT_SYS");
				prep.setString(4, getProperty("SaveAsReport"));
				prep.setString(5, getProperty("SaveAsReport"));
				prep.setString(6, "REPORT");
				prep.executeUpdate();
				prep.close();
				//t_role_func
				//给管理员组分配REPORT_SAVEAS权限
				prep = conn
						.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
				prep.setString(1, "ADMINS");
				prep.setString(2, "REPORT_SAVEAS");
				prep.executeUpdate();
				prep.close();
				//给普通角色分配REPORT_SAVEAS权限
				PreparedStatement prep2 = conn
				.prepareStatement("select c_roleid from t_role_func where c_roleid != 'ADMINS' and c_funcid = 'QUERYBROWSER'");
				rs = prep2.executeQuery();
				
				prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
				while (rs.next()){
					String roleId = rs.getString(1);
					prep.setString(1, roleId);
					prep.setString(2,"REPORT_SAVEAS");
					prep.addBatch();	
				}
				prep.executeBatch();
				prep.close();
				rs.close();
				prep2.close();
			}
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.54.2.6";
	}
}
