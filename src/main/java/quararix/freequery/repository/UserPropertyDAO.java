/*
 * Queries UserProperty rows by name, by expression pattern or by data source id. getPropertyByName
 * wraps a found row in a UserPropertyBO.
 */
package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.freequery.client.userproperty.UserPropertyBO;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class UserPropertyDAO extends AbstractDAO<UserProperty, String> {
	
	UserPropertyDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public UserProperty getByName(String name){
		return findByNamedQueryUnique("UserProperty.getByName", new Object[] { name });
	}
	
	/**
	 * Returns null when no property has that name, and otherwise a business object built from the
	 * row.
	 */
	public UserPropertyBO getPropertyByName(String propertyName){
		UserProperty up = this.getByName(propertyName);
		if(up == null)
			return null;
		return new UserPropertyBO(up);
	}
	
	/**
	 * The key is bound unchanged into LIKE, so the caller must supply any % wildcards. The query
	 * is marked cacheable, so repeated lookups can be served from Hibernate's query cache.
	 */
	public List<UserProperty> findObjectsByExpressionKey(String key){
		Query q = (Query) daoModule.createQuery("from UserProperty p where p.expression like ?");
		q.setString(0, key);
		q.setCacheable(true);
		return q.list();
	}
	
	public List<UserProperty> findObjectsByDsID(String dsid){
		return findByNamedQuery("UserProperty.findObjectsByDsID", new Object[]{dsid});
	}
}
