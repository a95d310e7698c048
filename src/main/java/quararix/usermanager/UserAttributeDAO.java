/*
 * Gives data access for user extension attributes through one shared instance. That instance is
 * built when the class loads, using the DAO module of UserManagerModule, so that module must be
 * ready first. Lookups and deletion by user go through named queries of UserAttribute.
 */
package quararix.usermanager;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.user.IExtensionAttribute;

public class UserAttributeDAO extends AbstractDAO<UserAttribute, UserAttributeKey> {
	private static UserAttributeDAO instance = new UserAttributeDAO();

	public static UserAttributeDAO getInstance() {
		return instance;
	}

	UserAttributeDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}

	public int deleteByUserId(String userId) {
		return this.executeNamedQuery("UserAttribute.deleteByUserId", new Object[] { userId });
	}

	@SuppressWarnings({ "unchecked" })
	public List<? extends IExtensionAttribute> getByUser(String userId) {
		return (List<? extends IExtensionAttribute>) this.findByNamedQuery("UserAttribute.getByUser",
				new Object[] { userId });
	}
}
