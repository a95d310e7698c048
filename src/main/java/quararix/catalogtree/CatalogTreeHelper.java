package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission settings that services give the nodes they create for their own use (the scheduler's
 * folders, the folders of the MPP data space).
 */
public class CatalogTreeHelper {

	private CatalogTreeHelper() {
	}

	/**
	 * Everyone (an assignment without assignee) gets the permission type on the node and all its
	 * descendants, in place of what everyone had on it; the node's other assignments stay. Needs GRANT
	 * on the node.
	 */
	public static void updateEvenyOnePermission(ICatalogElement element, PurviewType purviewType) {
		ICatalogTreeModule module = CatalogTreeModule.getInstance();
		IResourcePermission permission = module.getAssignedPermissions(element.getId());
		List<IResourcePermissionItem> items = new ArrayList<IResourcePermissionItem>();
		// Keeps every assignment that has an assignee; only the everyone items are dropped, to be
		// replaced below.
		for (IResourcePermissionItem item : permission.getPermissionItems())
			if (item.getAssignee() != null)
				items.add(item);
		// A null assignee means everyone. FOLDER_FILE hands the type down to sub-folders and
		// files; group descent is off.
		items.add(new ResourcePermissionItem(null, purviewType, PermissionApplyToScope.FOLDER_FILE, false));
		// Keeps the node's inherited flag and its owner; setAssignedPermissions checks GRANT.
		module.setAssignedPermissions(element.getId(), permission.isInherited(), items);
	}

	/**
	 * A node of the MPP data space keeps to itself: it inherits no permission from the data space, and
	 * its owner is the given one (null: the owner it has, its creator). Needs GRANT on the node.
	 */
	public static void updateQuararixMppPsermission(ICatalogElement element, IAssignee owner) {
		ICatalogTreeModule module = CatalogTreeModule.getInstance();
		// setOwner checks no permission. It runs first, so the owner changes even if the GRANT
		// check below fails.
		if (owner != null)
			module.setOwner(element.getId(), owner.getId(), owner.getType());
		// The same items with inheritance turned off: only what the node holds itself applies.
		module.setAssignedPermissions(element.getId(), false, module.getAssignedPermissions(element.getId()).getPermissionItems());
	}
}
