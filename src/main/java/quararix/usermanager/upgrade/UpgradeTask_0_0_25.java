/*
 * Registers twenty function entries for department, user and role management and grants every one
 * of them to the roles ADMINS and GROUPADMINS, bringing the module to version 0.0.26. doUpgrade
 * works in a fixed order: it moves MANAGE_USERMANAGEMENT under MANAGE, batch-inserts the function
 * rows, then batch-inserts the role grants. The first SQLException skips the remaining steps, is
 * logged, and makes the method return false. Names, aliases and descriptions come from the
 * inherited getProperty lookup, so the stored texts depend on what that lookup returns.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 增加部门、用户、角色管理模块功能
 * 控制权限。
 */
public class UpgradeTask_0_0_25 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_25.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		// Each row is {c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid}, in the
		// same order as the insert's columns. Three rows (DEPARTMENT, USER, ROLE) have
		// MANAGE_USERMANAGEMENT as parent, and each of the others names one of those three. For
		// example, MANAGE_USERMANAGEMENT_ROLE_EDIT has the parent MANAGE_USERMANAGEMENT_ROLE,
		// which gives a two-level tree.
		String[][] funclist = new String[][]{
				{"MANAGE_USERMANAGEMENT_DEPARTMENT",getProperty("Group"),getProperty("Group"),getProperty("GroupFunctions"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT"},
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_CREATE",getProperty("Newing"),getProperty("Newing"),getProperty("Newgroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_DEPARTMENT"},
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_EDIT",getProperty("Toedit"),getProperty("Toedit"),getProperty("EditGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_DEPARTMENT"},
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_DELETE",getProperty("Delete"),getProperty("Delete"),getProperty("DeleteGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_DEPARTMENT"},
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_ASSIGNROLES",getProperty("AssignRoles"),getProperty("AssignRoles"),getProperty("AssignRolesToGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_DEPARTMENT"},
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_MOVE",getProperty("MoveGroup"),getProperty("MoveGroup"),getProperty("MoveGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_DEPARTMENT"},
				{"MANAGE_USERMANAGEMENT_USER",getProperty("User"),getProperty("User"),getProperty("UserFunctions"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT"},
				{"MANAGE_USERMANAGEMENT_USER_CREATE",getProperty("Newing"),getProperty("Newing"),getProperty("Createanewuser"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_USER_EDIT",getProperty("Toedit"),getProperty("Toedit"),getProperty("Editauser"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_USER_DELETE",getProperty("Delete"),getProperty("Delete"),getProperty("Deleteuser"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_USER_ASSIGNROLES",getProperty("AssignRoles"),getProperty("AssignRoles"),getProperty("AssigeRolesToUser"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_USER_ASSIGNDEPARTMENTS",getProperty("AssignUsersToGroup"),getProperty("AssignUsersToGroup"),getProperty("AssignUsersToGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_USER_MOVE",getProperty("Toremoveauser"),getProperty("Toremoveauser"),getProperty("RemoveUserFromGroup"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_ROLE",getProperty("Role"),getProperty("Role"),getProperty("RoleFunctions"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT"},
				{"MANAGE_USERMANAGEMENT_ROLE_CREATE",getProperty("Newing"),getProperty("Newing"),getProperty("Newrole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"},
				{"MANAGE_USERMANAGEMENT_ROLE_EDIT",getProperty("Toedit"),getProperty("Toedit"),getProperty("Editingarole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"},
				{"MANAGE_USERMANAGEMENT_ROLE_DELETE",getProperty("Delete"),getProperty("Delete"),getProperty("Deletingarole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"},
				{"MANAGE_USERMANAGEMENT_ROLE_ASSIGNUSERS",getProperty("AssignUsersToRole"),getProperty("AssignUsersToRole"),getProperty("AssignUsersToRole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"},
				{"MANAGE_USERMANAGEMENT_ROLE_ASSIGNFUNCTIONS",getProperty("Authoritytooperate"),getProperty("Authoritytooperate"),getProperty("AssignFunctionsOfRole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"},
				{"MANAGE_USERMANAGEMENT_ROLE_RESOURCEPERMISSION",getProperty("Resourceauthorization"),getProperty("Resourceauthorization"),getProperty("AssignResourcesToRole"),"DEFAULT_SYS","MANAGE_USERMANAGEMENT_ROLE"}
		};
		
		try {
			// An update that matches no row is not an error, so this step succeeds even when
			// MANAGE_USERMANAGEMENT is not present.
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			prep.setString(1, "MANAGE");
			prep.setString(2, "MANAGE_USERMANAGEMENT");
			prep.executeUpdate();
			prep.close();
			// prep is reused for all three statements and set to null after each close. That way
			// the finally block only closes a statement that an exception left open.
			prep = null;
			// All twenty rows are queued with addBatch and sent in a single executeBatch. The loop
			// binds all six parameters from the row before each addBatch.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			for(int i=0; i<funclist.length; i++){
				prep.setString(1, funclist[i][0]);
				prep.setString(2, funclist[i][1]);
				prep.setString(3, funclist[i][2]);
				prep.setString(4, funclist[i][3]);
				prep.setString(5, funclist[i][4]);
				prep.setString(6, funclist[i][5]);
				prep.addBatch();
				
			}
			prep.executeBatch();
			prep.close();
			prep = null;
			
			// Each function gets two batch entries, one for ADMINS and one for GROUPADMINS, so the
			// 20 functions give 40 grant rows in one executeBatch.
			prep = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)");
			for(int i=0; i<funclist.length; i++){			
				prep.setString(1, "ADMINS");
				prep.setString(2, funclist[i][0]);
				prep.addBatch();

				prep.setString(1, "GROUPADMINS");
				prep.setString(2, funclist[i][0]);
				prep.addBatch();		
			}
			prep.executeBatch();
			prep.close();
			prep = null;
		} catch (SQLException e) {
			// The message does not say which step failed. The stack trace in e is the only way to
			// tell which of the three statements threw.
			log.error("Error", e);
			return false;
		} finally {
			try {
				// A close error here is ignored, so it cannot replace the false already returned
				// from the catch.
				if (prep != null) {
					prep.close();
				}	
			} catch (SQLException e) {}
		}
		
		return true;
	}

	public String getNewVersion() {
		return "0.0.26";
	}

}
