/*
 * Maps a cube row of t_ap_cube, with its owning data source through c_dsid and its dimensions
 * through the cube property of Dimension. The mapping annotations sit on the getters, so Hibernate
 * reads and writes state through these accessors. Instances are kept in the read-write POJO
 * second-level cache.
 */
package quararix.olap.meta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

/**
 * A cube of an OLAP data source, with its dimensions; the data source and the dimensions are loaded
 * lazily.
 */
@Entity
@Table(name = "t_ap_cube")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class Cube implements IEditableResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private OlapDataSource dataSource;
	private List<Dimension> dimensions;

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

	// Lazy, so Hibernate returns a proxy that loads the data source on first use, which needs an
	// open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_dsid")
	public OlapDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(OlapDataSource dataSource) {
		this.dataSource = dataSource;
	}

	// Dimension owns the foreign key, so changing this list alone does not change rows. The list
	// is sorted by alias then name, and the collection itself is cached in the POJO region.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "cube")
	@javax.persistence.OrderBy("alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Dimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<Dimension> dimensions) {
		this.dimensions = dimensions;
	}
}
