/*
 * Read-only view of a record that links a group id and a user id.
 */
package quararix.user;

public interface IGroupExp {
	public String getId();

	public String getGroupid();

	public String getUserid();

	public String getType();

	public String getOperate();
}
