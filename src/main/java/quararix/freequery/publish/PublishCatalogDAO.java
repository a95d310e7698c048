/*
 * Data access for PublishCatalog rows keyed by String, run through the free-query module's DAO
 * module. It offers two named-query lookups by theme id, or by theme and catalog id, and a bulk
 * HQL delete of every catalog row whose theme has the given id.
 */
package quararix.freequery.publish;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class PublishCatalogDAO extends AbstractDAO<PublishCatalog, String> {

	public PublishCatalogDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<PublishCatalog> getByThemeId(String themeId){
		return findByNamedQuery("PublishCatalog.getByThemeId", new Object[]{themeId});
	}

	public PublishCatalog getByThemeIdAndCatId(String themeId, String catId) {
		return findByNamedQueryUnique(
				"PublishCatalog.getByThemeIdAndCatId", new Object[]{themeId, catId});
	}
	
	public void deleteByResourceId(Object resourceId) {
		String hql = "delete from PublishCatalog p where p.theme.id = :resourceId";
		Query query = (Query)daoModule.createQuery(hql);
		// String.valueOf turns any id object into text, so a null argument binds the string "null"
		// rather than null.
		query.setParameter("resourceId", String.valueOf(resourceId));
		query.executeUpdate();
	}
}
