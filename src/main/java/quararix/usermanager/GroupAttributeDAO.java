/*
 * Eagerly created singleton DAO for group attributes. It is built on the user manager module's DAO
 * module, and getByGroup runs the named query that returns every attribute row of one group.
 */
package quararix.usermanager;

import java.util.List;

import quararix.repository.AbstractDAO;

public class GroupAttributeDAO extends AbstractDAO<GroupAttribute, GroupAttributeKey> {
    
    /**
     * Built when the class loads, so UserManagerModule must already supply its DAO module by then.
     */
    private static GroupAttributeDAO instance = new GroupAttributeDAO(); 
	
	public static GroupAttributeDAO getInstance(){
		return instance;
	}
	
	GroupAttributeDAO(){
		super(UserManagerModule.getInstance().getDaoModule());
	}
	
	@SuppressWarnings("unchecked")
	public List<GroupAttribute> getByGroup(String groupId){
		// Binds the group id to the query's single positional parameter.
		return findByNamedQuery("GroupConfig.getByGroup", new Object[]{groupId});
	}
	
}
