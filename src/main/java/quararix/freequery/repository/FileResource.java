/*
 * Maps t_fileresource, a named and aliased file resource whose content, type, setting and
 * organisation name are stored as columns; the content goes through the StringClobType mapping.
 * Mapping annotations sit on the getters, so Hibernate accesses every column through them, and
 * rows are cached in the POJO region. Unlike OrderRule and MyfavoriteNode, getAlias has no
 * fallback to the name. With no equals or hashCode of its own, two instances are equal only when
 * they are the same object.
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
 * 文件资源：上传到资源库的文件（图片等），内容存于 c_content
 */
@Entity
@Table(name = "t_fileresource")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class FileResource implements IEditableResource, Serializable {
	private static final long serialVersionUID = 4581730219384720113L;

	private String id;
	private String name;
	private String alias;
	private String type;
	private String content;
	private String desc;
	private String setting;
	private String orgname;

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

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Held as a String. Unlike ExcelTemplate, there is no Base64 conversion here, so whatever text
	 * the caller sets is stored as it is.
	 */
	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_setting")
	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	@Column(name = "c_orgname")
	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}
}
