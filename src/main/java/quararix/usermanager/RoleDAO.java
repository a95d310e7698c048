/*
 * Singleton data-access object for Role entities. It offers lookups by name, alias, alias within a
 * group, and substring match, each going through a named query defined on Role.
 */
package quararix.usermanager;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.user.IRole;

public class RoleDAO extends AbstractDAO<Role, String> {

	private static RoleDAO instance = new RoleDAO();

	public static RoleDAO getInstance() {
		return instance;
	}

	RoleDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}

	public Role getByName(String roleName) {
		return findByNamedQueryUnique("Role.getByName", new Object[] { roleName });
	}
	
	/**
	 * Returns a list because an alias may repeat across groups. Pairing it with a group id, as
	 * getByAliasAndGroupId does, gives a unique result.
	 */
	public List<? extends IRole> getByAlias(String roleAlias) {
		return findByNamedQuery("Role.getByAlias", new Object[] { roleAlias });
	}

	public List<? extends IRole> likeName(String name) {
		// Name "adm" becomes "%adm%" for both the name and the alias parameter, so a substring
		// match in either field qualifies.
		return findByNamedQuery("Role.likeName", new Object[] { "%" + name + "%", "%" + name + "%" });
	}

	public Role getByAliasAndGroupId(String alias, String groupId) {
		return findByNamedQueryUnique("Role.getByAliasAndGroup", new Object[] { alias, groupId });
	}
}
