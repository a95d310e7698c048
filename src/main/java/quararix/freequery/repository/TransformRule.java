/*
 * Persistent transformation rule tied to a data source, with a rule type kept as the name of a
 * ParamExprType constant, a rule value in a CLOB and a separate rule definition string. The named
 * queries list all rules whose id starts with TRANSFORMRULE, list the rules of one data source
 * ordered by alias, find one rule by name or by alias, or match ruleValue with a LIKE pattern.
 * Entries share the read-write "POJO" cache region.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.sql.Types;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.ParamExprType;
import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_transformrule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region ="POJO")
@NamedQueries({ @NamedQuery(name = "TransformRule.getAll", query = "from TransformRule u where u.id like('TRANSFORMRULE%')"), 
				@NamedQuery(name = "TransformRule.getByDataSourceId", query = "from TransformRule u where u.dataSource.id = ? order by u.alias"),
				@NamedQuery(name = "TransformRule.getByName", query = "from TransformRule u where u.name = ?"),
				@NamedQuery(name = "TransformRule.getByAlias", query = "from TransformRule u where u.alias = ?"),
				@NamedQuery(name = "TransformRule.findObjectsByKey", query = "from TransformRule u where u.ruleValue like ?"),
				@NamedQuery(name = "TransformRule.findObjectsByDsID", query = "from TransformRule u where u.dataSource.id = ?")
})
public class TransformRule implements IEditableResource, Serializable {

	private static final long serialVersionUID = 7079564656142498447L;
	private String id;
	private String name;
	private String alias;
	private DataSource dataSource;
	private ParamExprType ruleType;
	private String ruleValue;
	private String ruleDefine;
	private String desc;
	
	@Override
	@Id
	@Column(name = "c_transformid")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@Column(name = "c_transformname", nullable = false)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	@Column(name = "c_transformalias")
	public String getAlias() {
		// Falls back to the name when alias is null or empty, so ordering by alias in
		// getByDataSourceId sorts on the stored column, not on this fallback.
		if (StringUtil.isNullOrEmpty(alias))
			return getName();
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	// Fetched lazily, on first access rather than together with the rule.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	// EnumType with Types.VARCHAR writes the constant's name into c_transformtype, so renaming a
	// ParamExprType constant leaves stored rows unreadable as that type.
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"),
			@Parameter(name = "type", value = Types.VARCHAR + ""),
			})	
	@Column(name = "c_transformtype")
	public ParamExprType getRuleType() {
		return ruleType;
	}
	public void setRuleType(ParamExprType ruleType) {
		this.ruleType = ruleType;
	}
	
	// CLOB-backed text; findObjectsByKey matches on it with LIKE.
	@Column(name = "c_transformrule")
	@Type(type="quararix.repository.StringClobType")
	public String getRuleValue() {
		return ruleValue;
	}
	public void setRuleValue(String ruleValue) {
		this.ruleValue = ruleValue;
	}

	@Column(name = "c_ruledefine")
	public String getRuleDefine() {
		return ruleDefine;
	}
	public void setRuleDefine(String ruleDefine) {
		this.ruleDefine = ruleDefine;
	}
	
	@Override
	@Column(name = "c_transformdesc")
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	// Reads dataSource.getId(), so a data source must be set before calling; desc is not included.
	@Override
	public String toString() {
		return "TransformRule [id=" + id + ", name=" + name + ", alias="
				+ alias + ", dataSource=" + dataSource.getId() + ", ruleType=" + ruleType
				+ ", ruleValue=" + ruleValue + ", ruleDefine=" + ruleDefine
				+ "]";
	}
}
