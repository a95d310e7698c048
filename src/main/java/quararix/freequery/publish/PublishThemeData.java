/*
 * A plain transfer object that carries a publish theme to the client, with no persistence mapping.
 * It copies the theme's fields but holds PublishCatalogData entries in place of the entity's
 * catalogs. Both collections start empty rather than null.
 */
package quararix.freequery.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A publish theme as the client sees it: its names, the group, role and user ids it is published to,
 * its catalogs and the display names of those ids (id2name).
 */
public class PublishThemeData {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Like roleIds and userIds, this is held as one string, in the same form as the entity's
	 * column, not split into a list.
	 */
	private String groupIds;
	private String roleIds;
	private String userIds;
	private List<PublishCatalogData> catalogs = new ArrayList<PublishCatalogData>();
	/**
	 * One map serves the group, role and user ids alike, so an id string that appears in two of
	 * the lists has a single name. A HashMap keeps no order.
	 */
	private Map<String, String> id2name = new HashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public String getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(String roleIds) {
		this.roleIds = roleIds;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public List<PublishCatalogData> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<PublishCatalogData> catalogs) {
		this.catalogs = catalogs;
	}

	public Map<String, String> getId2name() {
		return id2name;
	}

	public void setId2name(Map<String, String> id2name) {
		this.id2name = id2name;
	}
}
