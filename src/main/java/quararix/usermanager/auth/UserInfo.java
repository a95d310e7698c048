package quararix.usermanager.auth;

import java.util.List;

import quararix.usermanager.IUserInfo;

/**
 * Value holder for a user exchanged with an authentication or synchronization source: its name,
 * alias, description, password, whether it is enabled (by default it is), its groups and roles (null
 * when the source gives none) and the name of its default group.
 */
public class UserInfo implements IUserInfo {
	private String name;
	private String alias;
	private String desc;
	private String password;
	/**
	 * True unless the source sets it, so a source that never mentions it yields enabled users.
	 */
	private boolean enabled = true;
	private List<GroupInfo> groups;
	private List<RoleInfo> roles;
	private String defaultGroupName;

	public UserInfo() {

	}

	/**
	 * Leaves the password, groups, roles and default group name null.
	 */
	public UserInfo(String name, String alias, String desc) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Named getEnabled, not isEnabled, as IUserInfo declares.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Null means the source gave no groups, which is not the same as an empty list.
	 */
	public List<GroupInfo> getGroups() {
		return groups;
	}

	public void setGroups(List<GroupInfo> groups) {
		this.groups = groups;
	}

	/**
	 * Null means the source gave no roles, which is not the same as an empty list.
	 */
	public List<RoleInfo> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleInfo> roles) {
		this.roles = roles;
	}

	public String getDefaultGroupName() {
		return defaultGroupName;
	}

	public void setDefaultGroupName(String defaultGroupName) {
		this.defaultGroupName = defaultGroupName;
	}
}
