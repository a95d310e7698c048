/*
 * Decides from a URI whether GZIPFilter may cache the compressed response.
 */
package quararix.freequery.filter;

public interface GZipCacheMatcher {
	public boolean match(String url);
}
