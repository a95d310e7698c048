/*
 * Maps one row of t_operationlog and declares the HQL queries that read and prune the log. Each
 * query takes its positional ? values in the order they appear. The time bounds of the range
 * queries are both inclusive, start first; for example, getByUserNameType binds user name, type,
 * start and end.
 */
package quararix.repository;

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

import quararix.util.RequestSourceType;

/**
 * One row of the operation log (t_operationlog).
 */
@Entity
@Table(name = "t_operationlog")
@NamedQueries({
	// getBySessionId lists a session's entries oldest first, and every other read lists newest
	// first. The bulk deletes name only OperationLog. OperationLogDetail.deleteByTime finds its
	// rows through a subquery on this table's times, so for the same range it must run before
	// delete, or it finds nothing left to match.
	@NamedQuery(name = "OperationLog.getBySessionId", query = "from OperationLog l where l.sessionId = ? order by l.time"),
	@NamedQuery(name = "OperationLog.getByPeriod", query = "from OperationLog l where l.time >= ? and l.time <= ? order by l.time desc"),
	@NamedQuery(name = "OperationLog.getByType", query = "from OperationLog l where l.type = ? and l.time >= ? and l.time <= ? order by l.time desc"),
	@NamedQuery(name = "OperationLog.getByUserName", query = "from OperationLog l where l.userName = ? and l.time >= ? and l.time <= ? order by l.time desc"),
	@NamedQuery(name = "OperationLog.getByUserNameType", query = "from OperationLog l where l.userName = ? and l.type = ? and l.time >= ? and l.time <= ? order by l.time desc"),
	@NamedQuery(name = "OperationLog.getAllByType", query = "from OperationLog l where l.type = ? order by l.time desc"),
	@NamedQuery(name = "OperationLog.clear", query = "delete from OperationLog"),
	@NamedQuery(name = "OperationLog.deleteBefore", query = "delete from OperationLog l where l.time < ?"),
	@NamedQuery(name = "OperationLog.delete", query = "delete from OperationLog l where l.time >= ? and l.time <= ?")
})
public class OperationLog implements IOperationLog, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String userName;
	private String userAlias;
	private String type;
	private String detail;
	private String sessionId;
	private Date time;
	private int hasMore;
	private RequestSourceType sourceType;

	// No generator is declared on the @Id, so the id is assigned: it must be set before save and
	// then stays the row's key.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_username")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "c_useralias")
	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_detail")
	@Type(type = "quararix.repository.StringClobType")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Column(name = "c_sessionid")
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	// TIMESTAMP keeps the time of day, which the range bounds and the orderings compare against.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Column(name = "c_has_more")
	public int getHasMore() {
		return hasMore;
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}

	// Stored through Hibernate's EnumType configured for RequestSourceType; a null source type is
	// written as a null column.
	@Column(name = "c_source_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.RequestSourceType"), @Parameter(name = "type", value = "12") })
	public RequestSourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(RequestSourceType sourceType) {
		this.sourceType = sourceType;
	}
}
