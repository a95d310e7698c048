/*
 * Adds the MANAGE_TOOLKIT_DEBUGTOOLS function under MANAGE_TOOLKIT and grants it to ADMINS. The
 * function row is inserted before the grant row, and each uses its own prepared statement. A
 * SQLException from either insert is logged, and the task returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_12 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_12.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// 添加开发者调试工具集功能资源
    		String sql="insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) " +
					"values(?,?,?,?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sql);
			prep.setString(1, "MANAGE_TOOLKIT_DEBUGTOOLS");
			// The Developerdebuggingtoolset key supplies the same text for the name, alias and
			// description.
			prep.setString(2, getProperty("Developerdebuggingtoolset"));
			prep.setString(3, getProperty("Developerdebuggingtoolset"));
			prep.setString(4, getProperty("Developerdebuggingtoolset"));
			prep.setString(5,"DEFAULT_SYS");
			prep.setString(6,"MANAGE_TOOLKIT");
			prep.executeUpdate();
			prep.close();

			// 分配权限给系统管理员
			prep = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)");
			prep.setString(1, "ADMINS");
			// This must equal the c_funcid inserted above so that the grant points at the new
			// function.
			prep.setString(2, "MANAGE_TOOLKIT_DEBUGTOOLS");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch(SQLException e){
			log.error("Error",e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.13";
	}
}
