package quararix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for HTTP responses.
 */
public class HttpUtil {

	private HttpUtil() {
	}

	/** Sends the file as a download ("attachment") named fileName. */
	public static void setContentDisposition(HttpServletRequest request, HttpServletResponse response,
			String fileName) {
		setContentDisposition(request, response, "attachment", fileName);
	}

	/**
	 * Sets the Content-Disposition header: type is "attachment" (download) or "inline" (shown in the
	 * browser). The name goes in UTF-8 (RFC 5987) with an ASCII fallback for old clients.
	 */
	public static void setContentDisposition(HttpServletRequest request, HttpServletResponse response, String type,
			String fileName) {
		String encoded;
		try {
			// URLEncoder writes a space as '+', which RFC 5987 reads literally, hence %20. For
			// example, "报表 1.xlsx" becomes "%E6%8A%A5%E8%A1%A8%201.xlsx". UTF-8 exists on every
			// JVM, so the catch does not run.
			encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder ascii = new StringBuilder();
		for (char c : fileName.toCharArray())
			ascii.append(c < 0x20 || c > 0x7E || c == '"' || c == '\\' ? '_' : c);
		response.setHeader("Content-Disposition",
				type + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded);
	}
}
