package quararix.olap.util;

/**
 * Whether a role's filter of a hierarchy names the members the role sees (INCLUDE) or those it doesn't (EXCLUDE). Stored and written by name.
 */
public enum HierarchyPuviewFilterType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	INCLUDE, EXCLUDE
}
