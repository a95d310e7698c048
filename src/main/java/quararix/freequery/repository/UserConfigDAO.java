/*
 * Returns every UserConfig of one user through the UserConfig.getByUser named query, with the user
 * id as its only positional parameter.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class UserConfigDAO extends AbstractDAO<UserConfig, UserConfigKey>{

	UserConfigDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<UserConfig> getByUser(String userId){
		return findByNamedQuery("UserConfig.getByUser", new Object[]{userId});
	}
}
