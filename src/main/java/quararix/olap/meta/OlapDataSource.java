/*
 * Maps an OLAP data source row of t_ap_datasource, holding the server url, account, password and
 * catalog that a connection needs. The accessors carry the column mappings, so Hibernate uses
 * property access, and rows are cached read-write in the POJO region.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

/**
 * An OLAP data source: an OLAP server (XMLA) and the catalog whose cubes are analysed.
 */
@Entity
@Table(name = "t_ap_datasource")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc", "url", "user", "catalog" })
public class OlapDataSource implements IEditableResource {
	// Primary key in c_id; Cube rows refer to it through their c_dsid column.
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String url;
	private String user;
	// Stored in c_password as set here. JSONFields lists url, user and catalog but not this field.
	private String password;
	private String catalog;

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

	@Column(name = "c_url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Column(name = "c_user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Column(name = "c_password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Column(name = "c_catalog")
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
}
