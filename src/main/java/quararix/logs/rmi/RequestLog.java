/*
 * Copies one servlet request into a record that keeps no link to the request: the constructor
 * reads every field once, so the record still holds those values after the container recycles or
 * closes the request. Headers and parameters are flattened into string maps, one entry per name,
 * in the order the request listed them. The getters only return what the constructor stored.
 */
package quararix.logs.rmi;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One remote call's request as the trace logs record it, copied from the servlet request when the
 * call starts.
 */
public class RequestLog implements IRequestLog {
	private final String method;
	private final String scheme;
	private final String protocol;
	private final String uri;
	private final String remoteAddr;
	private final int remotePort;
	private final String serverName;
	private final int serverPort;
	private final String localAddr;
	private final int localPort;
	private final String characterEncoding;
	private final long start;
	/**
	 * LinkedHashMap keeps the names in the order the request gave them, so the logged record lists
	 * them in that order.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestLog(HttpServletRequest request, long start) {
		method = request.getMethod();
		scheme = request.getScheme();
		protocol = request.getProtocol();
		uri = request.getRequestURI();
		remoteAddr = request.getRemoteAddr();
		remotePort = request.getRemotePort();
		serverName = request.getServerName();
		serverPort = request.getServerPort();
		localAddr = request.getLocalAddr();
		localPort = request.getLocalPort();
		characterEncoding = request.getCharacterEncoding();
		this.start = start;
		// The servlet API may return null here when the container hides header names; the loop
		// then leaves headers empty.
		for (Enumeration<String> e = request.getHeaderNames(); e != null && e.hasMoreElements();) {
			String name = e.nextElement();
			// getHeader returns only the first value of a repeated header.
			headers.put(name, request.getHeader(name));
		}
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] values = entry.getValue();
			// Repeated parameters are joined: ?a=1&a=2 is stored as "1,2".
			params.put(entry.getKey(), values.length == 1 ? values[0] : String.join(",", values));
		}
	}

	public String getMethod() {
		return method;
	}

	public String getScheme() {
		return scheme;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getURI() {
		return uri;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public long getStart() {
		return start;
	}

	/**
	 * Callers get the stored map itself, not a copy.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
