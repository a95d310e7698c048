/*
 * A role assigned to a group, given by its id and object, with the isDescend flag.
 */
package quararix.usermanager;

import quararix.user.IRole;

public interface IRoleForGroup {
	public String getRoleId();
	public IRole getRole();
	public boolean isDescend();
}
