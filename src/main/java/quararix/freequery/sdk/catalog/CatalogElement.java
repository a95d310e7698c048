/*
 * Adds setMayHasChild to the SDK catalog element; it only forwards the flag to setHasChild.
 */
package quararix.freequery.sdk.catalog;

/**
 * 目录对象，同{@link quararix.sdk.catalog.CatalogElement}；mayHasChild即hasChild
 */
public class CatalogElement extends quararix.sdk.catalog.CatalogElement {
	public void setMayHasChild(boolean mayHasChild) {
		setHasChild(mayHasChild);
	}
}
