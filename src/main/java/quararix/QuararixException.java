package quararix;

/**
 * The exception the modules throw: it carries an error code (a constant of one of the modules' error-code
 * enums, whose toString gives the message) and a detail text.
 */
public class QuararixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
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

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		return detail == null ? super.getMessage() : super.getMessage() + ": " + detail;
	}
}
