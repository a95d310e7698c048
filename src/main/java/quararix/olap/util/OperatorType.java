package quararix.olap.util;

/**
 * How a query filter compares with its definition (between takes both definitions). Stored and written by name.
 */
public enum OperatorType {
	/**
	 * Renaming a constant breaks values already stored under the old name.
	 */
	EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, BETWEEN, CONTAINS, NOT_CONTAINS, BEGINS_WITH, ENDS_WITH
}
