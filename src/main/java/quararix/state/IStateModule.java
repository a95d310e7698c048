package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.framework.IModule;
import quararix.framework.IRequestListener;
import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * The state of the call the current thread serves: its request and session (set by doStartRequest
 * and cleared by doEndRequest), the session's user, and attributes of the request, the session and
 * the thread.
 */
public interface IStateModule extends IModule, IRequestListener {
	/**
	 * Null outside a request, since doEndRequest clears it.
	 */
	public HttpServletRequest getRequest();

	public void setRequest(HttpServletRequest request);

	/**
	 * The session set for this thread, else the session of its request; null outside a request.
	 */
	public HttpSession getSession();

	public void setSession(HttpSession session);

	/**
	 * Invalidates the session, which ends its login.
	 */
	public void invalidate();

	/**
	 * Null when there is no session or no user has been set in it.
	 */
	public IUser getCurrentUser();

	public void setCurrentUser(IUser user);

	public void setOriginalNameOfCurrentUser(String name);

	public void setCurrentDepartment(IDepartment department);

	public void removeCurrentDepartment();

	/**
	 * Null when the session holds no state yet.
	 */
	public String getSystemId();

	public void setSystemId(String systemId);

	/**
	 * The address of the request's client.
	 */
	public String getRemoteAddr();

	/**
	 * Keeps the address the session's user logged in from.
	 */
	public void setRemoteAddr(String remoteAddr);

	/**
	 * Null outside a request or when the name is unset.
	 */
	public Object getSessionAttribute(String name);

	public void setSessionAttribute(String name, Object value);

	public void removeSessionAttribute(String name);

	/**
	 * Null outside a request.
	 */
	public Object getRequestAttribute(String name);

	public void setRequestAttribute(String name, Object value);

	/**
	 * An attribute that lives until this thread's request ends.
	 */
	public void setThreadAttribute(String name, Object value);

	/**
	 * Looks the name up among the thread's, then the request's, then the session's attributes.
	 */
	public Object getAttribute(String name);

	/**
	 * False also when the attribute is present but null, since it asks getAttribute.
	 */
	public boolean hasAttribute(String name);

	/**
	 * The listener is told of the start and the end of every request.
	 */
	public void registerRequestListener(IRequestListener listener);
}
