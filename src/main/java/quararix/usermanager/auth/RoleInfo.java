/*
 * Carries a role's name, alias, description and optional group name. getRoleList builds the role
 * list for a user from the UserManagerModule singleton and makes sure a role named "Users" is
 * always in the result.
 */
package quararix.usermanager.auth;

import java.util.ArrayList;
import java.util.List;

import quararix.usermanager.Role;
import quararix.usermanager.User;
import quararix.usermanager.UserManagerModule;
import quararix.util.StringUtil;

public class RoleInfo {
	private String name;
	private String alias;
	private String desc;

	/**
	 * Only the four-argument constructor or setGroupName sets this; getRoleList leaves it null.
	 */
	private String groupName;

	public RoleInfo(String name, String alias, String desc) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
	}

	public RoleInfo(String name, String alias, String desc, String groupName) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.groupName = groupName;
	}

	public RoleInfo() {

	}

	/**
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name
	 *            name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return alias
	 */
	public String getAlias() {
		return this.alias;
	}

	/**
	 * @param alias
	 *            alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return desc
	 */
	public String getDesc() {
		return this.desc;
	}

	/**
	 * @param desc
	 *            desc
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * return RoleInfo List through user name
	 * 
	 * @return role list
	 */

	public static List<RoleInfo> getRoleList(String userName) {
		List<RoleInfo> lst = new ArrayList<RoleInfo>();
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		// Tracks whether the exact, case-sensitive name "Users" was seen, so the default is added
		// at most once. Roles [Admin] give [Admin, Users], roles [Users, Admin] stay as they are,
		// and an unknown user gets just [Users].
		boolean found = false;
		User user = userManagerModule.getUserByName(userName);
		if (user != null) {

			for (Role role : user.getAssignedRoles()) {
				// Only name, alias and description are copied; groupName stays null.
				RoleInfo roleInfo = new RoleInfo(role.getName(), role
						.getAlias(), role.getDesc());
				lst.add(roleInfo);
				if (!found && "Users".equals(role.getName())) {
					found = true;
				}
			}
		}
		if (!found) {
			// 如果没有找到默认的Users角色，补上
			RoleInfo roleInfo = new RoleInfo("Users", StringUtil.getLanguageValue("Generalrole"), StringUtil.getLanguageValue("Generalrole"));
			lst.add(roleInfo);
		}
		return lst;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

}
