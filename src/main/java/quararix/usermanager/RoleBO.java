/*
 * Wraps a Role entity to give business operations over it. It reloads the entity from RoleDAO
 * before reading or replacing user assignments. It writes field changes back through RoleDAO only
 * when something actually changed. Identity follows the wrapped role's id.
 */
package quararix.usermanager;

import java.util.ArrayList;
import java.util.List;

public class RoleBO {

	private Role role;

	public RoleBO(Role role) {
		this.role = role;
	}

	private void update() {
		RoleDAO.getInstance().update(this.role);
	}

	/**
	 * Replaces the wrapped instance with the freshly loaded one. Unsaved edits made on the old
	 * instance are dropped.
	 */
	private void reloadRole() {
		this.role = RoleDAO.getInstance().load(this.role.getId());
	}

	/**
	 * Equal only to another RoleBO whose role has the same id, never to a bare Role.
	 */
	public boolean equals(Object role) {
		if (!(role instanceof RoleBO))
			return false;
		if (this.role.getId().equals(((RoleBO) role).getId()))
			return true;
		return false;
	}

	public int hashCode() {
		return this.role.getId().hashCode();
	}

	public Role toRole() {
		return role;
	}

	public String getAlias() {
		return role.getAlias();
	}

	public List<Function> getAssignedFunctions() {
		return this.role.getAssignedFunctions();
	}

	public List<User> getAssignedUsers() {
		// Reloads first, so the list reflects stored state rather than this wrapper's possibly
		// stale instance.
		reloadRole();
		return toRole().getAssignedUsers();
	}

	public Group getCreatorGroup() {
		return toRole().getCreatorGroup();
	}

	public String getDesc() {
		return toRole().getDesc();
	}

	public List<GroupToRole> getGroupToRole() {
		return toRole().getGroupToRole();
	}

	public String getId() {
		return toRole().getId();
	}

	public String getName() {
		return toRole().getName();
	}

	private void setAlias(String alias) {
		toRole().setAlias(alias);
	}

	public void setAssignedUsers(List<String> userIdList) {
		reloadRole();
		// An existing list is cleared in place and refilled. Ids that load to null are skipped,
		// repeated ids are added once per occurrence, and an empty id list leaves the role with no
		// users.
		List<User> list = toRole().getAssignedUsers();
		if (list == null) {
			list = new ArrayList<User>();
		} else
			list.clear();
		for (String id : userIdList) {
			User user = UserDAO.getInstance().load(id);
			if (user != null) {
				list.add(user);
			}
		}
		toRole().setAssignedUsers(list);
		update();
	}


	private void setDesc(String desc) {
		toRole().setDesc(desc);
	}

	public void update(String alias, String desc, String componentDefine) {
		boolean changed = false;
		// A null argument means "leave as is". The comparison uses getAlias, which falls back to
		// the name, so passing the name while the alias is unset counts as unchanged.
		if (alias != null && !alias.equals(this.getAlias())) {
			changed = true;
			this.setAlias(alias);
		}

		if (desc != null && !desc.equals(this.getDesc())) {
			changed = true;
			this.setDesc(desc);
		}

		if (componentDefine != null && !componentDefine.equals(this.getComponentDefine())) {
			changed = true;
			this.setComponentDefine(componentDefine);
		}
		// Persists only if at least one field differed. A call with all nulls or identical values
		// does no write.
		if (changed)
			RoleDAO.getInstance().update(role);
	}

	public String getComponentDefine() {
		return role.getComponentDefine();
	}

	/**
	 * Changes only the in-memory entity. It is saved only through a later update call.
	 */
	public void setComponentDefine(String componentDefine) {
		role.setComponentDefine(componentDefine);
	}
}
