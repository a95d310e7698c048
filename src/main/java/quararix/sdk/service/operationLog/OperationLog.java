/*
 * Holds one operation log entry: an ID, the user's name and alias, a type, detail text and a time.
 * It is a plain mutable holder.
 */
package quararix.sdk.service.operationLog;

import java.util.Date;

/**
 * 操作日志：用户、类型、详细信息和时间
 */
public class OperationLog {
	private String id;

	private String userName;

	private String userAlias;

	/**
	 * Free text, not restricted to any set of values here.
	 */
	private String type;

	private String detail;

	/**
	 * The Date object given to setTime is kept and returned itself, so changing it afterwards
	 * changes this entry's time.
	 */
	private Date time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
