/*
 * Maps one operation type of t_operationlog_type. Its rows are read one tree level at a time
 * through the named queries, and each level is sorted by order.
 */
package quararix.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A kind of operation that the log records (t_operationlog_type); writeLog turns logging of it off or on.
 * Types form a tree through pid.
 */
@Entity
@Table(name = "t_operationlog_type")
@NamedQueries({
	// getAllRoots matches rows whose c_pid is SQL null. getChildren binds one parent id and
	// returns only the direct children, so walking the whole tree takes one query per node.
	@NamedQuery(name = "OperationLogType.getAllRoots", query = "from OperationLogType t where t.pid is null order by t.order"),
	@NamedQuery(name = "OperationLogType.getChildren", query = "from OperationLogType t where t.pid = ? order by t.order")
})
public class OperationLogType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String pid;
	// A primitive boolean, so a new object defaults to false until setWriteLog is called.
	private boolean writeLog;
	private int order;

	// The id has no generator, so whoever creates the type chooses it, and a child's pid must
	// equal it.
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

	@Column(name = "c_pid")
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	@Column(name = "c_write_log")
	public boolean isWriteLog() {
		return writeLog;
	}

	public void setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
