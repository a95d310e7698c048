/*
 * Maps a calculated field, a named expression defined against a data source, to t_calcfield.
 * Besides name, alias and description, it stores the expression and an optional condition as large
 * text, and a value type and a group-participation setting as enums. It also holds a data format
 * and a flag for SQL building. Named queries find fields by name or alias within one data source,
 * by expression pattern, by exact data format, or by data source. It belongs to no table and has
 * no transform rule, aggregate method or masking rule.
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
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.TakePartInGroup;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.ValueType;

/**
 * 计算字段
 *
 */
@Entity
@Table(name = "t_calcfield")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries(
{
	// Name and alias lookups take the data source id as the first parameter, so each match is
	// scoped to one data source.
	@NamedQuery(name = "CalcField.getByName", query = "from CalcField f where f.dataSource.id = ? and f.name = ?"),
	@NamedQuery(name = "CalcField.getByAlias", query = "from CalcField f where f.dataSource.id = ? and f.alias = ?"),
	@NamedQuery(name = "CalcField.findObjectsByExpressionKey", query = "from CalcField f where f.expression like ?"),
	@NamedQuery(name = "CalcField.findObjectsByDataformat", query = "from CalcField f where f.dataFormat = ?"),
	@NamedQuery(name = "CalcField.findObjectsByDsID", query = "from CalcField f where f.dataSource.id = ?")
})
@JSONFields(fields = { "id","name","alias","desc","expression","dataType",
		"dataFormat","condition","isInGroup","isBuildSql"})
public class CalcField implements IEditableResource,IField,Serializable {
    private static final long serialVersionUID = 8589290357747883621L;
    
    private String id;
	private String name;
	private String alias;
	private String desc;
	private String expression;
	private ValueType dataType;
	// Returned exactly as stored and may be null. The output field's getter maps null to an empty
	// string, but this one does not.
	private String dataFormat;
	private String condition;
	private TakePartInGroup isInGroup;
	private boolean isBuildSql;
	
	private DataSource dataSource;
	
	@Override
	@Id
	@Column(name = "c_fieldid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_fieldname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_fieldalias")
	public String getAlias() {
		// An unset alias falls back to the name, whose column the mapping declares not nullable.
		if(alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_fielddesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	@Column(name = "c_dataformat")
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	// Stored through Hibernate's EnumType configured for ValueType, so rows already saved depend
	// on that enum's constants staying as they are.
	@Override
	@Column(name = "c_datatype")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
		@Parameter(name = "enumClass", value = "quararix.util.ValueType"),
		@Parameter(name = "type", value = "12")})
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	@Column(name = "c_condition")
	@Type(type = "quararix.repository.StringClobType")
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Column(name = "c_fieldexp")
	@org.hibernate.annotations.Type(type = "quararix.repository.StringClobType")
	public String getExpression() {
		return expression;
	}


	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}
	
	// Mapped like the data type, so saved rows likewise depend on the TakePartInGroup constants
	// staying as they are.
	@Column(name = "c_isingroup")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.freequery.util.TakePartInGroup"),
			@Parameter(name = "type", value = "12")})
	public TakePartInGroup getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(TakePartInGroup isInGroup) {
		this.isInGroup = isInGroup;
	}
	
	@Column(name = "c_isbuildsql")
	@org.hibernate.annotations.Type(type = "quararix.repository.BooleanType")
	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}
	@Transient
	@Override
	public ITable getTable() {
		return null;
	}

	@Override
	@Transient
	public String getTransformRule() {
		return null;
	}

	@Override
	@Transient
	public AggregateMethod getAggregateMethod() {
		return null;
	}

	@Override
	@Transient
	public String getMaskingRule() {
		return null;
	}
}
