package quararix.olap.util;

/**
 * The kind of a cube's dimension. Stored and written by name.
 */
public enum DimensionType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	STANDARD, TIME, MEASURE
}
