/*
 * Maps a row-level permission rule to table t_rowpermission, tying an expression and an
 * apply-range definition to one BasicTable and, optionally, to one BusinessTheme. Hibernate reads
 * and writes the state through the annotated getters and caches rows in the read-write POJO
 * region. The named queries fall into two groups. One finds rules with no theme, by data source,
 * schema or table. The other finds rules bound to a theme, by theme and optionally schema or
 * table. Each query takes positional parameters in the order its question marks appear.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "t_rowpermission")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries(value = {@NamedQuery(name = "RowPermission.getByDS", query = "from RowPermission r where r.bizTheme is null and r.table in (select t from BasicTable t where t.dataSource.id = ?)"),
						@NamedQuery(name = "RowPermission.getByDS_Schema", query = "from RowPermission r where r.bizTheme is null and r.table in (select t from BasicTable t where t.dataSource.id = ? and t.schema = ?)"),
						@NamedQuery(name = "RowPermission.getByTableId", query = "from RowPermission r where r.bizTheme is null and r.table.id = ?"),
						@NamedQuery(name = "RowPermission.getByTheme", query = "from RowPermission r where r.bizTheme.id = ?"),
						@NamedQuery(name = "RowPermission.getByTheme_Schema", query = "from RowPermission r where r.bizTheme.id = ? and r.table.schema = ?"),
						@NamedQuery(name = "RowPermission.getByTableAndTheme", query = "from RowPermission r where r.table.id = ? and r.bizTheme.id = ?"),
				        @NamedQuery(name = "RowPermission.findObjectsByExpressionKey", query = "from RowPermission r where r.expression like ?"),
                        @NamedQuery(name = "RowPermission.findObjectsByTableID", query = "from RowPermission r where r.table.id = ?"),
                        @NamedQuery(name = "RowPermission.findObjectsByDsID", query = "from RowPermission r where r.table.dataSource.id = ?")})
public class RowPermission implements Serializable
{
	private static final long serialVersionUID = -1918406868667579318L;

	private String id;
    private BasicTable table;
    private String expression;
    // Scope definition for the rule, kept as text through the same custom string type as the
    // expression; nothing in this class parses it.
    private String applyRangeDefine;
    // Ordering weight for rules, stored as given with no range check here.
    private int priority;
    // Stored as an int flag rather than a boolean; this class gives no meaning to particular
    // values.
    private int isApplicable;
    // Null marks a table-level rule, which is what the getByDS, getByDS_Schema and getByTableId
    // queries require. It is loaded lazily, so reading its fields outside an open Hibernate
    // session can fail.
    private BusinessTheme bizTheme;
    
    @Id
    @Column(name = "c_id")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    /**
     * 表的规则
     */
    @OneToOne
    @JoinColumn(name = "c_btableid")
	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}
	
	// Mapped through the custom StringClobType. Its full text is what findObjectsByExpressionKey
	// matches with LIKE.
	@Column(name = "c_expression")
	@Type(type="quararix.repository.StringClobType")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
    
    @Column(name = "c_applyrange")
    @Type(type="quararix.repository.StringClobType")
	public String getApplyRangeDefine() {
		return applyRangeDefine;
	}

	public void setApplyRangeDefine(String applyRangeDefine) {
		this.applyRangeDefine = applyRangeDefine;
	}

	@Column(name = "c_priority")
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 是否有用
	 */
	@Column(name = "c_isapplicable")
	public int getIsApplicable() {
		return isApplicable;
	}

	public void setIsApplicable(int isApplicable) {
		this.isApplicable = isApplicable;
	}

	/**
	 * 业务主题的规则
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_themeid")
	public BusinessTheme getBizTheme() 
	{
		return bizTheme;
	}

	public void setBizTheme(BusinessTheme bizTheme) 
	{
		this.bizTheme = bizTheme;
	}
}
