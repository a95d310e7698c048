/*
 * Pairs a role with a descend flag, as used when assigning roles to a department.
 */
package quararix.usermanager;

import quararix.user.IRole;

public class RoleForGroup implements IRoleForGroup {

	private IRole role;
	private boolean descend;

	public RoleForGroup(IRole role, boolean descend) {
		this.role = role;
		this.descend = descend;
	}

	@Override
	public String getRoleId() {
		// Returns null when no role is set, instead of failing.
		return role == null ? null : role.getId();
	}

	@Override
	public boolean isDescend() {
		return descend;
	}

	public void setDescend(boolean descend) {
		this.descend = descend;
	}

	@Override
	public IRole getRole() {
		return role;
	}

	public void setRole(IRole role) {
		this.role = role;
	}

}
