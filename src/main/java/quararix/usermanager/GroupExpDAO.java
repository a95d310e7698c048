/*
 * Singleton data-access object for GroupExp records. It deletes by user id and looks up one record
 * by user and group through named queries.
 */
package quararix.usermanager;

import quararix.repository.AbstractDAO;

public class GroupExpDAO extends AbstractDAO<GroupExp, String> {

	private static GroupExpDAO instance = new GroupExpDAO();

	public static GroupExpDAO getInstance() {
		return instance;
	}

	GroupExpDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}
	
	public void deleteByUserid(String userid) {
		// Both queries here append the literal "DATALIMIT" as their last positional parameter,
		// after the caller's ids.
		executeNamedQuery("GroupExp.deleteByUserid", new Object[] { userid, "DATALIMIT"});
	}
	
	public GroupExp getInfoByUserid(String userid, String groupid) {
		return findByNamedQueryUnique(
				"GroupExp.getInfoByUserid", new Object[] { userid, groupid, "DATALIMIT" });
	}
	
}
