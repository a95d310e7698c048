/*
 * Adapts a favorites-tree node to the catalog element, security resource and resource-date
 * interfaces, mostly by passing getters straight through to the wrapped node. Whether the element
 * is a folder and has children is fixed once, in the constructor, from the node's type. Custom
 * images and child detection are read on every call by parsing the node's extended JSON string.
 * The author is looked up from the catalog element of the node's real node. The annotation lists
 * the properties written to JSON, and setExtended is the only setter that writes through; the date
 * setters throw.
 */
package quararix.freequery.client.myfavorite;

import java.util.Date;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ISecurityResource;
import quararix.catalogtree.ResourceTreeNode;
import quararix.freequery.repository.MyfavoriteNode;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IResourceDate;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 
 * 资源目录树展现类.
 * 
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "hasChild", "type", "createdDate", "order", "realNodeId", "customImage", "customOrder", "extended","detectChild","author" })
public class MyFavoriteElement implements ISecurityResource, ICatalogElement, IResourceDate {

	MyfavoriteNode node;
	// Computed once from the node type, so a later change to the node's type does not change
	// isFolder or isHasChild.
	boolean IS_FAVORITE_TREENODE;

	public MyFavoriteElement(MyfavoriteNode node) {
		this.node = node;
		// The node's type must be non-null here. Only the exact type "FAVORITE_TREENODE" makes the
		// element a folder with children.
		IS_FAVORITE_TREENODE = node.getType().equals("FAVORITE_TREENODE");
	}

	public Date getCreatedDate() {

		return node.getCreatedDate();
	}

	// The author belongs to the catalog element of the node's real node, not to the favorite
	// itself.
	public String getAuthor() {
		if (node.getRealNode() != null) {
			CatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(node.getRealNode().getId());
			if (elem != null)
				return elem.getAuthor();
		}
		// An empty string, not null, is returned when there is no real node or the catalog has no
		// element for its id.
		return "";
	}

	public Date getLastModifiedDate() {
		return node.getLastModifiedDate();
	}

	public void setCreatedDate(Date createdDate) {
		throw new UnsupportedOperationException();
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAlias() {
		return node.getAlias();
	}

	public String getAssignedPermissionXML() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getId() {

		return node.getId();
	}

	public String getRealNodeId() {
		ResourceTreeNode n = node.getRealNode();
		return n == null ? null : n.getId();
	}

	@Override
	public String getName() {
		return node.getName();
	}

	public boolean isFolder() {
		return IS_FAVORITE_TREENODE;
	}

	@Override
	public String getDesc() {
		return node.getDesc();
	}

	@Override
	public int getOrder() {

		return node.getOrder();
	}

	@Override
	public String getType() {
		return node.getType();
	}

	@Override
	public boolean isHasChild() {
		return IS_FAVORITE_TREENODE;
	}

	@Override
	public String getExtended() {
		return node.getExtended();
	}

	public boolean isHiddenInBrowse() {
		return false;
	}

	@Override
	public String getCustomImage() {
		// The extended JSON is parsed on every call. For example, {"customImage":"a.png"} yields
		// "a.png", while a null or empty string or a missing key yields null.
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		}
		JSONObject json = new JSONObject(extended);
		if (json.has("customImage")) {
			return json.getString("customImage");
		}
		return null;
	}

	public String getCustomMobileImage() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended)) {
			return null;
		}
		JSONObject json = new JSONObject(extended);
		if (json.has("customMobileImage")) {
			return json.getString("customMobileImage");
		}
		return null;
	}

	public int getCustomOrder() {
		return node.getCustomOrder();
	}

	public void setExtended(String extended) {
		node.setExtended(extended);
	}

	// Reads the detectChild flag from the extended JSON and defaults to false when the string is
	// empty or has no such key.
	public boolean isDetectChild(){
		String extended = node.getExtended();
		if(!StringUtil.isNullOrEmpty(extended)){
			JSONObject json = new JSONObject(extended);
			if (json.has("detectChild")) {
				return json.getBoolean("detectChild");
			}
		}		
		return false;
	}

	// Favorites report false for every device flag (PC, pad, phone).
	@Override
	public boolean isShowOnPC() {
		return false;
	}

	@Override
	public boolean isShowOnPad() {
		return false;
	}

	@Override
	public boolean isShowOnPhone() {
		return false;
	}

	public String getMobileImageId() {
		return null;
	}

}
