/*
 * Maps t_orderrule, a named rule that holds a defining SQL text, a match field, an order field and
 * a type, and is attached to a data source by a plain id. Mapping sits on the getters, and rows
 * are cached in the POJO region. The named queries look rules up by name, by alias, and by data
 * source sorted by alias.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

/**
 * 自定义排序规则：按定义SQL查出的匹配字段与排序字段决定取值的先后次序
 */
@Entity
@Table(name = "t_orderrule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// OrderRuleDAO runs the name and alias queries through unique lookups, so each name and each
	// alias is expected on at most one rule.
	@NamedQuery(name = "OrderRule.getByName", query = "from OrderRule r where r.name = ?"),
	@NamedQuery(name = "OrderRule.getByAlias", query = "from OrderRule r where r.alias = ?"),
	@NamedQuery(name = "OrderRule.getByDataSourceId", query = "from OrderRule r where r.dataSourceId = ? order by r.alias")
})
public class OrderRule implements IEditableResource, Serializable {
	private static final long serialVersionUID = -2716329483717382311L;

	private String id;
	private String name;
	private String alias;
	private String dataSourceId;
	private String desc;
	private String define;
	private String matchField;
	private String orderField;
	private String type;

	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		// Hibernate reads the alias through this getter. A rule whose alias satisfies
		// isNullOrEmpty is therefore stored with its name as the alias, and getByAlias then finds
		// it by that name.
		if (StringUtil.isNullOrEmpty(alias))
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// A plain string column, not a relationship: nothing in the mapping ties it to DataSource or
	// checks that the data source exists.
	@Column(name = "c_datasrcid")
	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	@Column(name = "c_matchfield")
	public String getMatchField() {
		return matchField;
	}

	public void setMatchField(String matchField) {
		this.matchField = matchField;
	}

	@Column(name = "c_orderfield")
	public String getOrderField() {
		return orderField;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
