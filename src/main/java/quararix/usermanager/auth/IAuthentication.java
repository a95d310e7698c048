package quararix.usermanager.auth;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * customized authentication interface, implement the interface to add new authentication. the ways to add new
 * authentication method: <li>write and implement class for authentication <li>add authentication configuration to
 * authenticationCfg.xml in QUARARIX_HOME\WEB-INF
 * 
 * 
 */

public interface IAuthentication {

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
	 * 是否在用户管理中校验用户
	 * 
	 * @param userName
	 * @return whether to validate user within Quararix, return false if validated by third party, return true
	 *         otherwise;
	 */
	public boolean shallUserValidateInAuthentication(String userName) throws IOException;

	/**
	 * user name with password up to rules of authentication method, return true if validated, return false otherwise
	 * 
	 * @param userName
	 *            user name
	 * @param password
	 *            password
	 */
	public boolean isPasswordValidate(String userName, String password) throws IOException;

	/**
	 * get user from authentication method throw UserNotExistException when user does not exist
	 * 
	 * @param userName
	 * @return user information
	 * @throws IOException
	 *             when connection to server fails
	 * @throws UserNotExistException
	 *             when user does not in authentication method
	 */
	public UserInfo getUser(String userName) throws IOException, UserNotExistException;

	/**
	 * modify password of a user. The method is not supported when authentication is performed locally
	 * 
	 * @param userName
	 *            user name
	 * @param oldPassword
	 *            old password
	 * @param newPassword
	 *            new password
	 * @return true if successful, false if old password wrong
	 */
	public boolean changePassword(String userName, String oldPassword, String newPassword) throws IOException,
			UnsupportedOperationException;

}
