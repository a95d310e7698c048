/*
 * Guards drops in the catalog tree. Any element whose type is outside FIELD_TYPES passes with 0. A
 * field passes only when the target is the node its parent lookup returns.
 */
package quararix.oltp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.IDragListener;
import quararix.util.CatalogElementType;

/**
 * 字段节点属于其所在的表、结果集、Java数据集或业务视图，只能在原父节点下移动：移到别处时返回 -1（拒绝）。
 */
public class FieldDragListener implements IDragListener {
	private static final Set<String> FIELD_TYPES = new HashSet<String>(Arrays.asList(CatalogElementType.FIELD.name(),
			CatalogElementType.PROC_FIELD.name(), CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(),
			CatalogElementType.BUSINESS_VIEW_FIELD.name()));

	public int canDrag(ICatalogElement src, ICatalogElement target) {
		if (!FIELD_TYPES.contains(src.getType()))
			return 0;
		ICatalogElement parent = FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(src.getId());
		// A missing parent or a null target also refuses, so a field whose parent can't be found
		// can't be moved anywhere.
		return parent != null && target != null && parent.getId().equals(target.getId()) ? 0 : -1;
	}
}
