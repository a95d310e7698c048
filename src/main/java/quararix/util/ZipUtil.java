package quararix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells file formats apart by their first bytes.
 */
public class ZipUtil {

	/** How many leading bytes isZipField reads; a ZIP file starts with "504B0304" and its version. */
	private static final int HEADER_LENGTH = 10;

	private ZipUtil() {
	}

	/**
	 * The first bytes of the stream as upper-case hex digits (fewer for a shorter stream); a ZIP file
	 * (xlsx, docx) gives "504B0304...". The stream is read and closed.
	 */
	public static String isZipField(InputStream in) throws IOException {
		try {
			byte[] header = new byte[HEADER_LENGTH];
			int len = 0;
			int n;
			// read may return fewer bytes than asked, so loop until 10 bytes or the end of the
			// stream.
			while (len < header.length && (n = in.read(header, len, header.length - len)) > 0)
				len += n;
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < len; i++)
				buff.append(String.format("%02X", header[i] & 0xFF));
			return buff.toString();
		} finally {
			// The stream is closed even when reading throws.
			in.close();
		}
	}
}
