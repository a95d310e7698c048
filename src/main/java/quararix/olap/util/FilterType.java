package quararix.olap.util;

/**
 * What a query filter compares: the members' captions, one of their properties, or a measure's value. Stored and written by name.
 */
public enum FilterType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	CAPTION, PROPERTY, MEASURE
}
