/*
 * Maps a hierarchy row of t_ap_hierarchy and its link to the owning dimension. Annotations on the
 * getters make Hibernate use property access, and rows are cached read-write in the POJO region.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

/**
 * A hierarchy of a cube's dimension; the dimension is loaded lazily.
 */
@Entity
@Table(name = "t_ap_hierarchy")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class DimensionHierarchy implements IEditableResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private Dimension dimension;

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

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// The owning side of the link: c_dimid holds the dimension's id, and the dimension is loaded
	// as a proxy only when first used inside a session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_dimid")
	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}
}
