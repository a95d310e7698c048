/*
 * Maps t_javaquerydefine, which names a query class and keeps its saved configuration text, and
 * acts as an ITable through its list of output fields. The configuration is stored as one text
 * value, while javaQueryConfigs is a transient list that callers fill and read, so setting it
 * changes nothing in the database. Identity rests on the id alone, in both equals and hashCode.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.metadata.JavaQueryConfig;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * A Java query definition (t_javaquerydefine): the class implementing the query and its saved
 * configuration. Its output fields (t_javadefinefield) make it a table for the queries built on it;
 * they are saved through their own DAO.
 */
@Entity
@Table(name = "t_javaquerydefine")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc", "className", "configs", "javaQueryConfigs" })
public class JavaQueryDefine implements IEditableResource, ITable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String className;
	private String configs;
	private List<JavaQueryDefineField> fields;
	private List<JavaQueryConfig> javaQueryConfigs;

	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_name", nullable = false)
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_classname")
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Column(name = "c_config")
	@Type(type = "quararix.repository.StringClobType")
	public String getConfigs() {
		return configs;
	}

	public void setConfigs(String configs) {
		this.configs = configs;
	}

	// This is the inverse side of the link: JavaQueryDefineField owns the foreign key through its
	// queryDefine property, so adding a field to this list alone does not tie it to this
	// definition in the database. The list loads lazily and is cached in the POJO region like the
	// entity.
	@Override
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "queryDefine")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<JavaQueryDefineField> getFields() {
		return fields;
	}

	public void setFields(List<JavaQueryDefineField> fields) {
		this.fields = fields;
	}

	/**
	 * The settings the query class offers, with the saved values loaded (not stored).
	 */
	@Transient
	public List<JavaQueryConfig> getJavaQueryConfigs() {
		return javaQueryConfigs;
	}

	public void setJavaQueryConfigs(List<JavaQueryConfig> javaQueryConfigs) {
		this.javaQueryConfigs = javaQueryConfigs;
	}

	// Two definitions with the same id are equal whether or not they are the same object, for
	// example copies loaded in different sessions. Changing the id of an instance already held in
	// a hash set, or used as a map key, leaves it under its old hash.
	@Override
	public boolean equals(Object obj) {
		return obj instanceof JavaQueryDefine && StringUtil.equals(id, ((JavaQueryDefine) obj).getId());
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, so all unsaved definitions share one bucket.
		return id == null ? 0 : id.hashCode();
	}
}
