/*
 * Keeps one session's attributes in a concurrent map, with an id from UUIDGenerator and a creation
 * time fixed when the object is made. Only getAttribute, and getValue through it, update the
 * last-accessed time. Nothing here checks maxInactiveInterval or expires the session. Storing a
 * null value removes the attribute, just as removeAttribute does.
 */
package quararix.fake;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import quararix.util.UUIDGenerator;

/**
 * The session of a call made inside the server (the local client connector): its attributes are kept
 * in memory.
 */
public class FakeHttpSession implements HttpSession {
	private final String id = UUIDGenerator.generate();
	private final long creationTime = System.currentTimeMillis();
	/**
	 * ConcurrentHashMap rejects null values, which is why setAttribute removes the entry instead
	 * of storing null.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private long lastAccessedTime = creationTime;
	/**
	 * 1800 seconds; it is only reported back, never enforced here.
	 */
	private int maxInactiveInterval = 30 * 60;
	private ServletContext servletContext;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getId() {
		return id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public Object getAttribute(String name) {
		lastAccessedTime = System.currentTimeMillis();
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		// Iterates the live key set, so attributes changed meanwhile do not cause an exception.
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * The connector that owns the session drops it when it closes; the attributes stay readable until
	 * then, for its clean-up after the logout.
	 */
	public void invalidate() {
	}

	public boolean isNew() {
		// The session never reports itself as new.
		return false;
	}

	@Deprecated
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Deprecated
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Deprecated
	public String[] getValueNames() {
		// A snapshot of the names at the moment of the call.
		return attributes.keySet().toArray(new String[0]);
	}

	@Deprecated
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Deprecated
	public void removeValue(String name) {
		removeAttribute(name);
	}
}
