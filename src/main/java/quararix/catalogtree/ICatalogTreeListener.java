/*
 * Receives catalog tree element events: creation, update, moves between parents, and deletion,
 * with distinct calls before and after a delete.
 */
package quararix.catalogtree;

public interface ICatalogTreeListener {
	void onCatalogElementCreated(ICatalogElement element);
	void onCatalogElementDeleting(ICatalogElement element);
	void onCatalogElementDeleted(ICatalogElement element);
	void onCatalogElementMoved(String elementId, String oldParentId,
			String newParentId);
	void onCatalogElementUpdated(ICatalogElement element);
	void onCatalogElementDeleteWithTable(ICatalogElement parent, boolean isPathQuery);
}
