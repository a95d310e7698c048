/*
 * Maps one named, typed value that belongs to an operation log entry, whose id is stored in logId.
 * The named queries fetch an entry's items sorted by order, or remove the items of all entries in
 * an inclusive time range.
 */
package quararix.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * One detail item of an operation log row (t_operationlog_detail), linked to it by logId.
 */
@Entity
@Table(name = "t_operationlog_detail")
@NamedQueries({
	// The first two names run the same HQL, so either one binds a single log id and returns its
	// items by ascending order. Items with equal order come back in no set order.
	@NamedQuery(name = "OperationLogDetail.getAllDetail", query = "from OperationLogDetail d where d.logId = ? order by d.order"),
	@NamedQuery(name = "OperationLogDeatil.getAllDetail", query = "from OperationLogDetail d where d.logId = ? order by d.order"),
	@NamedQuery(name = "OperationLogDetail.deleteByTime", query = "delete from OperationLogDetail d where d.logId in (select l.id from OperationLog l where l.time >= ? and l.time <= ?)")
})
public class OperationLogDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String logId;
	private String name;
	private OperationLogDetailType type;
	private String value;
	private int order;

	// Hibernate needs this no-argument constructor to create instances when it reads rows.
	public OperationLogDetail() {
	}

	// id and logId stay null here. Both must be set before save, since the id has no generator and
	// logId is what the queries match on.
	public OperationLogDetail(String name, OperationLogDetailType type, String value, int order) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.order = order;
	}

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_log_id")
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.repository.OperationLogDetailType"), @Parameter(name = "type", value = "12") })
	public OperationLogDetailType getType() {
		return type;
	}

	public void setType(OperationLogDetailType type) {
		this.type = type;
	}

	@Column(name = "c_value")
	@Type(type = "quararix.repository.StringClobType")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
