package quararix;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The exception the modules throw: it carries an error code (a constant of one of the modules' error-code
 * enums, whose toString gives the message) and a detail text.
 */
public class QuararixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
		// String.valueOf gives "null" for a null code instead of throwing; otherwise the message
		// is the enum's toString.
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(String.valueOf(errorCode), cause);
		this.errorCode = errorCode;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Returns this so the detail can be added inside a throw expression.
	 */
	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	/**
	 * The message of the error code, without the detail.
	 */
	public String getMsg() {
		return String.valueOf(errorCode);
	}

	public String getStackTraceInfo() {
		StringWriter writer = new StringWriter();
		printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	@Override
	public String getMessage() {
		// With a detail, this gives "<code message>: <detail>", for example the message followed
		// by ": " and a node id; getMsg leaves the detail out.
		return detail == null ? super.getMessage() : super.getMessage() + ": " + detail;
	}
}
