/*
 * Maps one result set of a stored procedure onto t_basicprocresultset: each row belongs to one
 * BasicProcedure through c_procid and owns the BasicProcedureField rows that point back at it
 * through their procedureResult property. Both links load lazily, and the entity and its field
 * list share the read-write "POJO" cache region. The JSON form lists the fields but not the owning
 * procedure.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 存储过程结果集：一个存储过程可返回多个结果集，每个结果集有自己的字段
 */
@Entity
@Table(name = "t_basicprocresultset")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "index", "fields"})
public class BasicProcedureResultSet implements IEditableResource, Serializable {
	private static final long serialVersionUID = 3650127365914226591L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String index;
	private BasicProcedure procedure;
	// Starts as an empty list, so a result set that was never given fields reads as empty rather
	// than null.
	private List<BasicProcedureField> fields = new ArrayList<BasicProcedureField>();

	@Override
	@Id
	@Column(name = "c_procresultsetid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_procresultsetname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_procresultsetalias")
	public String getAlias() {
		// Falls back to the name when the stored alias is null or empty, so a row named "RS1"
		// without alias reports "RS1". The mapping annotations sit on the getters, so persistence
		// reads this getter too and saving such a row writes the name into c_procresultsetalias.
		if (StringUtil.isNullOrEmpty(alias))
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_procresultsetdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_index")
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_procid")
	public BasicProcedure getProcedure() {
		return procedure;
	}

	public void setProcedure(BasicProcedure procedure) {
		this.procedure = procedure;
	}

	// mappedBy makes BasicProcedureField the owning side: changing this list alone does not change
	// which result set a field points to. Fields come back sorted by their own index, then alias,
	// then name.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "procedureResult")
	@OrderBy("index, alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicProcedureField> getFields() {
		return fields;
	}

	public void setFields(List<BasicProcedureField> fields) {
		this.fields = fields;
	}
}
