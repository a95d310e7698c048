/*
 * Renames the BROWSE function to the ReportPermissions text. It then creates a PORTAL function
 * through createFunctions and grants PORTAL to each role holding BROWSE except ADMINS, using one
 * INSERT SELECT.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_70 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_70.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		PreparedStatement prep = null;
		String sql = null;
		Statement updateRoleStat = null;
		try {
			sql = "update t_funclist set c_funcname=?,c_funcalias=?,c_funcdesc=? where c_funcid=?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			String id = "BROWSE";
			String name = getProperty("ReportPermissions");

			prep.setString(1, name); //功能名
			prep.setString(2, name); //功能别名
			prep.setString(3, name); //功能描述
			prep.setString(4, id);//功能代码
			prep.executeUpdate();
			//Add: [Dashboard]
			String[][] funcs = {
					{"PORTAL", getProperty("Dashboard")},
			};
			createFunctions(conn, funcs);

			//角色与功能的对应关系
			String updateRoleSql = "insert into t_role_func (c_funcid, c_roleid)  select 'PORTAL' as c_funcid, c_roleid from  t_role_func where c_funcid = 'BROWSE' and c_roleid <> 'ADMINS'";
			// This runs after PORTAL is created. For example, if R1, R2 and ADMINS hold BROWSE,
			// only R1 and R2 gain PORTAL.
			updateRoleStat = conn.createStatement();
			updateRoleStat.executeUpdate(updateRoleSql);
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, prep);
			closeDBObject(null, updateRoleStat);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.71";
	}

}
