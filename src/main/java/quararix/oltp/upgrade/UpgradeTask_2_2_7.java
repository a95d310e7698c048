/*
 * Adds the CUSTOM_DEFINEDATASET_JAVAQUERY function to t_funclist, under CUSTOM_DEFINEDATASET in
 * DEFAULT_SYS, then links it to ADMINS in t_role_func. The function row is inserted first, then
 * the role link.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_7 extends UpgradeTask {

	private final static Logger log = Logger.getLogger(UpgradeTask_2_2_7.class);
	/**
	 * 新增Java查询功能，并授予ADMINS角色
	 */
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep=null;
			String funcId = "CUSTOM_DEFINEDATASET_JAVAQUERY";
			// The name, alias and description all use this one looked-up text.
			String funcName = getProperty("JavaQuery");
			String sql =null;

			// 插入功能t_funclist
			sql = "insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)";
			prep = conn.prepareStatement(sql);
			prep.setString(1, funcId);
			prep.setString(2, funcName);
			prep.setString(3, "DEFAULT_SYS");
			prep.setString(4, funcName);
			prep.setString(5, funcName);
			prep.setString(6,"CUSTOM_DEFINEDATASET");
			prep.executeUpdate();
			// Closed before reassignment so that the first statement is released when the variable
			// is reused.
			prep.close();

			// 插入角色与功能对应关系t_role_func
			sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "ADMINS");
			prep.setString(2, funcId);
			prep.executeUpdate();
			prep.close();

			return true;
		} catch (SQLException e) {
			// A failure in either insert is logged and reported as false, even if the first insert
			// has already run.
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.2.8";
	}

}
