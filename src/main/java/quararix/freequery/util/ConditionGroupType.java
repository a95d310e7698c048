/*
 * Four combination modes for a condition group: OR, AND, and their negated forms.
 */
package quararix.freequery.util;

public enum ConditionGroupType {

	OR,
	AND,
	NOT_OR,
	NOT_AND
}
