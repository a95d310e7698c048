package quararix.state;

import quararix.user.IUser;

/**
 * The state of one HTTP session, kept in the session attribute "state": the logged-in user and the
 * address the user logged in from.
 */
public interface IState {
	public IUser getUser();

	/**
	 * The address kept at login, which may differ from that of a later request.
	 */
	public String getRemoteAddr();
}
