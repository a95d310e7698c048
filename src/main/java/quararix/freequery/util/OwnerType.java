/*
 * The three kinds of owner: role, group or user.
 */
package quararix.freequery.util;

public enum OwnerType {
	ROLE, GROUP, USER;
}
