/*
 * Maps a saved report row of t_report to an entity with name, alias, description, type and two
 * StringClobType text columns, cached read-write in the POJO region. JSONFields lists only id,
 * name, alias, desc and type, so content and storedResult are not among the listed fields.
 * Identity rests only on the id.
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
import quararix.repository.IObjectPoolNotifier;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * A saved report (t_report): its type (for example "STORED_REPORT" for a copy that keeps its
 * result), its XML content and, for stored reports, the serialized result.
 */
@Entity
@Table(name = "t_report")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "desc", "type" })
public class Report implements IEditableResource, IObjectPoolNotifier, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private String content;
	// Mapped apart from content, so the report definition and its saved output are separate
	// columns that can be set independently.
	private String storedResult;

	@Override
	@Id
	@Column(name = "c_reportid")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_reportname")
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_reportalias")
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

	@Column(name = "c_reporttype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_storedresult")
	@Type(type = "quararix.repository.StringClobType")
	public String getStoredResult() {
		return storedResult;
	}

	public void setStoredResult(String storedResult) {
		this.storedResult = storedResult;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id is compared; name, type, content and stored result are ignored, so a freshly
		// loaded copy equals a cached instance with the same id.
		return obj instanceof Report && StringUtil.equals(id, ((Report) obj).getId());
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals: a null id hashes to 0, otherwise the id string's own hash,
		// so two reports with id "r1" share a hash.
		return id == null ? 0 : id.hashCode();
	}
}
