/*
 * Two filter scopes, LOCAL and GLOBAL, with no attached data or behaviour.
 */
package quararix.freequery.util;

public enum FilterType {
	
	LOCAL,
	GLOBAL
}
