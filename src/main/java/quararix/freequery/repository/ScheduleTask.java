/*
 * Holds a scheduled task persisted in t_scheduletask: its name, optional alias, description,
 * status, a definition text and the next run time. Hibernate maps it through the annotated getters
 * and caches rows in the read-write POJO region. The alias and next-run-time getters derive values
 * for display instead of only returning their fields.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.util.ScheduleTaskStatus;
import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_scheduletask")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class ScheduleTask implements IEditableResource, Serializable 
{
	private static final long serialVersionUID = -2199664973128738893L;
	private String id;
	private String name;
	private String alias;
    /**
     * Exposed through getDesc, which overrides a method of IEditableResource.
     */
    private String desc;
    private ScheduleTaskStatus status;

    /**
     * Task definition text, mapped through the custom StringClobType; this class does not parse
     * it.
     */
    private String define;
    private Date nextRunTime;

	@Override
	@Id @Column(name = "c_scheduletaskid")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@Column(name = "c_scheduletaskname", nullable=false)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
    
	@Override
	@Column(name = "c_scheduletaskalias")
	public String getAlias()
	{
		// Falls back to the name when alias is null or empty. Because Hibernate reads through this
		// getter, saving a task with an empty alias writes the name into c_scheduletaskalias.
		if (StringUtil.isNullOrEmpty(this.alias))
			return this.getName();
		
		return this.alias;
	}
	
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	
	@Column(name = "c_scheduletaskstatus")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.ScheduleTaskStatus"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
    public ScheduleTaskStatus getStatus() {
        return status;
    }

    public void setStatus(ScheduleTaskStatus status) {
        this.status = status;
    }

	@Column(name = "c_scheduletaskdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefine() {
		return define;
	}
	
	public void setDefine(String define) {
		this.define = define;
	}

	@Override
	@Column(name = "c_scheduletaskdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_nextruntime")
	public Date getNextRunTime() {
		return nextRunTime;
	}
	public void setNextRunTime(Date nextRunTime) {
		this.nextRunTime = nextRunTime;
	}
	
	/**
	 * Display form of nextRunTime; it is transient, so it has no column.
	 */
	@Transient
	public String getNextRunTimeStr()
	{
		// A null next run time yields an empty string instead of a formatted date.
		if(null==nextRunTime){
			return "";
		}
		// The pattern uses a 24-hour clock, drops seconds and applies the JVM default time zone.
		// Creating a formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe, across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nextRunTime);
	}
}
