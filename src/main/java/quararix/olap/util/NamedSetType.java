package quararix.olap.util;

/**
 * Where a named set belongs: to its cube (GLOBAL, shared by the cube's reports) or to one report (LOCAL). Stored and written by name.
 */
public enum NamedSetType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	GLOBAL, LOCAL
}
