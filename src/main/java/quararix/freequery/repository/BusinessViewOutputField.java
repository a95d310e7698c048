/*
 * Maps one output column of a business view to t_bizviewfield, linked lazily to its owning view by
 * c_viewid. Only id, name, alias and description are stored. Data format and data type live only
 * in memory. Of the field-interface members, the table is taken from the view, and the transform
 * rule, aggregate method and masking rule are always null.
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

import quararix.freequery.util.AggregateMethod;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.ValueType;

/**
 * The JSON field list names only the four stored text properties.
 */
@JSONFields(fields = { "id", "name", "alias", "desc"})
@Entity
@Table(name = "t_bizviewfield")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class BusinessViewOutputField implements IEditableResource,IField,Serializable{

    private static final long serialVersionUID = -6537681084045855199L;
    
    private String id;
	private String name;
	private String alias;
	private String desc;
	private BusinessView view;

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
	@Column(name = "c_fieldname", nullable = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_fieldalias")
	public String getAlias() {
		// An unset alias falls back to the name, which may itself be null because that column is
		// nullable.
		if (alias == null)
			return getName();
		else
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
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_viewid")
	public BusinessView getView() {
		return view;
	}

	public void setView(BusinessView view) {
		this.view = view;
	}
	
	// Marked transient on its getter, so the format is not stored and a freshly loaded field
	// starts with null.
	private String dataFormat = null;
	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
	@Override
	@Transient
	public String getDataFormat() {
		// A null format is reported as an empty string, so callers never get null here.
		return dataFormat==null?"":dataFormat;
	}
	
	
	// Like the format, the data type is not stored, and a loaded field has null until it is set.
	private ValueType dataType = null;
	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}
	
	@Override
	@Transient
	public ValueType getDataType() {
		return dataType;
	}
	
	@Transient
	@Override
	public BusinessView getTable() {
		return getView();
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
