/*
 * Data access for PublishCatalogOrder rows with the composite key type, using the free-query
 * module's DAO module. It reads all order entries of a user through a named query, and
 * bulk-deletes them with HQL either for one user and type or for the whole user.
 */
package quararix.freequery.publish;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class PublishCatalogOrderDAO extends AbstractDAO<PublishCatalogOrder, PublishCatalogOrderKey> {

	public PublishCatalogOrderDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<PublishCatalogOrder> getByUserId(String userId){
		return findByNamedQuery("PublishCatalogOrder.getByUser", new Object[]{userId});
	}
	
	/**
	 * Removes a user's entries of one type only, leaving the other types' orderings in place.
	 */
	public void deleteByUserAndType(String userId, String type) {
		String hql = "delete from PublishCatalogOrder p where p.userId = :userId and p.type = :type";
		Query query = (Query)daoModule.createQuery(hql);
		query.setParameter("userId", userId);
		query.setParameter("type", type);
		query.executeUpdate();
	}
	
	/**
	 * Removes every entry of the user, whatever its type.
	 */
	public void deleteByUser(String userId) {
		String hql = "delete from PublishCatalogOrder p where p.userId = :userId";
		Query query = (Query)daoModule.createQuery(hql);
		query.setParameter("userId", userId);
		query.executeUpdate();
	}
}
