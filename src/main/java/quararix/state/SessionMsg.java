package quararix.state;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import quararix.net.sf.json.JSONObject;
import quararix.net.sf.json.JSONString;

/**
 * What the session list shows of one logged-in session: its id, the user, the address, when it began
 * and how long it has been idle ("hh:mm:ss"). Sessions sort by the time they began. In JSON the login
 * time is the text "yyyy-MM-dd HH:mm:ss", as the session list of another server reads it.
 */
public class SessionMsg implements Comparable<SessionMsg>, JSONString, Serializable {

	/**
	 * Serializable because it may be sent to another server's session list.
	 */
	private static final long serialVersionUID = -1370952546196427185L;

	private String sessionId;
	private String userName;
	private String userAlias;
	private String remoteAddr;
	private Date loginTime;
	private String freeTime;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getFreeTime() {
		return freeTime;
	}

	public void setFreeTime(String freeTime) {
		this.freeTime = freeTime;
	}

	/**
	 * A null login time counts as 0, so such sessions sort before all others.
	 */
	public int compareTo(SessionMsg o) {
		long t1 = loginTime == null ? 0 : loginTime.getTime();
		long t2 = o.loginTime == null ? 0 : o.loginTime.getTime();
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}

	/**
	 * loginTime is omitted when null. A new formatter is made per call because SimpleDateFormat is
	 * not thread-safe. It uses the server's default time zone.
	 */
	public String toJSONString() {
		JSONObject obj = new JSONObject();
		obj.put("sessionId", sessionId);
		obj.put("userName", userName);
		obj.put("userAlias", userAlias);
		obj.put("remoteAddr", remoteAddr);
		if (loginTime != null)
			obj.put("loginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginTime));
		obj.put("freeTime", freeTime);
		return obj.toString();
	}
}
