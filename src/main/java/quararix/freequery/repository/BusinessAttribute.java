/*
 * Maps t_bizattr rows to business attributes, which are the fields exposed for querying. Each
 * attribute has a name, an optional alias, an expression, a data type and format, and grouping,
 * time-calculation and ordering settings. Each attribute lazily references its owning
 * BusinessObject, its DataSource and its BusinessTheme. Mapping annotations sit on the getters, so
 * Hibernate reads and writes through them. Equality is by id, and the transient change flag climbs
 * to the owning object and then up the object tree.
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
import org.hibernate.annotations.Type;

import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.TakePartInGroup;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.ValueType;

/**
 * Every name in the JSONFields list is a property of this class; orderBy, orderBySettings and the
 * three associations are not in the list.
 */
@Entity
@Table(name="t_bizattr")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@JSONFields(fields={"id","name","alias","desc","expressionText","dataType","dataFormat","condition","isInGroup","isBuildSql","geo","transformRule","aggregationMode","timeLevel","associationPropertyId","associationPropertyName","timeCalcFunction","timeCalcLevel","timeCalcText","asInsightCaclField"})
@NamedQueries({
	// BusinessAttributeDAO.findObjectsByExpressionKey builds its own query with this same HQL
	// rather than calling this named query.
	@NamedQuery(name="BusinessAttribute.findObjectsByExpressionKey", query="from BusinessAttribute b where b.expressionText like ?"),
	@NamedQuery(name="BusinessAttribute.findObjectsByDsID", query="from BusinessAttribute b where b.dataSource.id=?"),
	@NamedQuery(name="BusinessAttribute.findObjectsByThemeID", query="from BusinessAttribute b where b.theme.id=?"),
	@NamedQuery(name="BusinessAttribute.findByAliasOrName", query="from BusinessAttribute b where b.object.id=? and (b.name=? or b.name=? or b.alias=? or b.alias=?)"),
	@NamedQuery(name="BusinessAttribute.findObjectsByDataFormat", query="from BusinessAttribute b where b.dataFormat=?")
	})
