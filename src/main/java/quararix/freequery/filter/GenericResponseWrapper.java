package quararix.freequery.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body goes into the given stream instead of the client; the filter that made it
 * writes the body itself (and its length: the wrapper keeps the length the page sets to itself).
 * Headers go to the response; the status is remembered.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {

	private final OutputStream outputStream;
	private ServletOutputStream servletOutputStream;
	private PrintWriter writer;
	/**
	 * Starts at 200, the status a response has when none is set.
	 */
	private int statusCode = SC_OK;

	public GenericResponseWrapper(HttpServletResponse response, final OutputStream outputStream) {
		super(response);
		this.outputStream = outputStream;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// Created once and reused; the writer writes through it too, so both end in outputStream
		// in write order.
		if (servletOutputStream == null) {
			servletOutputStream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					outputStream.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					outputStream.write(b, off, len);
				}

				// isReady is always true, and the write listener is never called.
				public boolean isReady() {
					return true;
				}

				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return servletOutputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true);
		return writer;
	}

	public void setStatus(int code) {
		statusCode = code;
		super.setStatus(code);
	}

	public void sendError(int code) throws IOException {
		statusCode = code;
		super.sendError(code);
	}

	public void sendError(int code, String msg) throws IOException {
		statusCode = code;
		super.sendError(code, msg);
	}

	public void sendRedirect(String location) throws IOException {
		// Recorded as 302, the status sendRedirect sends.
		statusCode = SC_MOVED_TEMPORARILY;
		super.sendRedirect(location);
	}

	public int getStatus() {
		return statusCode;
	}

	/**
	 * The page's length would describe the body before the filter handles it, so it is dropped and
	 * the filter sets the length itself.
	 */
	public void setContentLength(int length) {
	}

	public void setContentLengthLong(long length) {
	}

	public void flushBuffer() throws IOException {
		// The writer's buffered characters must reach outputStream before the underlying response
		// is flushed.
		flush();
		super.flushBuffer();
	}

	/**
	 * Writes out what the writer and the stream still hold.
	 */
	public void flush() throws IOException {
		if (writer != null)
			writer.flush();
		outputStream.flush();
	}
}
