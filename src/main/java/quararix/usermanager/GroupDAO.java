/*
 * Singleton data-access object for Group entities. Each finder passes its arguments in order to a
 * named query through the inherited AbstractDAO helpers. It returns either one unique match or a
 * list.
 */
package quararix.usermanager;

import java.util.List;

import quararix.repository.AbstractDAO;

public class GroupDAO extends AbstractDAO<Group, String> {

	/**
	 * Built eagerly when the class loads. The constructor asks UserManagerModule for its DAO
	 * module, so that module must be available before this class is first touched.
	 */
	private static GroupDAO instance = new GroupDAO();

	public static GroupDAO getInstance() {
		return instance;
	}

	GroupDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}

	public Group getByName(String groupName) {
		return findByNamedQueryUnique(
				"Group.getByName", new Object[] { groupName });
	}

	public Group getByAlias(String groupAlias) {
		return findByNamedQueryUnique(
				"Group.getByAlias", new Object[] { groupAlias });
	}
	
	public List<Group> getByCode(String code) {
		return findByNamedQuery("Group.getByCode", new Object[] { code });
	}
	
	public List<Group> search(String key) {
		// The key fills three positional parameters. For key "ab", the first two get "%ab%"
		// (substring match) and the third gets "ab" unchanged. A null key is concatenated as
		// "%null%".
		return findByNamedQuery("Group.search", new Object[]{"%"+key+"%","%"+key+"%",key});
	}

	public List<Group> getRoot() {
		return findByNamedQuery(
				"Group.getRoot", new Object[] {});
	}

	public List<Group> getByParentGroup(Group group) {
		return findByNamedQuery(
				"Group.getByParentGroup", new Object[] { group });
	}


}
