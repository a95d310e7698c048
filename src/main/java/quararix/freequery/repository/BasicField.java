/*
 * Persists one field of a BasicTable as a Hibernate entity in t_basicfield, keyed by its id and
 * linked lazily to its owning table. The named queries look fields up by table and alias or by
 * data source and schema, and delete fields by table, links by field, or fields whose id starts
 * with a fixed cache prefix; BasicFieldDAO runs them. Identity rests only on the id: equals and
 * hashCode both use it, so two instances with the same id count as one field in sets and maps. The
 * masking rules are not mapped and exist only in memory.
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
import quararix.oltp.IBasicField;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * The queries use positional ? parameters, so callers must pass arguments in the order they
 * appear; deleteLinksById takes the same field id twice, once for the source and once for the
 * destination.
 */
@Entity
@Table(name = "t_basicfield")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries(value = {
		@NamedQuery(name = "BasicField.getByAlias", query = "from BasicField f where f.table.id = ? and f.alias = ?"),
		@NamedQuery(name = "BasicField.getByDataSourceId", query = "from BasicField f where f.table.dataSource.id = ? "),
		@NamedQuery(name = "BasicField.getByDataSourceIdAndSchema", query = "from BasicField f where f.table.dataSource.id = ? and f.table.schema = ? "),
		@NamedQuery(name = "BasicField.getByDataSourceIdAndNullSchema", query = "from BasicField f where f.table.dataSource.id = ? and f.table.schema is null "),
		@NamedQuery(name = "BasicField.deleteByTableId", query = "delete from BasicField f where f.table.id = ?"),
		@NamedQuery(name = "BasicField.deletePrestoMpp", query = "delete from BasicField f where f.id like 'FIELD.QuararixUnionDB.QuararixCache.QuararixCache%' "),
		@NamedQuery(name = "BasicField.deleteLinksById", query = "delete from TableLink where srcFieldId = ? or destFieldId = ?") })
@JSONFields(fields = { "id", "name", "alias", "desc", "dataType", "dataFormat" })
public class BasicField implements IEditableResource, IField, Serializable, Cloneable, IBasicField {

	private static final long serialVersionUID = -1198558974508736531L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String maskingRule;
	private String dataFormat;
	private String originalMaskingRule;

	private BasicTable table;

	// The mapping annotations sit on getters, so Hibernate uses property access and reads and
	// writes through these accessors rather than the fields.
	@Override
	@Id
	@Column(name = "c_bfieldid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_bfieldname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// A null alias falls back to the name; because Hibernate reads through this getter, the name
	// is what gets stored for a null alias when the entity is saved.
	@Column(name = "c_bfieldalias")
	public String getAlias() {
		if (alias == null) {
			return getName();
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_datatype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.ValueType"), @Parameter(name = "type", value = "12") })
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	@Column(name = "c_dataformat")
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	@Column(name = "c_bfielddesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// The table is loaded lazily, so it stays an uninitialized proxy until first accessed, which
	// needs an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_btableid")
	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}

	// Compares through getId() rather than the field, so Hibernate proxies, whose own fields stay
	// empty, still compare by id.
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BasicField) {
			return StringUtil.equals(getId(), ((BasicField) obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which keeps hashCode consistent with the id-based equals.
		return getId() == null ? 0 : getId().hashCode();
	}

	// Copies getAlias(), so a field with no alias gets its name as an explicit alias; for example,
	// name "AMOUNT" with a null alias yields alias "AMOUNT" in the copy. The table reference is
	// shared, and both masking fields stay null.
	public BasicField clone() {
		BasicField cloneField = new BasicField();
		cloneField.setId(getId());
		cloneField.setName(getName());
		cloneField.setAlias(getAlias());
		cloneField.setDesc(getDesc());
		cloneField.setDataType(getDataType());
		cloneField.setDataFormat(getDataFormat());
		cloneField.setTable(getTable());
		return cloneField;
	}

	// Basic fields carry no transform rule or aggregate method; both getters return null and are
	// not mapped to columns.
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
		return maskingRule;
	}

	public void setMaskingRule(String maskingRule) {
		this.maskingRule = maskingRule;
	}

	@Transient
	public String getOriginalMaskingRule() {
		return originalMaskingRule;
	}

	public void setOriginalMaskingRule(String originalMaskingRule) {
		this.originalMaskingRule = originalMaskingRule;
	}
}
