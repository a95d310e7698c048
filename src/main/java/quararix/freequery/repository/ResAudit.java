/*
 * Maps each audit request of a resource to a t_resaudit row and declares the three queries that
 * read them. The queries take positional parameters, and the two listing queries sort by request
 * date, newest first. The three enum columns are stored through Hibernate's EnumType with type 12,
 * the JDBC VARCHAR code, so each keeps its constant name rather than its ordinal. Equality and
 * hashing rest only on the id.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.ResAuditStatus;
import quararix.freequery.util.ResAuditType;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

/**
 * One audit request of a resource (t_resaudit): who asked for it and when, who audited it, when and
 * with what result. A request still WAITING marks its resource as not yet audited.
 */
@Entity
@Table(name = "t_resaudit")
@NamedQueries({
	// Order of binding matters here: the first ? is the resource id and the second the status;
	// ResAuditDAO binds WAITING as the status and reads the result as unique.
	@NamedQuery(name = "ResAudit.getUnAuditResource", query = "from ResAudit a where a.resId = ? and a.status = ?"),
	@NamedQuery(name = "ResAudit.getAuditResultByStatus", query = "from ResAudit a where a.status = ? order by a.reqDate desc"),
	@NamedQuery(name = "ResAudit.getAll", query = "from ResAudit a order by a.reqDate desc")
})
public class ResAudit implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String reqUser;
	private String reqUserAlias;
	// Stored as a full timestamp; the listing queries sort on it and the ranged deletes in
	// ResAuditDAO compare against it inclusively at both ends.
	private Date reqDate;
	private String resId;
	private String resAlias;
	private CatalogElementType resType;
	private String auditUser;
	private String auditUserAlias;
	private Date auditDate;
	// Because the column holds the constant's name, renaming a ResAuditStatus constant would stop
	// existing rows from matching or loading.
	private ResAuditStatus status;
	private ResAuditType auditType;
	private String remark;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_requser")
	public String getReqUser() {
		return reqUser;
	}

	public void setReqUser(String reqUser) {
		this.reqUser = reqUser;
	}

	@Column(name = "c_requseralias")
	public String getReqUserAlias() {
		return reqUserAlias;
	}

	public void setReqUserAlias(String reqUserAlias) {
		this.reqUserAlias = reqUserAlias;
	}

	@Column(name = "c_reqdate")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getReqDate() {
		return reqDate;
	}

	public void setReqDate(Date reqDate) {
		this.reqDate = reqDate;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_resalias")
	public String getResAlias() {
		return resAlias;
	}

	public void setResAlias(String resAlias) {
		this.resAlias = resAlias;
	}

	@Column(name = "c_restype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.CatalogElementType"), @Parameter(name = "type", value = "12") })
	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}

	@Column(name = "c_audituser")
	public String getAuditUser() {
		return auditUser;
	}

	public void setAuditUser(String auditUser) {
		this.auditUser = auditUser;
	}

	@Column(name = "c_audituseralias")
	public String getAuditUserAlias() {
		return auditUserAlias;
	}

	public void setAuditUserAlias(String auditUserAlias) {
		this.auditUserAlias = auditUserAlias;
	}

	@Column(name = "c_auditdate")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getAuditDate() {
		return auditDate;
	}

	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	@Column(name = "c_status")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.freequery.util.ResAuditStatus"), @Parameter(name = "type", value = "12") })
	public ResAuditStatus getStatus() {
		return status;
	}

	public void setStatus(ResAuditStatus status) {
		this.status = status;
	}

	@Column(name = "c_audittype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.freequery.util.ResAuditType"), @Parameter(name = "type", value = "12") })
	public ResAuditType getAuditType() {
		return auditType;
	}

	public void setAuditType(ResAuditType auditType) {
		this.auditType = auditType;
	}

	@Column(name = "c_remark")
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public boolean equals(Object obj) {
		// Ids alone decide equality, so two audit records with the same id compare equal even when
		// their status or audit date differ.
		return obj instanceof ResAudit && StringUtil.equals(id, ((ResAudit) obj).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals: a null id gives 0, otherwise the id string's hash.
		return id == null ? 0 : id.hashCode();
	}
}
