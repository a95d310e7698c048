package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 存储过程的结果集：一个存储过程返回的一个结果集及其字段（t_basicprocresultset）
 */
@Entity
@Table(name = "t_basicprocresultset")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc", "fields" })
public class BasicProcedureResultSet implements IEditableResource, IObjectPoolNotifier, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private BasicProcedure procedure;
	private List<BasicProcedureField> fields;

	@Override
	@Id
	@Column(name = "c_procresultsetid")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_procresultsetname")
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_procresultsetalias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_procresultsetdesc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_procid")
	public BasicProcedure getProcedure() {
		return procedure;
	}

	public void setProcedure(BasicProcedure procedure) {
		this.procedure = procedure;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "procedureResult")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicProcedureField> getFields() {
		return fields;
	}

	public void setFields(List<BasicProcedureField> fields) {
		this.fields = fields;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BasicProcedureResultSet && StringUtil.equals(id, ((BasicProcedureResultSet) obj).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
