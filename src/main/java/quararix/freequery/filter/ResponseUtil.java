package quararix.freequery.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the gzip filter for the headers and the body of a compressed response.
 */
public final class ResponseUtil {

	/** The size of a gzip stream of no content: its header and trailer. */
	private static final int EMPTY_GZIPPED_CONTENT_SIZE = 20;

	private ResponseUtil() {
	}

	public static void addGzipHeader(HttpServletResponse response) {
		response.setHeader("Content-Encoding", "gzip");
	}

	/**
	 * @return whether the compressed body holds nothing (the page wrote no content)
	 */
	public static boolean shouldGzippedBodyBeZero(byte[] compressedBytes, HttpServletRequest request) {
		// Only the length is checked, and request is not used; any compressed body of exactly 20
		// bytes counts as empty.
		return compressedBytes.length == EMPTY_GZIPPED_CONTENT_SIZE;
	}

	/**
	 * @return whether the status allows no body (204 No Content, 304 Not Modified)
	 */
	public static boolean shouldBodyBeZero(HttpServletRequest request, int statusCode) {
		// The request is not used; only these two statuses count.
		return statusCode == HttpServletResponse.SC_NO_CONTENT || statusCode == HttpServletResponse.SC_NOT_MODIFIED;
	}
}
