/*
 * Maps a database table's metadata to t_basictable, owned by a DataSource, and holds its
 * BasicField columns as a lazy inverse list. Named queries support lookup by alias, by data
 * source, or by data-source name plus schema and table name. Other named queries handle the link
 * cleanup, schema rename and bulk delete used by BasicTableDAO. clone makes a deep copy of the
 * table and its field list, pointing every copied field at the copied table while sharing the
 * DataSource.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 基础表格元数据
 */
@Entity
@Table(name = "t_basictable")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// getByAlias and getByDsNameSchemaTable are read as unique results by BasicTableDAO, so each
	// should match at most one row. deleteLinks compares the entity itself to srcTable and
	// destTable, while deleteLinksById compares the id columns; both are passed the same value
	// twice, once for each side of the link.
	@NamedQuery(name = "BasicTable.getByAlias", query = "from BasicTable t where t.dataSource.id = ? and t.alias = ?"),
	@NamedQuery(name = "BasicTable.getByDsId", query = "from BasicTable t where t.dataSource.id = ?"),
	@NamedQuery(name = "BasicTable.getByDsNameSchemaTable", query = "from BasicTable t where t.dataSource.name = ? and t.schema = ? and  t.name = ?"),
	@NamedQuery(name = "BasicTable.deleteLinks", query = "delete from TableLink where srcTable = ? or destTable = ?"),
	@NamedQuery(name = "BasicTable.deleteLinksById", query = "delete from TableLink where srcTableId = ? or destTableId = ?"),
	@NamedQuery(name = "BasicTable.deletePrestoMpp", query = "delete from BasicTable t where t.id like 'TAB.QuararixUnionDB.QuararixCache.QuararixCache%' "),
	@NamedQuery(name = "BasicTable.updateSchemaName", query = "update BasicTable t set t.schema = ? where t.schema = ? and t.dataSource.id = ?")
	})
@JSONFields(fields = {"id", "schema", "name", "alias", "desc"})
public class BasicTable implements IEditableResource, ITable, Serializable, Cloneable {
	private static final long serialVersionUID = -8905386063667516192L;

	private String id;
	private String schema;
	private String name;
	private String alias;
	private String desc;
	private DataSource dataSource;
	private List<BasicField> fields;
	
	@Override
    @Id
    @Column(name = "c_btableid")
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Override
	@Column(name = "c_btablename", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_btablealias")
	public String getAlias() {
		// A null alias yields the name, and that value is what gets persisted as the alias.
		if (this.alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "c_datasrcid")
	public DataSource getDataSource() {
		return this.dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	@Column(name = "c_btabledesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Inverse side of BasicField.table, sorted by alias, then name; unlike the procedure lists,
	// there is no index key.
	@Override
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "table")
    @OrderBy("alias, name")
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BasicField> getFields() {
		return fields;
	}

	public void setFields(List<BasicField> fields) {
		this.fields = fields;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BasicTable) {
			return StringUtil.equals(this.getId(), ((BasicTable)obj).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.getId() == null) ? 0 : this.getId().hashCode();
	}
	
	// Reads getFields, so the lazy list must be loadable, meaning an open session or an already
	// initialised list. It must also be non-null for the loop to run. The DataSource is shared
	// with the original, not copied.
	@Override
	public BasicTable clone() {
		BasicTable cloneTable = new BasicTable();
		cloneTable.setId(this.getId());
		cloneTable.setName(this.getName());
		cloneTable.setAlias(this.getAlias());
		cloneTable.setDesc(this.getDesc());
		cloneTable.setSchema(this.getSchema());
		cloneTable.setDataSource(this.getDataSource());
		List<BasicField> cloneFields = new ArrayList<BasicField>();
		cloneTable.setFields(cloneFields);
		for(BasicField field : this.getFields()) {
			BasicField cloneField = field.clone();
			// Repoints each copied field at the new table, so the cloned graph does not reach back
			// into the original table.
			cloneField.setTable(cloneTable);
			cloneFields.add(cloneField);
		}
		return cloneTable;
	}
}
