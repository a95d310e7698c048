/*
 * A persistent chart theme row keyed by c_id; ChartThemesDAO loads and stores it, and
 * UpgradeTask_New creates its table when missing.
 */
package quararix.chart.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import quararix.repository.IResource;

/**
 * A chart theme of the catalog (t_chartthemes): its name, alias, description and the theme's script
 * (the options the charts of the theme take).
 */
@Entity
@Table(name = "t_chartthemes")
public class ChartThemes implements IResource, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String content;

	/**
	 * The mapping annotations sit on the getters, so the persistence provider reads and writes
	 * each field through its getter and setter, not directly.
	 */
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

	/**
	 * The script is mapped through the custom Hibernate type named here, which matches the ASCII
	 * column the upgrade task creates for c_content.
	 */
	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
