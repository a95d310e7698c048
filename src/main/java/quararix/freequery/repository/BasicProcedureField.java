/*
 * Maps one column of a stored procedure's result set to t_basicprocfield. The column links both to
 * its result set and directly to its procedure, so it appears in the procedure's flat fields list.
 * It fills the IField contract with getTable returning the owning procedure, and with transform,
 * aggregate and masking rules always returning null, since no columns back them. Equality uses
 * only the id, and clone builds a new object through the getters while sharing the parent
 * references.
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
 * 存储过程结果集字段
 */
@Entity
@Table(name = "t_basicprocfield")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "dataType", "dataFormat"})
public class BasicProcedureField implements IEditableResource, IField, Serializable, Cloneable {
	private static final long serialVersionUID = -1198558974508736531L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String dataFormat;
	// First sort key in the parent's @OrderBy. It is a primitive, so an unset index is 0, and
	// fields that share an index sort by alias, then name.
	private int index;
	private BasicProcedureResultSet procedureResult;
	private BasicProcedure procedure;
	
	@Override
    @Id
    @Column(name = "c_procfieldid")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_procfieldname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_procfieldalias")
	public String getAlias() {
		// Falls back to the name when alias is null, and Hibernate persists that returned value as
		// the alias.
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
	@Column(name = "c_dataformat")
	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	@Override
	@Column(name = "c_procfielddesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Lazy link to the result set this column belongs to, stored in c_procresultsetid alongside
	// the separate c_procid link.
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "c_procresultsetid")
    public BasicProcedureResultSet getProcedureResult() {
		return procedureResult;
	}

	public void setProcedureResult(BasicProcedureResultSet procedureResult) {
		this.procedureResult = procedureResult;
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
		if (obj instanceof BasicProcedureField) {
			return StringUtil.equals(this.getId(), ((BasicProcedureField)obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.getId() == null) ? 0 : this.getId().hashCode();
	}
	
	// Copies values through the getters, so a field with a null alias yields a clone whose alias
	// is explicitly the name. The result set and procedure objects are shared with the original,
	// not copied.
	@Override
    public BasicProcedureField clone() {
		BasicProcedureField cloneField = new BasicProcedureField();
		cloneField.setId(this.getId());
		cloneField.setName(this.getName());
		cloneField.setAlias(this.getAlias());
		cloneField.setDesc(this.getDesc());
		cloneField.setDataType(this.getDataType());
		cloneField.setDataFormat(this.getDataFormat());
		cloneField.setProcedureResult(this.getProcedureResult());
		cloneField.setProcedure(this.getProcedure());
		return cloneField;
	}
	
	@Column(name = "c_index")
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	// Marked @Transient so Hibernate maps no column for it; it satisfies IField by handing back
	// the owning procedure.
	@Override
    @Transient
	public BasicProcedure getTable() {
		return getProcedure();
	}

	// Procedure fields have no rule columns, so IField callers must accept null from this getter
	// and the two below.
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
