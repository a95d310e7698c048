/*
 * Maps one row of t_publish_theme: its names, its group, role and user id lists, and the
 * PublishCatalog rows that point back to it. The catalog list is the inverse side of
 * PublishCatalog.theme, and saves and deletes cascade to it. getSortedCatalogs gives an ordered
 * copy for display, and the named query finds the themes that list a given group id.
 */
package quararix.freequery.publish;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.Type;

import quararix.repository.IResource;

/**
 * A publish theme: the catalogs it publishes to the users of its groups, roles and users (each a
 * comma-separated id list). Its node in the catalog tree has the theme's id.
 */
@Entity
@Table(name = "t_publish_theme")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Both the stored list and the searched id are wrapped in commas, so only whole items match.
	// For groupIds "1,12", the text ",1,12," matches the id 12 through "%,12,%", but the id 2
	// finds no ",2," and does not match.
	@NamedQuery(name = "PublishTheme.getThemesByGroupId", query = "from PublishTheme p where concat(',', p.groupIds, ',') like concat('%,', ?, ',%')")
})
public class PublishTheme implements IResource, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String groupIds;
	private String roleIds;
	private String userIds;
	// Starts as an empty list, so a new theme can take catalogs before setCatalogs is ever called.
	private List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_description")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Stored through the custom type named here, as are roleIds and userIds, rather than as a
	// plain string column.
	@Column(name = "c_groupids")
	@Type(type = "quararix.repository.StringClobType")
	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	@Column(name = "c_roleids")
	@Type(type = "quararix.repository.StringClobType")
	public String getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(String roleIds) {
		this.roleIds = roleIds;
	}

	@Column(name = "c_userids")
	@Type(type = "quararix.repository.StringClobType")
	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	/**
	 * The catalogs are saved and deleted with the theme.
	 */
	@OneToMany(mappedBy = "theme", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	public List<PublishCatalog> getCatalogs() {
		// CascadeType.ALL carries persist, merge and remove to the catalogs. Taking a catalog out
		// of this list does not delete its row, because no orphan removal is declared.
		return catalogs;
	}

	public void setCatalogs(List<PublishCatalog> catalogs) {
		this.catalogs = catalogs;
	}

	/**
	 * @return the catalogs by their order; those without an order last, in stored order
	 */
	@Transient
	public List<PublishCatalog> getSortedCatalogs() {
		// Sorting a new list leaves the stored collection in its own order; a null catalogs list
		// gives an empty result.
		List<PublishCatalog> sorted = new ArrayList<PublishCatalog>();
		if (catalogs != null)
			sorted.addAll(catalogs);
		// Collections.sort is stable, so equal orders keep their stored order. For example, orders
		// [2, null, 1, null] come out as [1, 2, the first null, the second null].
		Collections.sort(sorted, new Comparator<PublishCatalog>() {
			public int compare(PublishCatalog o1, PublishCatalog o2) {
				Integer order1 = o1.getOrder();
				Integer order2 = o2.getOrder();
				// A null order compares greater than any value (1 one way, -1 the other), which
				// moves it after every ordered catalog; two nulls compare equal.
				if (order1 == null)
					return order2 == null ? 0 : 1;
				return order2 == null ? -1 : order1.compareTo(order2);
			}
		});
		return sorted;
	}
}
