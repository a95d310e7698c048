/*
 * Fixed set of three search kinds, with no behavior of their own.
 */
package quararix.freequery.util;

public enum SearchType {
	QUERYBROWSER, QUERYDESIGNER, SYSTEMMANAGER,
}
