/*
 * Implements HttpServletRequest in memory so that request-based server code can run without a
 * container. One url string is split at its first '?' into the request URI and query string, and a
 * servlet path, when set, is cut from that URI to give the path info. Parameters and attributes
 * live in local maps, the session is fixed at construction, and protocol, scheme, host and port
 * answers are constants. The body is empty, there are no parts, and login, upgrade and async calls
 * throw.
 */
package quararix.fake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * 服务器内部调用（本地连接器、后台任务、启动过程）用的请求：没有网络连接，参数、属性和会话都在内存中。
 * The method is POST. With an original request set, headers, cookies and locales are read from it,
 * so a background job sees the user's request; everything else is this request's own.
 */
public class FakeHttpRequest implements HttpServletRequest {
	private final HttpSession session;
	/**
	 * Insertion order is kept, so getParameterNames lists names in the order they were set;
	 * setParameter is the only writer and stores one value per name.
	 */
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Never null, because setUrl turns null into the empty string, so the indexOf calls below need
	 * no check.
	 */
	private String url = "";
	/**
	 * Null until setServletPath is called; while null, getServletPath falls back to the URI and
	 * getPathInfo returns null.
	 */
	private String servletPath;
	private String characterEncoding = "UTF-8";
	private HttpServletRequest originalRequest;

	/**
	 * A request of the server's own work (start-up, schedules), with a session of its own for the state.
	 */
	public FakeHttpRequest() {
		// Each request made this way gets a new session instance of its own.
		this(new FakeHttpSession());
	}

	public FakeHttpRequest(HttpSession session) {
		this.session = session;
	}

	/**
	 * The address this request stands for; a query string after '?' is returned by getQueryString.
	 */
	public void setUrl(String url) {
		this.url = url == null ? "" : url;
	}

	public void setParameter(String name, String value) {
		// Replaces any earlier values of the name; a null value is stored as a one-element array
		// holding null, so getParameter gives null while getParameterValues does not.
		parameters.put(name, new String[] { value });
	}

	public void setServletPath(String servletPath) {
		this.servletPath = servletPath;
	}

	public void setOriginalRequest(HttpServletRequest originalRequest) {
		this.originalRequest = originalRequest;
	}

	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null ? null : values[0];
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public Map<String, String[]> getParameterMap() {
		// A read-only view of the live map: later setParameter calls show through it, but callers
		// cannot change it.
		return Collections.unmodifiableMap(parameters);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object value) {
		// Storing null acts as removeAttribute, so getAttributeNames never lists a name whose
		// value is null.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public HttpSession getSession() {
		return session;
	}

	/**
	 * The session given to the constructor; none is created.
	 */
	public HttpSession getSession(boolean create) {
		return session;
	}

	/**
	 * With a null session there is no id, and isRequestedSessionIdValid reports false.
	 */
	public String getRequestedSessionId() {
		return session == null ? null : session.getId();
	}

