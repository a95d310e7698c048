/*
 * Inserts function MANAGE_TOOLKIT_SQLROOTAUTHORITY under MANAGE_TOOLKIT in DEFAULT_SYS with order
 * 0, then grants it to ADMINS. The grant follows the function row because it refers to that id;
 * the 2.2.87 task later removes both in the reverse order. After a failure, closeDBObject in the
 * finally block gets whichever statement was still open.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级至2.2.86版本
 * 新增SQL根权限功能权限控制
 */
public class UpgradeTask_2_2_85 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_85.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		
		try {
			prep =  conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_order) values(?,?,?,?,?,?,?)");
			prep.setString(1, "MANAGE_TOOLKIT_SQLROOTAUTHORITY");
			prep.setString(2, getProperty("SQLRootAuthority"));
			prep.setString(3, getProperty("SQLRootAuthority"));
			prep.setString(4, getProperty("SQLRootAuthority"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			// c_order is the only parameter bound as an integer; 0 is written as its value.
			prep.setInt(7, 0);
			prep.execute();
			prep.close();
			// Nulling after each close means that on success closeDBObject receives null in the
			// finally block.
			prep = null;
			
			prep =  conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_TOOLKIT_SQLROOTAUTHORITY");
			prep.execute();
			prep.close();	
			prep = null;
						
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, prep);
		}	
	}

	@Override
	public String getNewVersion() {
		return "2.2.86";
	}

}
