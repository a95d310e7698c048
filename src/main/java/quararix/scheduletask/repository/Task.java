/*
 * A Hibernate-mapped row of t_task, cached read-write in the POJO region like Schedule. The type
 * column holds a TaskType constant, and defineXml holds the task's settings as XML text that
 * TaskBO parses once, when it is built. TaskFactory picks the task class from the type and falls
 * back to plain TaskBO when the type is null.
 */
package quararix.scheduletask.repository;

import java.io.Serializable;
import java.sql.Types;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.scheduletask.TaskType;

/**
 * 调度任务：类型与其定义XML（根元素 task 的属性与子元素给出任务的设置）
 */
@Entity
@Table(name = "t_task")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class Task implements IEditableResource, Serializable {
	private static final long serialVersionUID = -7262183391052440187L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private TaskType type;
	private String defineXml;

	@Override
	@Id
	@Column(name = "c_taskid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_taskname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_taskalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_taskdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * EnumType with sql type VARCHAR stores the constant's name, so renaming a TaskType constant
	 * leaves existing rows with names that no longer match. Types.VARCHAR + "" passes the JDBC
	 * type code as the string parameter.
	 */
	@Column(name = "c_tasktype")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.scheduletask.TaskType"),
			@Parameter(name = "type", value = Types.VARCHAR + "") })
	public TaskType getType() {
		return type;
	}

	public void setType(TaskType type) {
		this.type = type;
	}

	/**
	 * When this is null or empty, TaskBO keeps no parsed root and every setting reads as null.
	 */
	@Column(name = "c_definexml")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}
}
