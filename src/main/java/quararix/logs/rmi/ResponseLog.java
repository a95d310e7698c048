package quararix.logs.rmi;

/**
 * The answer to one remote call as the trace logs record it. The log handlers swap its text to write
 * it with and without the answer's data.
 */
public class ResponseLog implements IResponseLog {
	/**
	 * The HTTP status code, e.g. 200 or 500.
	 */
	private int status;
	private String responseText;
	private String contentType;
	/**
	 * An int, so a length beyond Integer.MAX_VALUE bytes cannot be held.
	 */
	private int contentLength;
	private String characterEncoding;
	private long duration;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Milliseconds from the start of the request to the answer.
	 */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
