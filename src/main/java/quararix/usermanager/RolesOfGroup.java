/*
 * Holds a group together with the list of roles assigned to it, each with its descend flag.
 */
package quararix.usermanager;

import java.util.List;

public class RolesOfGroup implements IRolesOfGroup {

	private List<RoleForGroup> rolesList;
	private Group group;

	public RolesOfGroup(Group group, List<RoleForGroup> list) {
		this.group = group;
		this.rolesList = list;
	}

	@Override
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public List<? extends IRoleForGroup> getRolesList() {
		// Returns the stored list itself, so the caller's changes reach this holder.
		return rolesList;
	}

	public void setRolesList(List<RoleForGroup> rolesList) {
		this.rolesList = rolesList;
	}

}
