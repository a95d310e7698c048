package quararix.freequery.filter;

/**
 * A gzipped response body kept by the gzip filter, with its content type.
 */
public class GzipCache {
	private final String contentType;
	private final byte[] buff;

	public GzipCache(String contentType, byte[] buff) {
		this.contentType = contentType;
		this.buff = buff;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The array itself is returned, not a copy, so callers must not change it.
	 */
	public byte[] getBuff() {
		return buff;
	}
}
