package quararix.usermanager.auth;

/**
 * Thrown by an authentication when the user it is asked for does not exist there.
 */
public class UserNotExistException extends Exception {

	private static final long serialVersionUID = 2983431765404128375L;

	public UserNotExistException() {
		super();
	}

	/**
	 * @param userName
	 *            the user that does not exist
	 */
	public UserNotExistException(String userName) {
		// The message is the user name alone.
		super(userName);
	}
}
