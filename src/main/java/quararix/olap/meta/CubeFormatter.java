/*
 * A Hibernate entity for table t_ap_formatter that ties a cube and hierarchy to formatter text
 * stored in a CLOB column. It also carries a separate list of MemberFormatter objects that is held
 * in memory only. The named query finds rows by cube through one positional parameter. Instances
 * are kept in the read-write second-level cache region POJO.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.util.JSONFields;

@Entity
@Table(name = "t_ap_formatter")
@NamedQueries({ @NamedQuery(name = "CubeFormatter.getByCubeId", query = "from CubeFormatter h where h.cube = ?") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "cube", "hierarchy", "memberFormatters" })
public class CubeFormatter
{
  private String id;
  private String cube;
  private String hierarchy;
  private String formatters;
  // The list starts empty rather than null so callers can add to it at once. Its getter is
  // Transient, so Hibernate never loads or saves it.
  private List<MemberFormatter> memberFormatters = new ArrayList<>();

  @Id
  @Column(name = "c_id")
  public String getId()
  {
    return this.id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  @Column(name = "c_cube")
  public String getCube()
  {
    return this.cube;
  }

  public void setCube(String cube)
  {
    this.cube = cube;
  }

  @Column(name = "c_hierarchy")
  public String getHierarchy()
  {
    return this.hierarchy;
  }

  public void setHierarchy(String hierarchy)
  {
    this.hierarchy = hierarchy;
  }

  // This property is mapped through the custom StringClobType to the CLOB column c_formatters.
  // JSON output leaves it out and lists memberFormatters instead.
  @Column(name = "c_formatters")
  @Type(type = "quararix.repository.StringClobType")
  public String getFormatters()
  {
    return this.formatters;
  }

  public void setFormatters(String formatters)
  {
    this.formatters = formatters;
  }

  @Transient
  public List<MemberFormatter> getMemberFormatters()
  {
    return this.memberFormatters;
  }
  public void setMemberFormatters(List<MemberFormatter> memberFormatters) {
    this.memberFormatters = memberFormatters;
  }
}
