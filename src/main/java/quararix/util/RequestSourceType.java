package quararix.util;

/**
 * Where a logged request came from: the browser plug-in, a phone's browser, or a PC's browser.
 */
public enum RequestSourceType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	PC, PHONE, PLUGIN
}
