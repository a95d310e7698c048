package quararix.usermanager.auth;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * customized synchronization interface, implement the interface when synchronization supported
 * 
 * 
 */

public interface IUserSynchronization {

	/**
	 * configure the authentication, invoked only once when service launchs
	 * 
	 * @param ctx
	 *            servlet context
	 * @throws IOException
	 *             when loading configure files of authentication fails
	 */
	public void config(ServletContext ctx) throws IOException;

	/**
	 * return the root groups in an authentication method, return null when groups are not supported
	 * 
	 * @return group list
	 * @throws IOException
	 *             when fails
	 */
	public List<GroupInfo> getRootGroups() throws IOException;

	/**
	 * Receives the parent GroupInfo itself, not a name string, so an implementation can read any
	 * of its fields. An implementation may return null.
	 */
	public List<GroupInfo> getSubGroups(GroupInfo parentGroupName) throws IOException;

	/**
	 * return users of a group
	 * 
	 * @param group
	 * @return
	 * @throws IOException
	 */
	public abstract List<UserInfo> getUsersOfGroup(GroupInfo group) throws IOException;

	/**
	 * return all roles in authentication method
	 * 
	 * @return role list
	 * @throws IOException
	 *             unable to connect to service
	 */
	public List<RoleInfo> getAllRoles() throws IOException;

	/**
	 * check if role attribute need to synchronize to quararix
	 * 
	 * @param role
	 * @return
	 * @throws IOException
	 */
	public boolean shallRoleSynchronize(RoleInfo role) throws IOException;

	/**
	 * return GroupInfo List through user name
	 * 
	 * @return group list
	 */
	public List<GroupInfo> getGroupsOfUser(String userName) throws IOException;

}
