/*
 * Registers four functions in t_funclist (SYSTEM_CHECK, REBUILD_INDEX, MAP_EDITOR and UI_SETTING)
 * and grants each one to the ADMINS role through t_role_func. It reports 2.2.100 as the version it
 * reaches.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 2.2.99升级到2.2.100的升级任务
 *
 */
public class UpgradeTask_2_2_99 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_99.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			// This one insert text is prepared again for each of the four functions. Its seven
			// placeholders are the id, name, alias, description, system id, parent function id and
			// order.
			String sql = "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_order) values(?,?,?,?,?,?,?)";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "SYSTEM_CHECK");
			// The name, alias and description all take the same value, read by getProperty for one
			// key.
			prep.setString(2, getProperty("DebugTool.SysCheck"));
			prep.setString(3, getProperty("DebugTool.SysCheck"));
			prep.setString(4, getProperty("DebugTool.SysCheck"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			prep.setInt(7, 8);
			prep.executeUpdate();
			prep.close();
			// Each grant row reuses the id string of the function inserted just before it. Nothing
			// checks whether a row already exists before it is inserted.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "SYSTEM_CHECK");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, "REBUILD_INDEX");
			prep.setString(2, getProperty("Rebuildtheindex"));
			prep.setString(3, getProperty("Rebuildtheindex"));
			prep.setString(4, getProperty("Rebuildtheindex"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			// Under MANAGE_TOOLKIT the order values run 8, 9 and 10, for SYSTEM_CHECK,
			// REBUILD_INDEX and UI_SETTING.
			prep.setInt(7, 9);
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "REBUILD_INDEX");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, "MAP_EDITOR");
			prep.setString(2, getProperty("MapEditor"));
			prep.setString(3, getProperty("MapEditor"));
			prep.setString(4, getProperty("MapEditor"));
			prep.setString(5, "DEFAULT_SYS");
			// MAP_EDITOR is placed under CREATENEW with order 86, unlike the other three
			// functions.
			prep.setString(6, "CREATENEW");
			prep.setInt(7, 86);
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "MAP_EDITOR");
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, "UI_SETTING");
			prep.setString(2, getProperty("UISetting"));
			prep.setString(3, getProperty("UISetting"));
			prep.setString(4, getProperty("UISetting"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			prep.setInt(7, 10);
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "UI_SETTING");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			// The first failing statement stops the sequence and the method returns false. Rows
			// inserted before it are not removed here.
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.2.100";
	}

}
