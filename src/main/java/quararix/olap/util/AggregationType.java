package quararix.olap.util;

/**
 * How a subtotal aggregates the cells it covers. Stored and written by name.
 */
public enum AggregationType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	SUM, AVG, MAX, MIN, COUNT
}
