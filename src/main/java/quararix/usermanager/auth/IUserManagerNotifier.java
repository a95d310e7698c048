package quararix.usermanager.auth;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

import quararix.user.IRole;

/**
 * customized authentication interface, implement the interface to add new authentication. the ways to add new
 * authentication method: <li>write and implement class for authentication <li>add authentication configuration to
 * authenticationCfg.xml in QUARARIX_HOME\WEB-INF
 * 
 * 
 */

public interface IUserManagerNotifier {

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
	 * save user in authentication method under administrator privileges
	 * 
	 * @param userName
	 *            user name
	 * @throws IOException
	 */
	public void createUser(String userName) throws IOException;

	/**
	 * remove user from authentication method, when user does not exist, nothing will happen
	 * 
	 * @param userName
	 *            user name
	 * @throws IOException
	 *             when unable to connect to authentication server
	 * @throws UnsupportedOperationException
	 *             when process is not allowed in authentication method
	 */
	public void deleteUser(String userName) throws IOException, UnsupportedOperationException;

	/**
	 * modify user information under administrator privileges. An exception will be thrown if user does not exist
	 * 
	 * @param userName
	 *            user name
	 * @throws IOException
	 *             when unable to connect to authentication server
	 * @throws UnsupportedOperationException
	 *             when process is not allowed in authentication method
	 */
	public void updateUser(String userName) throws IOException, UnsupportedOperationException;

	/**
	 * reset password of a user under administrator privileges. An exception will be thrown if user does not exist
	 * 
	 * @param userName
	 *            user name
	 * @param password
	 *            password
	 * @throws IOException
	 *             when unable to connect to authentication server
	 * @throws UnsupportedOperationException
	 *             when process is not allowed in authentication method
	 */
	public void passwordChanged(String userName, String password) throws IOException, UnsupportedOperationException;

	/**
	 * addRoles and delRoles are both passed in one call, so an implementation can apply additions
	 * and removals together.
	 */
	public void assignRolesToUser(String name, List<IRole> addRoles, List<IRole> delRoles) throws Exception;

	/**
	 * Receives group names to add for the named user. Unlike roles, no removal list is passed.
	 */
	public void assignGroupsToUser(String name, List<String> addGroups) throws Exception;

	/**
	 * create group in authentication method under administrator privileges
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @param orgId
	 * @param superGroups
	 * @throws IOException
	 */
	public void createGroup(String name, String alias, String desc, String orgId, String superGroups)
			throws IOException, UnsupportedOperationException;

	/**
	 * remove group from authentication method, when group does not exist, nothing will happen
	 * 
	 * @param name
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void deleteGroup(String name) throws IOException, UnsupportedOperationException;

	/**
	 * modify group information under administrator privileges. An exception will be thrown if group does not exist
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @param superGroups
	 * @throws IOException
	 *             when unable to connect to authentication server
	 * @throws UnsupportedOperationException
	 *             when process is not allowed in authentication method
	 */
	public void updateGroup(String name, String alias, String desc, String orgId, String superGroups)
			throws IOException, UnsupportedOperationException, Exception;

	/**
	 * Each inner list of superRoles holds strings describing one role assignment for the group.
	 * The layout of an inner list is fixed by the caller.
	 */
	public void assignRolesToGroup(String name, List<List<String>> superRoles) throws Exception;

	/**
	 * The third parameter is the role description, matching desc on the group methods.
	 */
	public void createRole(String name, String alias, String des) throws IOException, UnsupportedOperationException;

	public void deleteRole(String name) throws IOException, UnsupportedOperationException;

	public void updateRole(String name, String alias, String des) throws IOException, UnsupportedOperationException;

	/**
	 * superUsers holds the user names to assign to the named role.
	 */
	public void assignUsersToRole(String name, List<String> superUsers) throws Exception;

	/**
	 * type is passed through unchanged with the group id and the two parent paths. Its allowed
	 * values depend on the implementation.
	 */
	public void moveGroup(String fromParentPath, String toParentPath, String groupId, String type) throws IOException,
			UnsupportedOperationException;

}
