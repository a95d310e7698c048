/*
 * A Hibernate entity for an OLAP dimension in t_ap_dim that belongs to one Cube, owns a list of
 * DimensionHierarchy rows and has a separate link to a default hierarchy. Mapping uses property
 * access, since the annotations sit on the getters. The entity and its hierarchy collection are
 * kept in the read-write second-level cache region POJO. JSON output lists only the scalar fields
 * and defaultHierarchy, leaving out cube and the hierarchy list.
 */
package quararix.olap.meta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.olap.util.DimensionType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

@Entity
@Table(name = "t_ap_dim")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
@JSONFields(fields={"id","name","alias","desc","dimType","defaultHierarchy"})
public class Dimension
  implements IEditableResource
{
  private String id;
  private String name;
  private String alias;
  private String desc;
  private DimensionType dimType;
  private DimensionHierarchy defaultHierarchy;
  private Cube cube;
  private List<DimensionHierarchy> Hierarchies;

  @Id
  @Column(name = "c_id")
  public String getId()
  {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Column(name="c_name")
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Column(name="c_alias")
  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Column(name="c_desc")
  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  // This is a lazy many-to-one on c_cubeid, so the Cube is fetched only when first used, which
  // needs an open session.
  @ManyToOne(fetch=javax.persistence.FetchType.LAZY)
  @JoinColumn(name = "c_cubeid")
  public Cube getCube()
  {
    return this.cube;
  }
  public void setCube(Cube cube) {
    this.cube = cube;
  }

  // The type parameter 12 is the JDBC VARCHAR code, so the dimension type is stored by its
  // constant name.
  @Column(name = "c_dimtype")
  @Type(type="org.hibernate.type.EnumType", parameters={@org.hibernate.annotations.Parameter(name="enumClass", value="quararix.olap.util.DimensionType"), @org.hibernate.annotations.Parameter(name="type", value="12")})
  public DimensionType getDimType()
  {
    return this.dimType;
  }

  public void setDimType(DimensionType dimType) {
    this.dimType = dimType;
  }

  @ManyToOne(fetch=javax.persistence.FetchType.LAZY)
  @JoinColumn(name = "c_default_hier")
  public DimensionHierarchy getDefaultHierarchy()
  {
    return this.defaultHierarchy;
  }

  public void setDefaultHierarchy(DimensionHierarchy defaultHierarchy) {
    this.defaultHierarchy = defaultHierarchy;
  }

  // This is the inverse side of the relation: mappedBy dimension means the dimension property of
  // DimensionHierarchy owns the link, so changing this list alone writes nothing. Entries are
  // ordered by alias, then name.
  @OneToMany(fetch=javax.persistence.FetchType.LAZY, mappedBy="dimension")
  @javax.persistence.OrderBy("alias, name")
  @Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
  public List<DimensionHierarchy> getHierarchies()
  {
    return this.Hierarchies;
  }

  public void setHierarchies(List<DimensionHierarchy> Hierarchies)
  {
    this.Hierarchies = Hierarchies;
  }
}
