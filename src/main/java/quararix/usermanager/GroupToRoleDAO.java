/*
 * Singleton data-access object for GroupToRole link entities, using only the inherited AbstractDAO
 * operations.
 */
package quararix.usermanager;

import quararix.repository.AbstractDAO;

public class GroupToRoleDAO extends AbstractDAO<GroupToRole, String> {

	private static GroupToRoleDAO instance = new GroupToRoleDAO();

	public static GroupToRoleDAO getInstance() {
		return instance;
	}

	GroupToRoleDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}
}
