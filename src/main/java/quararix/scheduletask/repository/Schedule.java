package quararix.scheduletask.repository;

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
 * 调度：按时间运行的一组任务（c_taskids 为逗号分隔的任务ID），以及运行时登录的用户
 */
@Entity
@Table(name = "t_schedule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class Schedule implements IEditableResource, Serializable {
	private static final long serialVersionUID = 4630986717406386113L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String taskids;
	private String status;
	private String creatuserauth;
	private String username;
	private String userpwd;

	@Override
	@Id
	@Column(name = "c_scheduleid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_schedulename")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_schedulealias")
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

	@Column(name = "c_taskids")
	@Type(type = "quararix.repository.StringClobType")
	public String getTaskids() {
		return taskids;
	}

	public void setTaskids(String taskids) {
		this.taskids = taskids;
	}

	@Column(name = "c_status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "c_creatuserauth")
	public String getCreatuserauth() {
		return creatuserauth;
	}

	public void setCreatuserauth(String creatuserauth) {
		this.creatuserauth = creatuserauth;
	}

	@Column(name = "c_username")
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "c_userpwd")
	public String getUserpwd() {
		return userpwd;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}
}
