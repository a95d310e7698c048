/*
 * Keeps per-thread state in ThreadLocals (request, session, thread attributes) and per-session
 * state in a State object stored under the session attribute "state". doStartRequest binds the
 * request and clears what a previous request on the pooled thread left behind. doEndRequest tells
 * the listeners first, then clears everything. The session is taken from the request on first use
 * and cached for the thread. Setters create the State when it is missing, while getters never
 * create it and return null instead.
 */
package quararix.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.util.CommonErrorCode;

/**
 * The state module: the request and session of the call each thread serves, and per session an
 * IState under the session attribute "state".
 */
public class StateModule implements IStateModule {

	private static final String STATE = "state";

	/**
	 * Only this one shared instance is handed out through getInstance; the constructor is
	 * protected.
	 */
	private static StateModule stateModule = new StateModule();

	/**
	 * Kept per thread, so concurrent requests served on different threads never see each other's
	 * request.
	 */
	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	/** static and of this name: the CPU sampling (management) reads the session a thread serves through it */
	private static final ThreadLocal<HttpSession> sessionLocal = new ThreadLocal<HttpSession>();

	/**
	 * The map is made on first setThreadAttribute and dropped at both the start and the end of
	 * each request.
	 */
	private final ThreadLocal<Map<String, Object>> threadAttributes = new ThreadLocal<Map<String, Object>>();

	/**
	 * Copy-on-write, so a listener can register while another thread is looping over the list in
	 * doStartRequest or doEndRequest.
	 */
	private final List<IRequestListener> requestListeners = new CopyOnWriteArrayList<IRequestListener>();

	protected StateModule() {
	}

	public static StateModule getInstance() {
		return stateModule;
	}

	public void activate() {
	}

	/**
	 * The thread serves this request (an HttpServletRequest) until doEndRequest; the session is
	 * then the request's.
	 */
	public void doStartRequest(Object req) {
		request.set((HttpServletRequest) req);
		// Clears state that a pooled thread may still hold if its last doEndRequest never ran.
		sessionLocal.remove();
		threadAttributes.remove();
		for (IRequestListener listener : requestListeners)
			listener.doStartRequest(req);
	}

	public void doEndRequest(Object req) {
		try {
			// Listeners run before the clearing, so they can still read the request and session.
			// The finally block clears even when a listener throws.
			for (IRequestListener listener : requestListeners)
				listener.doEndRequest(req);
		} finally {
			request.remove();
			sessionLocal.remove();
			threadAttributes.remove();
		}
	}

	public void registerRequestListener(IRequestListener listener) {
		requestListeners.add(listener);
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public void setRequest(HttpServletRequest req) {
		request.set(req);
	}

	public HttpSession getSession() {
		HttpSession s = sessionLocal.get();
		// With no cached session but a request, the no-argument getSession creates a session if
		// the request has none. The result is cached so later calls skip the request.
		if (s == null && request.get() != null) {
			s = request.get().getSession();
			sessionLocal.set(s);
		}
		return s;
	}

	public void setSession(HttpSession s) {
		sessionLocal.set(s);
	}

	public void invalidate() {
		HttpSession s = getSession();
		// The cache is dropped before invalidating, so a later getSession on this thread asks the
		// request again and receives a fresh session.
		sessionLocal.remove();
		if (s != null)
			s.invalidate();
	}

	private HttpSession getExistingSession() {
		HttpSession s = getSession();
		// Used by the writers: outside a request, and with no session set, they fail with
		// SESSION_INVALID instead of returning null.
		if (s == null)
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		return s;
	}

	private State getState(boolean create) {
		HttpSession s = create ? getExistingSession() : getSession();
		if (s == null)
			return null;
		// Locks on the session so two concurrent requests of one session cannot each create a
		// State and overwrite the other's.
		synchronized (s) {
			State state = (State) s.getAttribute(STATE);
			if (state == null && create) {
				state = new State();
				s.setAttribute(STATE, state);
			}
			return state;
		}
	}

	public IUser getCurrentUser() {
		State state = getState(false);
		return state == null ? null : state.user;
	}

	public void setCurrentUser(IUser user) {
		getState(true).user = user;
	}

	public void setOriginalNameOfCurrentUser(String name) {
		getState(true).originalNameOfCurrentUser = name;
	}

	public void setCurrentDepartment(IDepartment department) {
		getState(true).currentDepartment = department;
	}

	public void removeCurrentDepartment() {
		State state = getState(false);
		if (state != null)
			state.currentDepartment = null;
	}

	public String getSystemId() {
		State state = getState(false);
		return state == null ? null : state.systemId;
	}

	public void setSystemId(String systemId) {
		getState(true).systemId = systemId;
	}

	public String getRemoteAddr() {
		// The live request's client address wins. The stored login address is used only when no
		// request is bound, e.g. after setSession alone.
		if (request.get() != null)
			return request.get().getRemoteAddr();
		State state = getState(false);
		return state == null ? null : state.remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		getState(true).remoteAddr = remoteAddr;
	}

	public Object getSessionAttribute(String name) {
		HttpSession s = getSession();
		return s == null ? null : s.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		getExistingSession().setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		HttpSession s = getSession();
		if (s != null)
			s.removeAttribute(name);
	}

	public Object getRequestAttribute(String name) {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getAttribute(name);
	}

	public void setRequestAttribute(String name, Object value) {
		// Unlike getRequestAttribute, this expects a request bound to the thread.
		request.get().setAttribute(name, value);
	}

	public void setThreadAttribute(String name, Object value) {
		Map<String, Object> attributes = threadAttributes.get();
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
			threadAttributes.set(attributes);
		}
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		Map<String, Object> attributes = threadAttributes.get();
		// containsKey rather than a null check: a thread attribute set to null still hides the
		// request and session values, so getAttribute returns null.
		if (attributes != null && attributes.containsKey(name))
			return attributes.get(name);
		Object value = getRequestAttribute(name);
		// Example: request attribute absent (null) and session holds "x" gives "x"; a non-null
		// request value shadows the session's.
		return value != null ? value : getSessionAttribute(name);
	}

	public boolean hasAttribute(String name) {
		// A name stored with a null value counts as absent here.
		return getAttribute(name) != null;
	}

	/**
	 * The state of one session.
	 */
	static class State implements IState, Serializable {
		/**
		 * Serializable because it lives in the HTTP session, which the container may serialize.
		 */
		private static final long serialVersionUID = 1L;

		private IUser user;
		private String remoteAddr;
		private String systemId;
		private String originalNameOfCurrentUser;
		private IDepartment currentDepartment;

		public IUser getUser() {
			return user;
		}

		public String getRemoteAddr() {
			return remoteAddr;
		}
	}
}
