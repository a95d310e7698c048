/*
 * Adds the order-rules feature: a resource node ORDERRULES under ADVANCED_SECURITY, a function
 * CUSTOM_COMMONSETTINGS_ORDERRULE under CUSTOM_COMMONSETTINGS, and grants of that function to
 * ADMINS and GROUPADMINS. If the ORDERRULES node already exists, the step returns success at once,
 * so a rerun adds nothing. Only that node is checked, not the function or the grants. Labels come
 * from getProperty, and any SQLException is logged with the package and target version and returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_40 extends UpgradeTask {
	private static final Logger log = 
		Logger.getLogger(UpgradeTask_2_2_40.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		
		ResultSet rs = null;
		try {
			PreparedStatement prepStmt = null;
			
			prepStmt = conn.prepareStatement("select * from t_restree where c_resid= ?");
			prepStmt.setString(1, "ORDERRULES");
			rs = prepStmt.executeQuery();
			// The result is read once and the result set closed before branching, so both the
			// early-return path and the insert path release it.
			boolean exist = rs.next();
			rs.close();
			if (exist) {
				prepStmt.close();
				return true;
			}
			prepStmt.close();
			
			prepStmt = conn.prepareStatement(
				"insert into t_restree(" +
					"c_resid, c_resname, c_resalias, c_pid, c_restype, " +
					"c_order, c_perm, c_resdesc,c_created,c_lastmodified) " +
					"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prepStmt.setString(1, "ORDERRULES");
			prepStmt.setString(2, getProperty("Orderrules"));
			prepStmt.setString(3, getProperty("Orderrules"));
			prepStmt.setString(4, "ADVANCED_SECURITY");
			prepStmt.setString(5, "ORDERRULES");
			prepStmt.setInt(6, 599);
			// Unlike the function entries added in the 2.2.36 and 2.2.37 steps, this node is
			// marked inherited, with ADMINS as the role.
			prepStmt.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			prepStmt.setString(8, getProperty("Orderrules"));
			prepStmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prepStmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prepStmt.executeUpdate();
			prepStmt.close();

			
			prepStmt = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_isbuiltin) " +
												"values(?, ?, ?, ?, ?, ?, ?)");
			prepStmt.setString(1, "CUSTOM_COMMONSETTINGS_ORDERRULE");
			prepStmt.setString(2, getProperty("Orderrules"));
			prepStmt.setString(3, getProperty("Orderrules"));
			prepStmt.setString(4, getProperty("Orderrules"));
			prepStmt.setString(5, "DEFAULT_SYS");
			prepStmt.setString(6, "CUSTOM_COMMONSETTINGS");
			prepStmt.setString(7, "NULL");
			prepStmt.executeUpdate();
			prepStmt.close();

			// The column order here is funcid then roleid, the reverse of the t_role_func inserts
			// in the 2.2.34 step, so parameter 1 is the function id.
			prepStmt = conn.prepareStatement("insert into t_role_func(c_funcid, c_roleid) values(?, ?)");
			prepStmt.setString(1, "CUSTOM_COMMONSETTINGS_ORDERRULE");
			prepStmt.setString(2, "ADMINS");
			//排序规则功能默认分配给ADMINS角色
			prepStmt.executeUpdate();
				
			// The same prepared statement is rebound and executed a second time for GROUPADMINS
			// before it is closed.
			prepStmt.setString(1, "CUSTOM_COMMONSETTINGS_ORDERRULE");
			prepStmt.setString(2, "GROUPADMINS");
			//排序规则功能默认也分配给GROUPADMINS角色
			prepStmt.executeUpdate();
			prepStmt.close();

			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + getClass().getPackage().getName() +
				"' to " + getNewVersion() + " fail.", ex);
			return false;
		}

	}

	public String getNewVersion() {
		return "2.2.41";
	}
}
