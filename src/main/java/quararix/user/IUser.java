/*
 * Read-only view of a user: identity, names, enabled flag and keyed attributes.
 */
package quararix.user;

public interface IUser {
	public String getId();

	public String getName();
	
	public String getAlias();

	public String getDesc();
	
	public boolean isEnabled();

	public Object getAttribute(String key);
}
