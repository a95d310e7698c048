/*
 * The password and name of a user, as getLocalUserInfo returns them.
 */
package quararix.usermanager;

public interface IUserInfo {
	public String getPassword();
	
	public String getName();
}
