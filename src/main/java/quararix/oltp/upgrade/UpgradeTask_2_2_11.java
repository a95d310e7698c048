/*
 * Registers the MANAGE_SESSION_DELETE function under MANAGE_SESSION and grants it to ADMINS, using
 * two single-row inserts run one after the other. If the first insert throws, the grant is never
 * attempted. Any SQLException is logged, and the task returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_11 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_11.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// 添加会话管理删除功能资源
    		String sql="insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) " +
					"values(?,?,?,?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sql);
			prep.setString(1, "MANAGE_SESSION_DELETE");
			// Name, alias and description share the text looked up by the CleanSessionHistory key.
			prep.setString(2, getProperty("CleanSessionHistory"));
			prep.setString(3, getProperty("CleanSessionHistory"));
			prep.setString(4, getProperty("CleanSessionHistory"));
			prep.setString(5,"DEFAULT_SYS");
			prep.setString(6,"MANAGE_SESSION");
			prep.executeUpdate();
			prep.close();
			// 分配权限给系统管理员
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			// The grant row pairs the ADMINS role with the new function id, which has to match the
			// c_funcid inserted above.
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_SESSION_DELETE");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch(SQLException e){
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.12";
	}
}
