/*
 * Asked about dragging one catalog element onto another; answers with an int.
 */
package quararix.catalogtree;

public interface IDragListener {
	public int canDrag(ICatalogElement src, ICatalogElement target);
}
