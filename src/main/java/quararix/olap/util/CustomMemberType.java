package quararix.olap.util;

/**
 * Where a custom member belongs: to its cube (GLOBAL, shared by the cube's reports) or to one report (LOCAL). Stored and written by name.
 */
public enum CustomMemberType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	GLOBAL, LOCAL
}
