/*
 * Persists a per-role filter expression on a dimension hierarchy as a JPA entity in t_ap_purview,
 * cached read-write in the second-level cache region POJO. The mapping annotations sit on the
 * getters, so Hibernate uses property access and reads and writes each column through these
 * accessors. The named queries each take one positional parameter. They find or bulk-delete
 * filters by hierarchy id, or walk from hierarchy through dimension and cube (and on to the cube's
 * data source) to select the filters under a cube or a data source.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.olap.util.HierarchyPuviewFilterType;

@Entity
@Table(name="t_ap_purview")
@NamedQueries({
	@NamedQuery(name="HierarchyPurviewFilter.deleteByHierarchyID",query="delete from HierarchyPurviewFilter f where f.hierarchy.id = ?"),
	@NamedQuery(name="HierarchyPurviewFilter.getByHierarchyID", query="from HierarchyPurviewFilter f where f.hierarchy.id = ?"),
	@NamedQuery(name="HierarchyPurviewFilter.getByCubeID", query="from HierarchyPurviewFilter f where f.hierarchy.dimension.cube.id = ?"),
	@NamedQuery(name="HierarchyPurviewFilter.getByDSID", query="from HierarchyPurviewFilter f where f.hierarchy.dimension.cube.dataSource.id = ?")
	})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class HierarchyPurviewFilter {

	private String id;

	private DimensionHierarchy hierarchy;
	
	private String roleId;
	
	private HierarchyPuviewFilterType type;
	
	private String expr;
	
	@Id
	@Column(name="c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	// The hierarchy is fetched lazily through the c_hierarchy foreign key, so navigating it needs
	// an open session.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_hierarchy")	
	public DimensionHierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(DimensionHierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}
	
	// The enum goes through Hibernate's EnumType, with its enumClass parameter naming
	// HierarchyPuviewFilterType.
	@Column(name="c_type")
	@Type(type="org.hibernate.type.EnumType", 
			parameters={
				@Parameter(name = "enumClass", value = "quararix.olap.util.HierarchyPuviewFilterType"), 
				@Parameter(name = "type",  value = "12")})
	public HierarchyPuviewFilterType getType() {
		return type;
	}

	public void setType(HierarchyPuviewFilterType type) {
		this.type = type;
	}

	@Column(name="c_role")
	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	// The filter expression text is kept in c_expr through the custom StringClobType.
	@Column(name="c_expr")
	@Type(type = "quararix.repository.StringClobType")
	public String getExpr() {
		return expr;
	}

	

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
