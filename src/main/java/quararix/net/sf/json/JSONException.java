/*
 * Unchecked exception that the JSON classes throw for failed lookups, conversions and writes,
 * optionally carrying the cause.
 */
package quararix.net.sf.json;

/**
 * JSON 文本解析、取值或转换出错时抛出的异常。
 * 
 * 
 */
public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
