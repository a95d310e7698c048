/*
 * A party that permissions or ownership name, identified by id and kind.
 */
package quararix.catalogtree;

public interface IAssignee {
	String getId();
	String getName();
	String getAlias();
	AssigneeType getType();
}
