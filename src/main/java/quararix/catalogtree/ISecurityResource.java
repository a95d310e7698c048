/*
 * A securable item: identity, folder flag, and its assigned permissions as XML.
 */
package quararix.catalogtree;

public interface ISecurityResource {
	boolean isFolder();
	String getId();
	String getName();
	String getAlias();
	String getAssignedPermissionXML();
}
