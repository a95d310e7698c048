/*
 * Maps one stored procedure parameter to t_basicprocparam, linked only to its procedure. It
 * implements IField, returning null for data format and for the transform, aggregate and masking
 * rules. On top of that it stores its own sort index and a long definition text. Equality is by id
 * alone, and clone shares the procedure reference with the original.
 */
package quararix.freequery.repository;

import java.io.Serializable;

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
import org.hibernate.annotations.Type;

import quararix.freequery.util.AggregateMethod;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 存储过程参数
 */
@Entity
@Table(name = "t_basicprocparam")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "dataType", "dataFormat","index","paramDefine"})
public class BasicProcedureParam implements IEditableResource, IField, Serializable, Cloneable {
	private static final long serialVersionUID = -1198558974508736531L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private BasicProcedure procedure;
	// Primary sort key for the procedure's params list. It defaults to 0 when unset, so params
	// with equal index fall back to alias and name order.
	private int index;
	private String paramDefine;
	
	@Override
    @Id
    @Column(name = "c_procparamid")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_procparamname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_procparamalias")
	public String getAlias() {
		// When alias is null, the name is returned and is also what Hibernate writes to the alias
		// column.
		if (this.alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_datatype")
@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.util.ValueType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}
	
	@Override
	@Column(name = "c_procparamdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "c_procid")
    public BasicProcedure getProcedure() {
		return procedure;
	}
	
	public void setProcedure(BasicProcedure table) {
		this.procedure = table;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BasicProcedureParam) {
			return StringUtil.equals(this.getId(), ((BasicProcedureParam)obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.getId() == null) ? 0 : this.getId().hashCode();
	}
	
	// Built through the getters, so a null alias comes back as the name. The procedure object is
	// shared rather than copied.
	@Override
    public BasicProcedureParam clone() {
		BasicProcedureParam cloneField = new BasicProcedureParam();
		cloneField.setId(this.getId());
		cloneField.setName(this.getName());
		cloneField.setAlias(this.getAlias());
		cloneField.setDesc(this.getDesc());
		cloneField.setDataType(this.getDataType());
		cloneField.setProcedure(this.getProcedure());
		return cloneField;
	}
	
	// No format column exists for parameters; @Transient stops Hibernate from mapping this getter,
	// and IField callers receive null.
	@Override
    @Transient
	public String getDataFormat() {
		return null;
	}
	
	@Column(name = "c_index")
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	// Free-text definition of the parameter, mapped through the custom type named here rather than
	// as a plain string column.
	@Column(name = "c_paramdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getParamDefine() {
		return this.paramDefine;
	}
	
	public void setParamDefine(String paramDefine){
		this.paramDefine = paramDefine;
	}
	
	// @Transient bridge to IField.getTable, answering with the owning procedure.
	@Override
    @Transient
	public BasicProcedure getTable() {
		return getProcedure();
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
