/*
 * A Hibernate-mapped t_schedulelog row, one per run of a schedule, mapped through its getters like
 * Schedule. Unlike Schedule and Task, it has no cache annotation and does not implement
 * IEditableResource. scheduleName is stored beside scheduleId rather than looked up. The named
 * query returns a schedule's logs newest first, which is what lets ScheduleLogDAO take the first
 * row as the last run.
 */
package quararix.scheduletask.repository;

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

import org.hibernate.annotations.Type;

/**
 * 调度的一次运行记录：运行的调度、时间、方式（c_type）、结果（c_runstatus，如 SUCCESS）和详情
 */
@Entity
@Table(name = "t_schedulelog")
@NamedQueries({
	// The ? is a positional parameter bound to the schedule id. Descending time order puts a run
	// logged later before an earlier one, so limiting to one row yields the latest.
	@NamedQuery(name = "ScheduleLog.findByScheduleId", query = "from ScheduleLog l where l.scheduleId = ? order by l.time desc")
})
public class ScheduleLog implements Serializable {
	private static final long serialVersionUID = 3391846620781935021L;

	private String id;
	private String scheduleId;
	private String scheduleName;
	private Date time;
	private String type;
	private String runStatus;
	private String detail;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_scheduleid")
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Column(name = "c_schedulename")
	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	// TIMESTAMP keeps the time of day as well as the date, which the ordering needs to tell apart
	// runs on the same day.
	@Column(name = "c_time")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_runstatus")
	public String getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}

	@Column(name = "c_detail")
	@Type(type = "quararix.repository.StringClobType")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
