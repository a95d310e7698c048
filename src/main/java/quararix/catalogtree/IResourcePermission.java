/*
 * A resource's permission set: inheritance flag, owner and assigned items.
 */
package quararix.catalogtree;

import java.util.List;

public interface IResourcePermission {
	boolean isInherited();
	IAssignee getOwner();
	List<? extends IResourcePermissionItem> getPermissionItems();
}