	public boolean isRequestedSessionIdValid() {
		return session != null;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public String changeSessionId() {
		// The id is never changed; the current one is returned as it is.
		return getRequestedSessionId();
	}

	public ServletContext getServletContext() {
		return session == null ? null : session.getServletContext();
	}

	public String getMethod() {
		return "POST";
	}

	public String getRequestURI() {
		// Example: url "/run/job?id=7" gives URI "/run/job" here and query "id=7" in
		// getQueryString; a url without '?' is its own URI, with a null query.
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}

	public StringBuffer getRequestURL() {
		// Only the path, since no scheme, host or port is put before it.
		return new StringBuffer(getRequestURI());
	}

	public String getQueryString() {
		int index = url.indexOf('?');
		return index < 0 ? null : url.substring(index + 1);
	}

	public String getContextPath() {
		return "";
	}

	/**
	 * The path set by setServletPath, or else the whole request URI.
	 */
	public String getServletPath() {
		return servletPath != null ? servletPath : getRequestURI();
	}

	/**
	 * The part of the request URI after the servlet path, or null when there is none.
	 */
	public String getPathInfo() {
		String uri = getRequestURI();
		// Example: servlet path "/run" and URI "/run/job" give "/job"; a URI equal to the servlet
		// path, or not starting with it, gives null.
		if (servletPath == null || !uri.startsWith(servletPath) || uri.length() == servletPath.length())
			return null;
		return uri.substring(servletPath.length());
	}

	public String getPathTranslated() {
		return null;
	}

	public String getHeader(String name) {
		// Each header getter defers to the original request when one is set; without it a single
		// value is null, enumerations are empty and the numeric forms return -1.
		return originalRequest == null ? null : originalRequest.getHeader(name);
	}

	public Enumeration<String> getHeaders(String name) {
		return originalRequest == null ? Collections.<String>emptyEnumeration() : originalRequest.getHeaders(name);
	}

	public Enumeration<String> getHeaderNames() {
		return originalRequest == null ? Collections.<String>emptyEnumeration() : originalRequest.getHeaderNames();
	}

	public long getDateHeader(String name) {
		return originalRequest == null ? -1 : originalRequest.getDateHeader(name);
	}

	public int getIntHeader(String name) {
		return originalRequest == null ? -1 : originalRequest.getIntHeader(name);
	}

	public Cookie[] getCookies() {
		return originalRequest == null ? null : originalRequest.getCookies();
	}

	public Locale getLocale() {
		// Without an original request the JVM's default locale stands in, also as the only entry
		// that getLocales yields.
		return originalRequest == null ? Locale.getDefault() : originalRequest.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return originalRequest == null ? Collections.enumeration(Collections.singletonList(Locale.getDefault()))
				: originalRequest.getLocales();
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		// Any name is taken without a check, so this never throws UnsupportedEncodingException.
		this.characterEncoding = env;
	}

	public int getContentLength() {
		// -1 means the length is unknown, as there is no body.
		return -1;
	}

	public long getContentLengthLong() {
		return -1;
	}

	public String getContentType() {
		return null;
	}

	/**
	 * There is no body; the stream is at its end.
	 */
	public ServletInputStream getInputStream() throws IOException {
		// Each call returns a new stream that is already at its end: read gives -1 and a read
		// listener is ignored.
		return new ServletInputStream() {
			public int read() {
				return -1;
			}

			public boolean isFinished() {
				return true;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(javax.servlet.ReadListener readListener) {
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		// An empty reader, so the first readLine returns null.
		return new BufferedReader(new StringReader(""));
	}

	/**
	 * These fixed values make the request look as if it came from and reached the local host on
	 * port 80 over plain HTTP.
	 */
	public String getProtocol() {
		return "HTTP/1.1";
	}

	public String getScheme() {
		return "http";
	}

	public boolean isSecure() {
		return false;
	}

	public String getServerName() {
		return "localhost";
	}

	public int getServerPort() {
		return 80;
	}

	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	public String getRemoteHost() {
		return "localhost";
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalName() {
		return "localhost";
	}

	public String getLocalAddr() {
		return "127.0.0.1";
	}

	public int getLocalPort() {
		return 80;
	}

	/**
	 * There is no container to dispatch to; a caller that forwards overrides this.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Deprecated
	public String getRealPath(String path) {
		// Resolved through the session's servlet context, so there is no real path without a
		// session or context.
		ServletContext context = getServletContext();
		return context == null ? null : context.getRealPath(path);
	}

	public String getAuthType() {
		return null;
	}

	/**
	 * No user is attached: the remote user and principal are null and no role matches.
	 */
	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	public void login(String username, String password) throws ServletException {
		// Login always throws, while logout does nothing and never throws.
		throw new ServletException("login is not supported");
	}

	public void logout() throws ServletException {
	}

	public Collection<Part> getParts() throws IOException, ServletException {
		// With no multipart body there are no parts, and any single part is null.
		return Collections.emptyList();
	}

	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new ServletException("upgrade is not supported");
	}

	/**
	 * Each call that would start or fetch async processing throws; isAsyncStarted and
	 * isAsyncSupported report false.
	 */
	public AsyncContext startAsync() throws IllegalStateException {
		throw new IllegalStateException("async is not supported");
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
			throws IllegalStateException {
		throw new IllegalStateException("async is not supported");
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("async is not supported");
	}

	public DispatcherType getDispatcherType() {
		// Reported as a direct request, never as a forward or include.
		return DispatcherType.REQUEST;
	}
}
