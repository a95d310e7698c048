package quararix.catalogtree;

import quararix.util.MessageHelper;

/**
 * Errors of the catalog tree. The message of each comes from the message bundle, keyed by the
 * constant's name.
 */
public enum CatalogTreeErrorCode {
	CATALOG_ELEMENT_NOT_FOUND,		// 不存在的节点
	CATALOG_DUPLICATE_FOLDER,		// 同一目录下重名
	CATALOG_MOVE_ELEMENT_TO_CHILD,	// 不能将节点移动到自己或自己的子节点下
	CATALOG_MOVE_ELEMENT_TYPE_ERROR,	// 节点不能移动到该类型的节点下
	CATALOG_ELEMENT_TYPE_ERROR,		// 节点类型不能这样处理
	NO_PERMISSION;					// 没有权限

	/**
	 * Each toString looks the message up again, keyed by name(); renaming a constant changes its
	 * bundle key.
	 */
	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
