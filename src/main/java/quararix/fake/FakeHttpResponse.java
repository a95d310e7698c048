/*
 * Keeps a servlet's status, headers, content type and cookies in memory, while body bytes pass
 * straight through to the OutputStream given at construction. The byte stream and the writer are
 * each created on first request and reused after that. The writer wraps the byte stream using the
 * character encoding in effect at that moment, so setContentType or setCharacterEncoding must come
 * before getWriter to have any effect. Header names are stored lower-cased, so lookups ignore case
 * and getHeaderNames returns lower-case names.
 */
package quararix.fake;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a call made inside the server (the local client connector): the body goes into the
 * given stream; the status, the headers and the content type are kept in memory.
 */
public class FakeHttpResponse implements HttpServletResponse {
	private final OutputStream out;
	/**
	 * Keys are lower-cased names; the LinkedHashMap keeps first-insertion order, and replacing a
	 * key through setHeader does not move it.
	 */
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
	private final List<Cookie> cookies = new ArrayList<Cookie>();
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	private int status = SC_OK;
	private String contentType;
	/**
	 * Used by getWriter unless changed first by setCharacterEncoding or by a charset in
	 * setContentType.
	 */
	private String characterEncoding = "UTF-8";
	private Locale locale = Locale.getDefault();
	/**
	 * Becomes true on the first body write, flushBuffer, sendError or sendRedirect; reset never
	 * clears it.
	 */
	private boolean committed;

	public FakeHttpResponse(OutputStream out) {
		this.out = out;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// Created once, so the writer and any direct callers of this method write through the same
		// stream to out.
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					// Set before the write, so a write that throws still leaves the response
					// committed.
					committed = true;
					out.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					committed = true;
					out.write(b, off, len);
				}

				public void flush() throws IOException {
					out.flush();
				}

				// Writes block on out directly, so the stream is always ready and the listener is
				// ignored.
				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return outputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), characterEncoding), true);
		return writer;
	}

	public void flushBuffer() throws IOException {
		// Flushes the encoder first so its pending characters reach out before out itself is
		// flushed.
		if (writer != null)
			writer.flush();
		out.flush();
		committed = true;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void resetBuffer() {
	}

	/**
	 * Character encoding, cookies, the committed flag and already-created streams stay as they
	 * were.
	 */
	public void reset() {
		headers.clear();
		status = SC_OK;
		contentType = null;
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return 0;
	}

	public void setStatus(int sc) {
		status = sc;
	}

	@Deprecated
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	public int getStatus() {
		return status;
	}

	public void sendError(int sc, String msg) throws IOException {
		// The message is dropped and no error body is written.
		status = sc;
		committed = true;
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendRedirect(String location) throws IOException {
		// Sends a 302 status; the location is stored unchanged, since encodeRedirectURL does not
		// alter URLs.
		status = SC_MOVED_TEMPORARILY;
		setHeader("Location", location);
		committed = true;
	}

	public void setContentType(String type) {
		contentType = type;
		// A null type clears contentType but keeps the current encoding.
		if (type != null) {
			// Matched case-insensitively but cut from the original text: "text/html;
			// Charset=ISO-8859-1" gives the encoding "ISO-8859-1", everything after "charset="
			// trimmed.
			int index = type.toLowerCase().indexOf("charset=");
			if (index >= 0)
				characterEncoding = type.substring(index + "charset=".length()).trim();
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setCharacterEncoding(String charset) {
		characterEncoding = charset;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setContentLength(int len) {
		setIntHeader("Content-Length", len);
	}

	public void setContentLengthLong(long len) {
		setHeader("Content-Length", String.valueOf(len));
	}

	public void setLocale(Locale loc) {
		locale = loc;
	}

	public Locale getLocale() {
		return locale;
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name.toLowerCase());
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name.toLowerCase());
		// The first value, or null when the name was never set.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name.toLowerCase());
		// Returns a copy, so callers cannot change the stored values.
		return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<String>(headers.keySet());
	}

	public void setHeader(String name, String value) {
		// Replaces every earlier value of the name with this single one.
		List<String> values = new ArrayList<String>();
		values.add(value);
		headers.put(name.toLowerCase(), values);
	}

	public void addHeader(String name, String value) {
		List<String> values = headers.get(name.toLowerCase());
		// The first add goes through setHeader; later adds append in call order.
		if (values == null)
			setHeader(name, value);
		else
			values.add(value);
	}

	public void setDateHeader(String name, long date) {
		// Stored as the decimal milliseconds, not as an HTTP date.
		setHeader(name, String.valueOf(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, String.valueOf(date));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public String encodeURL(String url) {
		// URLs are never rewritten with a session id.
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	@Deprecated
	public String encodeUrl(String url) {
		return url;
	}

	@Deprecated
	public String encodeRedirectUrl(String url) {
		return url;
	}
}
