/*
 * CatalogElement wraps a ResourceTreeNode and hands its plain properties and dates straight
 * through to it. The display flags and image settings come from the node's extended JSON, which
 * getExtendedJSON parses again on every call and getFlag and getText read. The CatalogTreeModule
 * singleton answers whether the node has children and whether its type is a folder type. The owner
 * comes from the node's permission XML. Equality rests on the id alone.
 */
package quararix.catalogtree;

import java.util.Date;

import quararix.net.sf.json.JSONObject;
import quararix.repository.IResourceDate;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * A node of the catalog tree as the modules and the clients see it, over its ResourceTreeNode. The
 * display settings come from the node's extended JSON: showOnPC, showOnPad and showOnPhone (true
 * when absent; a node not shown on PC is hidden in browse), customImage, customImageId,
 * customImageName, customMobileImage, mobileImageId, mobileImageName, detectChild, hidetools, and
 * hasChild, which when present overrides whether the node has children.
 */
@JSONFields(fields = { "id", "alias", "desc", "status", "type", "name", "hasChild", "hiddenInBrowse", "order", "extended",
		"customImage", "customImageId", "customImageName", "customMobileImage", "mobileImageId", "mobileImageName",
		"createdDate", "author", "detectChild", "lastModifiedDate", "showOnPC", "showOnPad", "showOnPhone", "hidetools" })
public class CatalogElement implements ICatalogElement, ISecurityResource, IResourceDate {

	// The setters below write into this shared node; nothing in this class saves the change.
	private final ResourceTreeNode node;

	public CatalogElement(ResourceTreeNode node) {
		this.node = node;
	}

	public ResourceTreeNode getNode() {
		return node;
	}

	@Override
	public String getId() {
		return node.getId();
	}

	@Override
	public String getName() {
		return node.getName();
	}

	@Override
	public String getAlias() {
		return node.getAlias();
	}

	@Override
	public String getDesc() {
		return node.getDesc();
	}

	@Override
	public String getType() {
		return node.getType();
	}

	@Override
	public int getOrder() {
		return node.getOrder();
	}

	/**
	 * The name of the node's ResourceStatus, or null.
	 */
	public String getStatus() {
		return node.getStatus();
	}

	@Override
	public String getExtended() {
		return node.getExtended();
	}

	@Override
	public void setExtended(String extended) {
		node.setExtended(extended);
	}

	@Override
	public Date getCreatedDate() {
		return node.getCreatedDate();
	}

	@Override
	public void setCreatedDate(Date date) {
		node.setCreatedDate(date);
	}

	@Override
	public Date getLastModifiedDate() {
		return node.getLastModifiedDate();
	}

	@Override
	public void setLastModifiedDate(Date date) {
		node.setLastModifiedDate(date);
	}

	@Override
	public boolean isHasChild() {
		// A hasChild key in the extended JSON wins over the module, so {"hasChild":false} reads
		// false even when children exist. Without the key, the module looks for a child whose type
		// is not registered as a non-child type.
		JSONObject json = getExtendedJSON();
		if (json != null && json.has("hasChild"))
			return json.optBoolean("hasChild");
		return CatalogTreeModule.getInstance().hasChildElement(node);
	}

	@Override
	public boolean isHiddenInBrowse() {
		// This is exactly the negation of showOnPC: {"showOnPC":false} gives true, and a missing
		// key gives false.
		return !isShowOnPC();
	}

	@Override
	public boolean isShowOnPC() {
		return getFlag("showOnPC", true);
	}

	@Override
	public boolean isShowOnPad() {
		return getFlag("showOnPad", true);
	}

	@Override
	public boolean isShowOnPhone() {
		return getFlag("showOnPhone", true);
	}

	@Override
	public boolean isDetectChild() {
		return getFlag("detectChild", false);
	}

	public boolean isHidetools() {
		return getFlag("hidetools", false);
	}

	@Override
	public String getCustomImage() {
		return getText("customImage");
	}

	public String getCustomImageId() {
		return getText("customImageId");
	}

	public String getCustomImageName() {
		return getText("customImageName");
	}

	@Override
	public String getCustomMobileImage() {
		return getText("customMobileImage");
	}

	@Override
	public String getMobileImageId() {
		return getText("mobileImageId");
	}

	public String getMobileImageName() {
		return getText("mobileImageName");
	}

	/**
	 * The alias (or name) of the node's owner.
	 */
	public String getAuthor() {
		// An owner-less permission gives "" rather than null; an empty alias falls back to the
		// name.
		IAssignee owner = getAssignedPermission().getOwner();
		if (owner == null)
			return "";
		return StringUtil.isNullOrEmpty(owner.getAlias()) ? owner.getName() : owner.getAlias();
	}

	/**
	 * The permissions assigned on the node itself.
	 */
	public ResourcePermission getAssignedPermission() {
		CatalogTreeModule module = CatalogTreeModule.getInstance();
		// The permission is rebuilt from the XML on each call; CatalogTreeModule stores changes by
		// writing toXml back with setPermission.
		return ResourcePermission.parse(node.getPermission(), module == null ? null : module.getUserManagerModule());
	}

	@Override
	public String getAssignedPermissionXML() {
		return node.getPermission();
	}

	@Override
	public boolean isFolder() {
		return CatalogTreeModule.getInstance().isFolderType(node.getType());
	}

	private JSONObject getExtendedJSON() {
		String extended = node.getExtended();
		if (StringUtil.isNullOrEmpty(extended))
			return null;
		try {
			JSONObject json = new JSONObject(extended);
			// Empty text, a JSON null, or text that fails to parse all give null, so getFlag and
			// getText fall back to their defaults instead of throwing.
			return json.isNullObject() ? null : json;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean getFlag(String key, boolean defaultValue) {
		JSONObject json = getExtendedJSON();
		// Only a missing key uses the default; a present key decides through optBoolean.
		if (json == null || !json.has(key))
			return defaultValue;
		return json.optBoolean(key);
	}

	private String getText(String key) {
		JSONObject json = getExtendedJSON();
		// A missing key gives null, while optString turns a present non-string value into its
		// text.
		if (json == null || !json.has(key))
			return null;
		return json.optString(key);
	}

	@Override
	public boolean equals(Object obj) {
		// Two wrappers of the same node id are equal, and hashCode uses that same id, with 0 for a
		// null id.
		return obj instanceof CatalogElement && StringUtil.equals(getId(), ((CatalogElement) obj).getId());
	}

	@Override
	public int hashCode() {
		String id = getId();
		return id == null ? 0 : id.hashCode();
	}
}
