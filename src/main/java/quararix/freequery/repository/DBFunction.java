/*
 * Maps one function of one database type onto t_dbfunction and exposes it as an editable resource,
 * kept in the read-write "POJO" cache region.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;

/**
 * 数据库函数：某种数据库的一个函数，名称、调用形式(别名)、类别与说明
 */
@Entity
@Table(name = "t_dbfunction")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class DBFunction implements IEditableResource, Serializable {
	private static final long serialVersionUID = -4377066402812195871L;

	private String id;
	private String dbtype;
	private String name;
	private String funckind;
	private String alias;
	private String desc;

	/**
	 * The key is c_id alone, so a row is found by its id and not by its database type and name.
	 */
	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_dbtype")
	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	@Override
	@Column(name = "c_funcname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_funckind")
	public String getFunckind() {
		return funckind;
	}

	public void setFunckind(String funckind) {
		this.funckind = funckind;
	}

	/**
	 * The alias that IEditableResource reads and writes is the c_funcform column, so editing the
	 * alias changes that column.
	 */
	@Override
	@Column(name = "c_funcform")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_funcdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
