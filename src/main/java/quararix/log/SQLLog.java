package quararix.log;

import java.sql.Statement;

import quararix.net.sf.json.JSONObject;
import quararix.net.sf.json.JSONString;

/**
 * One executed SQL statement as the SQL monitor records it. PreparedStatementWarp logs it to the
 * "common.sql" logger at each state; its text form is one JSON line, which
 * SQLLogUtil.processSqlLog reads back from the log files.
 */
public class SQLLog implements ISQLLog, JSONString {
	private String id;
	private String userName;
	private String userAlias;
	private String userIp;
	private String dataSource;
	private String resId;
	private String sql;
	private String status;
	private String startTime;
	private Integer interval;
	/**
	 * Not part of ISQLLog, so code that holds only that interface cannot read the failure message
	 * or stack.
	 */
	private String faildMsg;
	private String stackMsg;
	/**
	 * transient keeps the live Statement out of Java serialization, just as toString keeps it out
	 * of the JSON.
	 */
	private transient Statement ps;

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

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public String getFaildMsg() {
		return faildMsg;
	}

	public void setFaildMsg(String faildMsg) {
		this.faildMsg = faildMsg;
	}

	public String getStackMsg() {
		return stackMsg;
	}

	public void setStackMsg(String stackMsg) {
		this.stackMsg = stackMsg;
	}

	public Statement getPs() {
		return ps;
	}

	public void setPs(Statement ps) {
		this.ps = ps;
	}

	/**
	 * One JSON line with the keys SQLLogUtil.processSqlLog reads; the statement is left out.
	 */
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		// These key names are what SQLLogUtil.processSqlLog reads back; renaming one means
		// changing that reader too.
		obj.put("id", id);
		obj.put("userName", userName);
		obj.put("userAlias", userAlias);
		obj.put("userIp", userIp);
		obj.put("startTime", startTime);
		obj.put("dataSource", dataSource);
		obj.put("status", status);
		obj.put("resId", resId);
		obj.put("interval", interval);
		obj.put("sql", sql);
		obj.put("faildMsg", faildMsg);
		obj.put("stackMsg", stackMsg);
		return obj.toString();
	}

	/**
	 * The same JSON for the remote answers (the SQL monitor's pages).
	 */
	public String toJSONString() {
		// Remote answers and log lines share one form, so a change to toString changes both.
		return toString();
	}
}
