/*
 * Maps the t_builtin_reports table. AbstractReportDAO.countReports leaves the c_id values stored
 * here out of the report count it checks against the licence, so a report listed here never uses
 * up a licensed slot.
 */
package quararix.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A report that ships with the server (t_builtin_reports): its id, type, extended data and signature.
 */
@Entity
@Table(name = "t_builtin_reports")
public class BuiltInReports implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String type;
	private String extended;
	private String sign;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	@Column(name = "c_sign")
	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
