/*
 * Maps t_parameter, one query parameter of a data source. For each of its choice list, default
 * value and tree root it stores a ParamExprType plus a text value, together with its display
 * settings: component type, component JSON, display, manual, multi-select and tree options.
 * Columns are mapped on the getters, with enums stored through Hibernate's EnumType and large
 * texts through StringClobType. Three flags are read on demand from the component JSON, value and
 * displayValue are runtime state only, and equality and hashing use the id alone.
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

import quararix.freequery.expression.ParamValue;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * A query parameter of a data source (t_parameter): its value type, where its standby (choice) and
 * default values come from (an SQL, a constant list, a function...), the component that shows it
 * and that component's JSON definition. The current value and display value are not stored; the
 * parameters built on a stored one (output and custom parameters) carry them.
 */
@Entity
@Table(name = "t_parameter")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Both queries filter on the data source's id. The first lists its parameters sorted by name;
	// the second finds one by name, so a parameter name is looked up within its data source, not
	// globally.
	@NamedQuery(name = "Parameter.findObjectsByDsID", query = "from Parameter p where p.dataSource.id = ? order by p.name"),
	@NamedQuery(name = "Parameter.findObjectsByNameAndDsID", query = "from Parameter p where p.name = ? and p.dataSource.id = ?")
})
public class Parameter implements IEditableResource, IParameter, IObjectPoolNotifier, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType type;
	private DataSource dataSource;
	private ParamExprType standByType;
	private String standByValue;
	private ParamExprType defaultType;
	private String defaultValue;
	// display starts true, while manual and multSelect start false; these are the values a newly
	// built parameter saves unless they are changed.
	private boolean display = true;
	private boolean manual;
	private ComponentType componentType;
	private String componentDefine;
	private ParamExprType rootType;
	private String rootValue;
	private DropDownTreeExtendType treeExtType;
	private String checkedInStandby;
	private boolean multSelect;
	// Unlike display, manual and multSelect, cacheable is a plain string column rather than a
	// BooleanType, so callers interpret its text themselves.
	private String cacheable;
	private String extension;
	private String value;
	private String displayValue;

	@Override
	@Id
	@Column(name = "c_paramid")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_paramname")
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_paramalias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_paramdesc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Stored through Hibernate's EnumType with ValueType named as its enumClass parameter. The
	// other enum columns below use the same mapping, with only the enum class changed.
	@Column(name = "c_paramtype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.util.ValueType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	// A lazy many-to-one on c_datasrcid; the named queries filter on this link's id.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Column(name = "c_standbytype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ParamExprType getStandByType() {
		return standByType;
	}

	public void setStandByType(ParamExprType standByType) {
		this.standByType = standByType;
	}

	// Read together with standByType. The default and root values follow the same pairing of a
	// type with a text.
	@Column(name = "c_standby")
	@Type(type = "quararix.repository.StringClobType")
	public String getStandByValue() {
		return standByValue;
	}

	public void setStandByValue(String standByValue) {
		this.standByValue = standByValue;
	}

	@Column(name = "c_defaulttype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	@Column(name = "c_default")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Column(name = "c_isdisplay")
	@Type(type = "quararix.repository.BooleanType")
	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	@Column(name = "c_ismanual")
	@Type(type = "quararix.repository.BooleanType")
	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	@Column(name = "c_comptype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.ComponentType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	/**
	 * The component's settings as a JSON object text.
	 */
	@Column(name = "c_compdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	@Column(name = "c_roottype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ParamExprType getRootType() {
		return rootType;
	}

	public void setRootType(ParamExprType rootType) {
		this.rootType = rootType;
	}

	@Column(name = "c_root")
	@Type(type = "quararix.repository.StringClobType")
	public String getRootValue() {
		return rootValue;
	}

	public void setRootValue(String rootValue) {
		this.rootValue = rootValue;
	}

	@Column(name = "c_treeexttype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.DropDownTreeExtendType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public DropDownTreeExtendType getTreeExtType() {
		return treeExtType;
	}

	public void setTreeExtType(DropDownTreeExtendType treeExtType) {
		this.treeExtType = treeExtType;
	}

	@Column(name = "c_checkinstandby")
	public String getCheckedInStandby() {
		return checkedInStandby;
	}

	public void setCheckedInStandby(String checkedInStandby) {
		this.checkedInStandby = checkedInStandby;
	}

	@Column(name = "c_multselect")
	@Type(type = "quararix.repository.BooleanType")
	public boolean isMultSelect() {
		return multSelect;
	}

	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}

	@Column(name = "c_cacheable")
	public String getCacheable() {
		return cacheable;
	}

	public void setCacheable(String cacheable) {
		this.cacheable = cacheable;
	}

	@Column(name = "c_extension")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * A combined parameter ("combinPara" in the component definition).
	 */
	public boolean checkCombinPara() {
		// No @Transient is needed here, because the name does not follow the getter pattern and
		// JPA property access does not map it, unlike the two flags below.
		return getComponentFlag("combinPara");
	}

	/**
	 * A multi-select tree checks the descendants of a checked node ("autoCheckDescendents").
	 */
	@Transient
	public boolean isCheckDescendents() {
		return getComponentFlag("autoCheckDescendents");
	}

	/**
	 * A tree loads the children of a node when it is opened ("lazyLoadChild").
	 */
	@Transient
	public boolean isLazyLoadChild() {
		return getComponentFlag("lazyLoadChild");
	}

	// Parses componentDefine afresh on every call, so each flag read costs a JSON parse. A
	// definition that satisfies isNullOrEmpty, or one whose parsing or reading throws a
	// RuntimeException, gives false rather than an error. For example, a definition of
	// {"lazyLoadChild":true} makes isLazyLoadChild return true.
	private boolean getComponentFlag(String key) {
		if (StringUtil.isNullOrEmpty(componentDefine))
			return false;
		try {
			return new JSONObject(componentDefine).optBoolean(key);
		} catch (RuntimeException e) {
			return false;
		}
	}

	// After a load from the database, both value and displayValue are null until set, so hasValue
	// reports false.
	@Transient
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Transient
	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	// Tests only for null: an empty string counts as a value, and setting a display value alone
	// does not change the result.
	public boolean hasValue() {
		return value != null;
	}

	// Replaces both fields together. Either argument may be null, and a null value makes hasValue
	// false whatever the display value is.
	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	@Transient
	public ParamType getParamType() {
		// Always OLTP for this class, whatever its component or value type.
		return ParamType.OLTP;
	}

	/**
	 * A stored parameter gives no value to expressions: the report parameters built on it do.
	 */
	@Transient
	public ParamValue getParamValue() {
		return null;
	}

	// Equal to any Parameter with the same id, including a subclass instance, since the test is
	// instanceof. A parameter whose id changes after it is placed in a hash set, or used as a map
	// key, is lost under its old hash.
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Parameter && StringUtil.equals(getId(), ((Parameter) obj).getId());
	}

	@Override
	public int hashCode() {
		// Goes through getId rather than the field, matching equals, so a subclass that overrides
		// getId hashes by its own id; a null id hashes to 0.
		String key = getId();
		return key == null ? 0 : key.hashCode();
	}
}
