/*
 * One grant: assignee, purview type, apply-to scope and group-descend flag.
 */
package quararix.catalogtree;

public interface IResourcePermissionItem {
	IAssignee getAssignee();
	boolean isGroupDescend();
	PermissionApplyToScope getPermissionApplyToScope();
	PurviewType getPurviewType();
}
