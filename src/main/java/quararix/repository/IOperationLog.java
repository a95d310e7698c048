/*
 * Bean view of one operation log entry: acting user name and alias, log type, detail text, session
 * id and time, each with a getter and setter.
 */
package quararix.repository;

import java.util.Date;

public interface IOperationLog {
	public String getId();
	public void setId(String id);
	public String getUserName();
	public void setUserName(String userName);
	public String getUserAlias();
	public void setUserAlias(String userAlias);
	public String getType();
	public void setType(String type);
	public String getDetail();
	public void setDetail(String detail);
	public String getSessionId();
	public void setSessionId(String sessionId);
	public Date getTime();
	public void setTime(Date time);
}
