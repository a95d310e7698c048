/*
 * Maps t_bizobject rows to business objects, which form a tree through a lazy parent link and a
 * child list. Each object belongs to a theme and a data source and owns a list of
 * BusinessAttribute rows. The named queries return the top-level objects of a theme or data
 * source, or all objects of a theme, sorted by alias and then name. Equality is by id, and setting
 * the transient change flag marks every ancestor.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

@Entity
@Table(name = "t_bizobject")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
		// "parentObject is null" picks the roots. The sort uses the stored alias column, not
		// getAlias's fallback to the name, so where rows without an alias appear depends on the
		// database's null ordering.
		@NamedQuery(name = "BusinessObject.getRoot", query = "from BusinessObject o where o.theme.id = ? and o.parentObject is null order by o.alias, o.name"),
		@NamedQuery(name = "BusinessObject.getByTheme", query = "from BusinessObject o where o.theme.id = ? order by o.alias, o.name"),
		@NamedQuery(name = "BusinessObject.getAllRootByDsId", query = "from BusinessObject o where o.dataSource.id = ? and o.parentObject is null order by o.alias, o.name") })
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class BusinessObject implements IEditableResource, Serializable {
	private static final long serialVersionUID = -2050867628770401269L;

	private String id;
	private String name;
	private String alias;
	private String desc;

	private BusinessObject parentObject;
	private List<BusinessObject> childObjects;

	private BusinessTheme theme;
	private List<BusinessAttribute> attributes;

	private DataSource dataSource;

	// Not persisted, because their getters are @Transient; each instance starts with both false.
	private boolean change = false;
	private boolean moved = false;

	@Override
	@Id
	@Column(name = "c_objectid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_objectname", nullable=false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_objectalias")
	public String getAlias() {
		// Because Hibernate reads c_objectalias through this getter, a null alias is treated as
		// the name.
		if (alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_objectdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_pobjectid")
	public BusinessObject getParentObject() {
		return parentObject;
	}

	public void setParentObject(BusinessObject parentObject) {
		this.parentObject = parentObject;
	}

	// mappedBy makes the child's parentObject the owner of c_pobjectid. Adding a child only to
	// this list does not store the link; the child's parent must be set. The collection itself is
	// cached in the "POJO" region.
	@OneToMany(mappedBy="parentObject", fetch=FetchType.LAZY)
	@OrderBy("alias,name")
	@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
	public List<BusinessObject> getChildObjects() {
		return childObjects;
	}
	public void setChildObjects(List<BusinessObject> childObjects) {
		this.childObjects = childObjects;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_themeid")
	public BusinessTheme getTheme() {
		return theme;
	}

	public void setTheme(BusinessTheme library) {
		this.theme = library;
	}

	// BusinessAttribute.object owns c_objectid, so an attribute's owner changes only through
	// setObject on the attribute.
	@OneToMany(fetch=FetchType.LAZY, mappedBy="object")
	@OrderBy("alias,name")
	@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
	public List<BusinessAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<BusinessAttribute> attributes) {
		this.attributes = attributes;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	// Identity is the id alone and needs a non-null id; this is consistent with hashCode.
	public boolean equals(Object obj) {
		return ((obj instanceof BusinessObject) && getId().equals(
				((BusinessObject) obj).getId()));
	}

	public int hashCode() {
		return getId().hashCode();
	}

	@Transient
	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		// Setting true climbs one parent per call until it reaches an object with no parent, so a
		// whole branch up to its root is marked; false clears only this object.
		this.change = change;
		// 标记父对象也已变更
		if (this.change && getParentObject() != null) {
			getParentObject().setChange(true);
		}
	}

	@Transient
	public boolean isMoved() {
		return moved;
	}

	public void setMoved(boolean moved) {
		this.moved = moved;
	}
	
}
