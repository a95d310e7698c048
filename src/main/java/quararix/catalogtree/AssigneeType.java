/*
 * Kinds of party a permission or ownership can be assigned to.
 */
package quararix.catalogtree;

public enum AssigneeType{
	USER, ROLE, GROUP
}
