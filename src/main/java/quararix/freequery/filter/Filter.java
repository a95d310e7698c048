package quararix.freequery.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base of the HTTP filters of this package: it keeps the filter configuration, hands HTTP requests
 * to {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)} and wraps its checked
 * exceptions in a ServletException.
 */
public abstract class Filter implements javax.servlet.Filter {

	protected FilterConfig filterConfig;

	/**
	 * This is final so filterConfig is always set before doInit runs; any failure there stops the
	 * filter from starting.
	 */
	public final void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		try {
			doInit();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public final void destroy() {
		doDestroy();
	}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		try {
			// Requests must be HTTP ones, because the casts fail otherwise.
			doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected abstract void doInit() throws Exception;

	protected abstract void doDestroy();

	protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception;

	protected abstract boolean acceptsGzipEncoding(HttpServletRequest request);

	/**
	 * @return whether the request is included by another one (RequestDispatcher.include): its output
	 *         is part of the including response
	 */
	protected boolean isIncluded(HttpServletRequest request) {
		return request.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI) != null;
	}

	/**
	 * @return whether the request's Accept-Encoding header names the encoding
	 */
	protected boolean acceptsEncoding(HttpServletRequest request, String name) {
		String header = request.getHeader("Accept-Encoding");
		// A plain substring test on the raw header, so "gzip" also matches "x-gzip".
		return header != null && header.indexOf(name) != -1;
	}
}
