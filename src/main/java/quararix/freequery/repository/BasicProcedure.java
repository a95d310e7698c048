/*
 * Maps a stored procedure's metadata to the t_basicproc table as a Hibernate entity, cached
 * read-write in the "POJO" region. Its parameters, result-set fields and result sets are kept in
 * their own tables, and each child row points back here through its procedure property. That makes
 * the three lazy lists here the inverse side of those links, so the children own them. The named
 * queries let BasicProcedureDAO bulk-delete those children by procedure id before the procedure
 * itself is removed, and rename a schema within one data source. Equality rests on the id alone.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.basicdata.JDBCTableType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * Procedure(存储过程)表元数据
 */
@Entity
@Table(name = "t_basicproc")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// The three delete queries each take the procedure id as their only positional parameter.
	// updateSchemaName takes the new schema, the old schema and the data source id, in that order,
	// which is the order of the array BasicProcedureDAO passes.
	@NamedQuery(name = "BasicProcedure.deleteParams", query = "delete from BasicProcedureParam p where p.procedure.id = ?"),
	@NamedQuery(name = "BasicProcedure.deleteFields", query = "delete from BasicProcedureField f where f.procedure.id = ?"),
	@NamedQuery(name = "BasicProcedure.deleteResultSets", query = "delete from BasicProcedureResultSet f where f.procedure.id = ?"),
	@NamedQuery(name = "BasicProcedure.updateSchemaName", query = "update BasicProcedure p set p.schema = ? where p.schema = ? and p.dataSource.id = ?")
	})
@JSONFields(fields = {"id", "catalog", "schema", "name", "alias", "desc", "resultIndexs","fields","params","resultSets", "procDefine"})
public class BasicProcedure implements IEditableResource, ITable, Serializable {
	private static final long serialVersionUID = -8905386063667516192L;
	
	// Primary key and the only input to equals and hashCode, so it should be assigned before the
	// object goes into a hash-based collection.
	private String id;
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private String desc;
	private DataSource dataSource;
	private String resultIndexs;
	private JDBCTableType tableType;
	private List<BasicProcedureResultSet> resultSets;
	private List<BasicProcedureField> fields;
	private List<BasicProcedureParam> params;
	private String procDefine;
	
	@Override
    @Id
    @Column(name = "c_procid")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_catalog")
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Override
	@Column(name = "c_procname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_procalias")
	public String getAlias() {
		// With no alias set, the name stands in, so alias null and name "p_sales" returns
		// "p_sales". The mapping annotations sit on getters, so Hibernate reads values through
		// this getter and a null alias is written to the column as the name.
		if (this.alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// Lazy many-to-one: the DataSource row is fetched only on first access, which needs an open
	// session.
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "c_datasrcid")
    public DataSource getDataSource() {
		return this.dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	@Column(name = "c_procdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Hibernate's EnumType converts between this column and JDBCTableType constants. The enum
	// class is given as a string, so it must keep matching that class's real package name.
	@Column(name = "c_tabletype")
@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.basicdata.JDBCTableType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public JDBCTableType getTableType() {
		return tableType;
	}

	public void setTableType(JDBCTableType tableType) {
		this.tableType = tableType;
	}

	// Inverse side of BasicProcedureParam.procedure, so changing this list alone writes nothing;
	// each param's procedure must be set instead. Rows sort by index first, so params with the
	// same index fall back to alias, then name.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "procedure")
    @OrderBy("index, alias, name")
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicProcedureParam> getParams() {
		return params;
	}

	public void setParams(List<BasicProcedureParam> params) {
		this.params = params;
	}

	// Holds every field whose procedure is this one, whatever result set it belongs to. The list
	// is ordered and cached like the params list.
	@Override
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "procedure")
	@OrderBy("index, alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicProcedureField> getFields() {
		return fields;
	}

	public void setFields(List<BasicProcedureField> fields) {
		this.fields = fields;
	}

	// Same inverse, ordered and cached mapping as the params and fields lists.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "procedure")
	@OrderBy("index, alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicProcedureResultSet> getResultSets() {
		return resultSets;
	}

	public void setResultSets(List<BasicProcedureResultSet> resultSets) {
		this.resultSets = resultSets;
	}

	@Column(name = "c_resultindexs")
	public String getResultIndexs() {
		return resultIndexs;
	}

	public void setResultIndexs(String resultSetIndexs) {
		this.resultIndexs = resultSetIndexs;
	}

	@Column(name = "c_procdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getProcDefine() {
		return this.procDefine;
	}

	public void setProcDefine(String procDefine) {
		this.procDefine = procDefine;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BasicProcedure) {
			return StringUtil.equals(this.getId(), ((BasicProcedure)obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which agrees with equals comparing ids; changing the id while the
		// object sits in a HashSet would leave it in the wrong bucket.
		return (this.getId() == null) ? 0 : this.getId().hashCode();
	}
}
