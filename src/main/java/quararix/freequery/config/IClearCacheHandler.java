/*
 * Callback that ConfigService.clearCache runs after clearing its own caches.
 */
package quararix.freequery.config;

public interface IClearCacheHandler {
	public void clear();
}
