/*
 * Carries one group's name, alias, description, org id, parent link and role list between the
 * user-manager model and the authentication and synchronization code. Instances are filled either
 * through the constructors and setters or by getGroupList. getGroupList reads a user's assigned
 * groups from the UserManagerModule singleton and copies each one, with its direct parent, into a
 * new GroupInfo.
 */
package quararix.usermanager.auth;

import java.util.ArrayList;
import java.util.List;

import quararix.usermanager.Group;
import quararix.usermanager.GroupBO;
import quararix.usermanager.User;
import quararix.usermanager.UserManagerModule;
import quararix.util.StringUtil;

public class GroupInfo {
	private String name;
	private String alias;
	private String desc;
	private String orgId;
	/**
	 * getGroupList fills only one level here, so the parent's own parentGroup and roles stay null.
	 */
	private GroupInfo parentGroup;
	/**
	 * getGroupList never sets this, so every list it returns has null roles.
	 */
	private List<RoleInfo> roles;

	public GroupInfo(String name, String alias, String desc, String orgId) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.orgId = orgId;
	}

	public GroupInfo() {

	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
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
		return alias;
	}

	/**
	 * @param alias
	 *            alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * 
	 * @return desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc
	 *            desc
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return parentGroup
	 */
	public GroupInfo getParentGroup() {
		return parentGroup;
	}

	/**
	 * @param parentGroup
	 *            parentGroup
	 */
	public void setParentGroup(GroupInfo parentGroup) {
		this.parentGroup = parentGroup;
	}

	/**
	 * @return the roles
	 */
	public List<RoleInfo> getRoles() {
		return roles;
	}

	/**
	 * @param roles
	 *            the roles to set
	 */
	public void setRoles(List<RoleInfo> roles) {
		this.roles = roles;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * return GroupInfo List through user name
	 * 
	 * @return group list
	 */

	public static List<GroupInfo> getGroupList(String userName) {
		List<GroupInfo> lst = new ArrayList<GroupInfo>();
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		User user = userManagerModule.getUserByName(userName);
		// A user found by name gives one entry per assigned group, in the order getAssignedGroups
		// yields them. A found user with no groups gives an empty list.
		if (user != null) {
			for (Group group : user.getAssignedGroups()) {
				GroupInfo groupInfo = new GroupInfo(group.getName(),
						group.getAlias(), group.getDesc(), group.getOrgId());
				// When GroupBO returns no parent, parentGroup stays null, which marks a top-level
				// group.
				Group pg = GroupBO.getParentGroup(group);
				GroupInfo parentGroup = null;
				if (pg != null) {
					parentGroup = new GroupInfo(pg.getName(), pg.getAlias(),
							pg.getDesc(), pg.getOrgId());
				}
				groupInfo.setParentGroup(parentGroup);
				lst.add(groupInfo);
			}
		} else {
			// A name with no matching user gets a one-element list. Its name, alias and
			// description come from language keys, and its org id and parent stay null.
			GroupInfo group = new GroupInfo();
			group.setName(StringUtil.getLanguageValue("Therootgroup"));
			group.setAlias(StringUtil.getLanguageValue("Therootgroup"));
			group.setDesc(StringUtil.getLanguageValue("Systemrootgroup"));
			lst.add(group);
		}
		return lst;
	}
}
