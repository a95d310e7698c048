package quararix.uploadimg.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An image uploaded for the catalog's resources (their custom image): its name, its file type and
 * its bytes in Base64 (t_uploadimage).
 */
@Entity
@Table(name = "t_uploadimage")
public class UploadImage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	private String content;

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

	/**
	 * The file type: png, jpg, gif...
	 */
	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The image's bytes in Base64.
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
