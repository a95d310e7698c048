/*
 * Maps a URL resource row of t_urllink to an entity with the id, name, alias and description read
 * through IEditableResource, plus url and setting columns that both go through StringClobType. It
 * is cached read-write in the POJO region. Unlike Report and UserProperty it overrides neither
 * equals nor hashCode, so two instances are equal only when they are the same object.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;

/**
 * URL资源：目录树上打开一个网页（或报表链接）的节点，setting 为其参数设置(JSON)
 */
@Entity
@Table(name = "t_urllink")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class URLLink implements IEditableResource, Serializable {
	private static final long serialVersionUID = 6164208837551630905L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String url;
	private String setting;

	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Uses the same StringClobType mapping as setting, not a plain string column.
	 */
	@Column(name = "c_url")
	@Type(type = "quararix.repository.StringClobType")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Held as text only; nothing in this class parses or checks the settings it carries.
	 */
	@Column(name = "c_setting")
	@Type(type = "quararix.repository.StringClobType")
	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
