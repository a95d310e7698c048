package quararix.logs;

/**
 * One entry of the server monitor's log: a user log entry with the session and the user it came from.
 */
public class MngrLog extends UserLog implements IMngrLog {
	/**
	 * Both fields also appear in the JSON line, since UserLog.toString converts the whole bean.
	 */
	private String sessionId;
	private String userName;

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
}
