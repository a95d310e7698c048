/*
 * Answers servlet-context questions for code that runs without a real request. Resource, MIME
 * type, dispatcher and real-path lookups are forwarded to the context that FrameworkConfiguration
 * was initialised with; while that context is null, before init, they all return null. Attributes
 * and init parameters live only in this object's two concurrent maps and never reach the real
 * context. Registration lookups return null or empty collections. Log calls go to log4j: plain
 * messages at info level, and messages with an exception at error level.
 */
package quararix.fake;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.log4j.Logger;

import quararix.framework.FrameworkConfiguration;

/**
 * The servlet context of a servlet that the server runs itself (the local client connector): the web
 * application's resources, paths and MIME types come from the context the server runs in, when there
 * is one; attributes and init parameters are the fake context's own. Nothing can be registered.
 */
public class FakeServletContext implements ServletContext {
	private static final Logger log = Logger.getLogger(FakeServletContext.class);

	/**
	 * Returned unchanged both as the context path and as the context name.
	 */
	private final String webApp;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Filled only through setInitParameter, where the first value set for a name wins.
	 */
	private final Map<String, String> initParameters = new ConcurrentHashMap<String, String>();

	public FakeServletContext(String webApp) {
		this.webApp = webApp;
	}

	/**
	 * Looked up on every call, so a context set after construction is picked up. Each forwarder
	 * calls it twice, once for the null check and once for the delegated call.
	 */
	private ServletContext real() {
		return FrameworkConfiguration.getInstance().getContext();
	}

	public String getContextPath() {
		return webApp;
	}

	public ServletContext getContext(String uripath) {
		// Always null, so no cross-context lookups are possible.
		return null;
	}

	public int getMajorVersion() {
		// Reports Servlet API 3.1 for both the declared and the effective version.
		return 3;
	}

	public int getMinorVersion() {
		return 1;
	}

	public int getEffectiveMajorVersion() {
		return 3;
	}

	public int getEffectiveMinorVersion() {
		return 1;
	}

	public String getMimeType(String file) {
		// Before FrameworkConfiguration.init, getMimeType("a.css") returns null, because no real
		// context exists yet.
		return real() == null ? null : real().getMimeType(file);
	}

	public Set<String> getResourcePaths(String path) {
		return real() == null ? null : real().getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return real() == null ? null : real().getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return real() == null ? null : real().getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return real() == null ? null : real().getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return real() == null ? null : real().getNamedDispatcher(name);
	}

	public String getRealPath(String path) {
		return real() == null ? null : real().getRealPath(path);
	}

	public String getServerInfo() {
		// A fixed server-info string, whatever container is actually running.
		return "quararix";
	}

	@Deprecated
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	@Deprecated
	public Enumeration<Servlet> getServlets() {
		// Returns an empty enumeration rather than null.
		return Collections.emptyEnumeration();
	}

	@Deprecated
	public Enumeration<String> getServletNames() {
		return Collections.emptyEnumeration();
	}

	public void log(String msg) {
		log.info(msg);
	}

	@Deprecated
	public void log(Exception exception, String msg) {
		// Logged at error level together with the exception's stack trace.
		log.error(msg, exception);
	}

	public void log(String message, Throwable throwable) {
		log.error(message, throwable);
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	public boolean setInitParameter(String name, String value) {
		// putIfAbsent returns the earlier value, so this returns true only when the name was
		// unset. A second call for the same name returns false and keeps the first value. A null
		// name or value throws, as ConcurrentHashMap rejects nulls.
		return initParameters.putIfAbsent(name, value) == null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object object) {
		// A null value removes the attribute, because ConcurrentHashMap cannot hold nulls.
		if (object == null)
			attributes.remove(name);
		else
			attributes.put(name, object);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getServletContextName() {
		return webApp;
	}

	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		// No servlet, filter or listener can be added or created here; each such call throws.
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
		throw new UnsupportedOperationException();
	}

	public ServletRegistration getServletRegistration(String servletName) {
		// No servlet registrations exist, so lookups find nothing rather than throwing.
		return null;
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return Collections.emptyMap();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
		throw new UnsupportedOperationException();
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return null;
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return Collections.emptyMap();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		// Null: no session-cookie settings are available from this context.
		return null;
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		throw new UnsupportedOperationException();
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		// Both the default and the effective tracking-mode sets are empty.
		return Collections.emptySet();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return Collections.emptySet();
	}

	public void addListener(String className) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> void addListener(T t) {
		throw new UnsupportedOperationException();
	}

	public void addListener(Class<? extends EventListener> listenerClass) {
		throw new UnsupportedOperationException();
	}

	public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
		throw new UnsupportedOperationException();
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	public ClassLoader getClassLoader() {
		// The loader that loaded FakeServletContext, not one taken from the real context.
		return getClass().getClassLoader();
	}

	public void declareRoles(String... roleNames) {
		throw new UnsupportedOperationException();
	}

	public String getVirtualServerName() {
		// Always the fixed name "localhost".
		return "localhost";
	}
}
