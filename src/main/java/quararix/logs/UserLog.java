package quararix.logs;

import quararix.net.sf.json.JSONObject;

/**
 * One entry of a user's log: its text, its level and the side that made it. Its text form, one JSON
 * line, is what the log files hold.
 */
public class UserLog implements IUserLog {
	private String msg;
	private String level;
	private LogTypes type;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public LogTypes getType() {
		return type;
	}

	public void setType(LogTypes type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// fromBean reads the getters of the runtime class, so a subclass such as MngrLog adds its
		// own keys.
		return JSONObject.fromBean(this).toString();
	}
}
