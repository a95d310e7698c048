package quararix.catalogtree;

/**
 * One permission assignment of a catalog node: the assignee (a user, a role or a group; none means
 * everyone), the permission type, and the scope of the node's descendants that inherit it. For a
 * group, groupDescend extends the assignment to the users of its sub-groups.
 */
public class ResourcePermissionItem implements IResourcePermissionItem {
	private IAssignee assignee;
	private boolean groupDescend;
	/**
	 * Only the no-argument constructor keeps this default. The other constructors turn a null
	 * scope into NONE.
	 */
	private PermissionApplyToScope permissionApplyToScope = PermissionApplyToScope.FOLDER_FILE;
	/**
	 * May stay null; toXml writes a null type as NONE.
	 */
	private PurviewType purviewType;

	public ResourcePermissionItem() {
	}

	public ResourcePermissionItem(IAssignee assignee, PurviewType purviewType, PermissionApplyToScope scope, boolean groupDescend) {
		this.assignee = assignee;
		this.purviewType = purviewType;
		this.permissionApplyToScope = scope == null ? PermissionApplyToScope.NONE : scope;
		this.groupDescend = groupDescend;
	}

	/**
	 * A copy of any item.
	 */
	public ResourcePermissionItem(IResourcePermissionItem item) {
		// Copies the fields only: the assignee object is shared with the given item.
		this(item.getAssignee(), item.getPurviewType(), item.getPermissionApplyToScope(), item.isGroupDescend());
	}

	@Override
	public IAssignee getAssignee() {
		return assignee;
	}

	public void setAssignee(IAssignee assignee) {
		this.assignee = assignee;
	}

	@Override
	public boolean isGroupDescend() {
		return groupDescend;
	}

	public void setGroupDescend(boolean groupDescend) {
		this.groupDescend = groupDescend;
	}

	@Override
	public PermissionApplyToScope getPermissionApplyToScope() {
		return permissionApplyToScope;
	}

	public void setPermissionApplyToScope(PermissionApplyToScope permissionApplyToScope) {
		this.permissionApplyToScope = permissionApplyToScope;
	}

	@Override
	public PurviewType getPurviewType() {
		return purviewType;
	}

	public void setPurviewType(PurviewType purviewType) {
		this.purviewType = purviewType;
	}
}
