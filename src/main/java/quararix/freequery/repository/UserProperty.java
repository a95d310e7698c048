/*
 * Maps a user property row of t_userproperty to an entity that ties an expression and a value type
 * to one data source, and declares the two named queries that find such properties. It implements
 * IUserProperty next to the editable-resource and object-pool notifier interfaces, so one object
 * is handed to code expecting any of them. JSONFields lists id, name, alias, desc, dataType and
 * expression, leaving dataSource out. Identity rests only on the id.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.usermanager.IUserProperty;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * A user property (t_userproperty): an SQL expression on a data source whose value depends on the
 * current user, of the given data type.
 */
@Entity
@Table(name = "t_userproperty")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// getByName binds only the name, so properties with one name on different data sources all
	// match; findObjectsByDsID binds the data source id and sorts by name.
	@NamedQuery(name = "UserProperty.getByName", query = "from UserProperty p where p.name = ?"),
	@NamedQuery(name = "UserProperty.findObjectsByDsID", query = "from UserProperty p where p.dataSource.id = ? order by p.name")
})
@JSONFields(fields = { "id", "name", "alias", "desc", "dataType", "expression" })
public class UserProperty implements IEditableResource, IUserProperty, IObjectPoolNotifier, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String expression;
	private DataSource dataSource;

	@Override
	@Id
	@Column(name = "c_userproid")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_userproname")
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_userproalias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_userprodesc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Type 12 selects VARCHAR storage, so the column keeps ValueType constant names; renaming a
	// constant stops existing rows from mapping to it.
	@Column(name = "c_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.ValueType"), @Parameter(name = "type", value = "12") })
	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	@Override
	@Column(name = "c_expression")
	@Type(type = "quararix.repository.StringClobType")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	// Fetched lazily, so the DataSource is a proxy until first used and reading its fields other
	// than the id after the Hibernate session closes can fail; the query path p.dataSource.id goes
	// through this c_datasrcid join column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public boolean equals(Object obj) {
		// Only ids are compared, so the expression, data type and data source play no part in
		// equality.
		return obj instanceof UserProperty && StringUtil.equals(id, ((UserProperty) obj).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals: a null id hashes to 0, otherwise the id string's hash.
		return id == null ? 0 : id.hashCode();
	}
}
