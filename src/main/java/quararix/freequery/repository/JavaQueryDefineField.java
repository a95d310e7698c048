/*
 * Persistent field of a JavaQueryDefine, mapped to table t_javadefinefield and held in the
 * read-write second-level cache region POJO. The mapping annotations sit on the getters, so
 * Hibernate reads and writes state through these getter and setter pairs. Each row points to its
 * JavaQueryDefine through column c_defineid, and getTable exposes that define as the field's
 * ITable.
 */
package quararix.freequery.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.AggregateMethod;
import quararix.util.ValueType;

@Entity
@Table(name = "t_javadefinefield")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class JavaQueryDefineField implements IField {

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String dataFormat;
	private ValueType dataType;
	private JavaQueryDefine queryDefine;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_dataformat")
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	/**
	 * ValueType is stored through Hibernate's EnumType, with the enum class named explicitly as a
	 * parameter.
	 */
	@Column(name = "c_datatype")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.util.ValueType"),
			@Parameter(name = "type", value = "12") })
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Lazy fetch: the owning define may come back as an uninitialized proxy. It is loaded when
	 * first used, which needs an open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_defineid")
	public JavaQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(JavaQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}

	@Transient
	@Override
	public ITable getTable() {
		return getQueryDefine();
	}
	

	/**
	 * Transform rule, aggregate method and masking rule are not stored for this field type, and
	 * their getters always return null.
	 */
	@Transient
	@Override
	public String getTransformRule() {
		return null;
	}

	@Transient
	@Override
	public AggregateMethod getAggregateMethod() {
		return null;
	}

	@Transient
	@Override
	public String getMaskingRule() {
		return null;
	}
}