public class BusinessAttribute implements IEditableResource, IField,
		Serializable {

	private static final long serialVersionUID = 9010935283640027335L;
	private String id;
	private String name;
	private String alias;
	private String desc; // 描述
	private String expressionText; // 表达式
	private ValueType dataType; // 数据类型
	private String dataFormat; // 数据格式
	private String condition;
	private TakePartInGroup isInGroup; // 分组
	// This is a primitive, so it is false when the column is not set from elsewhere and never
	// null.
	private boolean isBuildSql; // 是否构建sql
	private BusinessObject object; // 对象

	private DataSource dataSource;

	private BusinessTheme theme;

	private String transformRule; // 转换规则

	private String aggregationMode; // 聚合方式

	private String timeLevel;

	private String associationPropertyId;
	private String associationPropertyName;

	private String geo; // 地区

	private String timeCalcFunction;

	private String timeCalcLevel;

	private String timeCalcText; // 日期的计算公式

	private String orderBy;

	private String orderBySettings;

	// change and moved have @Transient getters, so they are never stored; each newly created or
	// loaded instance starts with both false.
	private boolean change = false;
	private boolean moved = false;
	private boolean asInsightCaclField;

	@Override
	@Id
	@Column(name = "c_attrid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_attrname", nullable=false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_attralias")
	public String getAlias() {
		// Because Hibernate reads c_attralias through this getter, a null alias is seen as the
		// name. Callers therefore always get a non-null value whenever the name is set.
		if (alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_attrdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}


	@Column(name = "c_condition")
	@Type(type = "quararix.repository.StringClobType")
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	@Column(name = "c_dataformat")
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dateType) {
		this.dataFormat = dateType;
	}

	@Override
	@Column(name = "c_datatype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.util.ValueType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType valueType) {
		this.dataType = valueType;
	}

	// The expression is stored through the custom StringClobType, so the text is not limited by a
	// varchar length.
	@Column(name = "c_expression")
	@Type(type = "quararix.repository.StringClobType")
	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionXml) {
		this.expressionText = expressionXml;
	}

	// The owning object is loaded lazily and may be an uninitialized proxy until it is first
	// accessed inside an open session.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_objectid")
	public BusinessObject getObject() {
		return object;
	}

	public void setObject(BusinessObject element) {
		this.object = element;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="c_themeid")
	public BusinessTheme getTheme() {
		return theme;
	}

	public void setTheme(BusinessTheme library) {
		this.theme = library;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is the id alone and requires a non-null id on this instance; two attributes
		// with the same id are equal even if every other field differs.
		return ((obj instanceof BusinessAttribute) && getId().equals(
				((BusinessAttribute) obj).getId()));
	}

	@Override
	public int hashCode() {
		// Matches equals. Changing the id after putting the instance into a hash-based collection
		// means it can no longer be found there.
		return getId().hashCode();
	}


	// TakePartInGroup is stored by constant name, in the same way as dataType.
	@Column(name = "c_isingroup")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@org.hibernate.annotations.Parameter(name = "enumClass",
					value = "quararix.freequery.util.TakePartInGroup"),
			@org.hibernate.annotations.Parameter(name = "type",
					value = "12") })
	public TakePartInGroup getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(TakePartInGroup isInGroup) {
		this.isInGroup = isInGroup;
	}

	// Stored through the custom BooleanType, so the column's representation is whatever that type
	// defines rather than Hibernate's default.
	@Column(name = "c_isbuildsql")
	@Type(type = "quararix.repository.BooleanType")
	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}

	@Override
	@Transient
	public ITable getTable() {
		return null;
	}

	@Override
	@Column(name = "c_transformrule")
	public String getTransformRule() {
		return transformRule;
	}

	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	@Column(name = "c_aggregationmode")
	public String getAggregationMode() {
		return aggregationMode;
	}

	public void setAggregationMode(String aggregationMode) {
		this.aggregationMode = aggregationMode;
	}

	@Override
	@Transient
	public AggregateMethod getAggregateMethod() {
		return null;
	}

	@Column(name = "c_timelevel")
	public String getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(String timeLevel) {
		this.timeLevel = timeLevel;
	}

	@Column(name = "c_association_property_id")
	public String getAssociationPropertyId() {
		return associationPropertyId;
	}

	public void setAssociationPropertyId(String associationPropertyId) {
		this.associationPropertyId = associationPropertyId;
	}

	@Column(name = "c_association_property_name")
	public String getAssociationPropertyName() {
		return associationPropertyName;
	}

	public void setAssociationPropertyName(String associationPropertyName) {
		this.associationPropertyName = associationPropertyName;
	}

	@Column(name = "c_geo")
	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	@Column(name = "c_timecalcfunc")
	public String getTimeCalcFunction() {
		return timeCalcFunction;
	}

	public void setTimeCalcFunction(String timeCalcFunction) {
		this.timeCalcFunction = timeCalcFunction;
	}

	@Column(name = "c_timecalclevel")
	public String getTimeCalcLevel() {
		return timeCalcLevel;
	}

	public void setTimeCalcLevel(String timeCalcLevel) {
		this.timeCalcLevel = timeCalcLevel;
	}

	@Column(name = "c_timecalctext")
	public String getTimeCalcText() {
		return timeCalcText;
	}

	public void setTimeCalcText(String timeCalcText) {
		this.timeCalcText = timeCalcText;
	}
	@Column(name = "c_asinsightcaclfield")
	@Type(type = "quararix.repository.BooleanType")
	public boolean getAsInsightCaclField() {
		return asInsightCaclField;
	}

	public void setAsInsightCaclField(boolean value) {
		this.asInsightCaclField = value;
	}

	@Override
	@Transient
	public String getMaskingRule() {
		return null;
	}

	@Column(name = "c_orderby")
	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	@Column(name = "c_orderby_settings")
	@Type(type = "quararix.repository.StringClobType")
	public String getOrderBySettings() {
		return orderBySettings;
	}

	public void setOrderBySettings(String orderbySettings) {
		this.orderBySettings = orderbySettings;
	}

	@Transient
	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		// Setting true marks the owning object as changed, and BusinessObject.setChange then
		// climbs through its parents. For example, attribute → object B → parent A ends at A,
		// which has no parent. Setting false clears only this flag and leaves the objects marked.
		this.change = change;
		// 标记所属对象也已变更
		if (this.change && getObject() != null) {
			getObject().setChange(true);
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
