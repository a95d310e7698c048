/*
 * Maps a portal page row of t_portal to an entity with a string id and a content column, cached
 * read-write in the POJO region of the second-level cache.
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

/**
 * 门户页面：页面布局XML（个人门户引用时为所引用页面的ID）
 */
@Entity
@Table(name = "t_portal")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class Portal implements Serializable {
	private static final long serialVersionUID = 2962313446187031822L;

	private String id;
	private String content;

	/**
	 * The mapping annotations sit on the getters, so Hibernate uses property access and reads and
	 * writes the fields through these accessors.
	 */
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Content goes through the custom StringClobType rather than a plain string column mapping.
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
