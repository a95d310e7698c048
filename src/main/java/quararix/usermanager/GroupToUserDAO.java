/*
 * Singleton data-access object for GroupToUser link entities, using only the inherited AbstractDAO
 * operations.
 */
package quararix.usermanager;

import quararix.repository.AbstractDAO;

public class GroupToUserDAO extends AbstractDAO<GroupToUser, String>{

	private static GroupToUserDAO instance = new GroupToUserDAO();

	public static GroupToUserDAO getInstance() {
		return instance;
	}

	GroupToUserDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}
}
