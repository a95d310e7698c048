/*
 * Data access for BusinessAttribute, built on the FreeQueryModule DAO module. Most lookups
 * delegate to the entity's named queries. The expression search builds an ad-hoc cacheable query
 * instead.
 */
package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BusinessAttributeDAO extends AbstractDAO<BusinessAttribute, String> {

	BusinessAttributeDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<BusinessAttribute> findObjectsByExpressionKey(String key)
	{
		// daoModule is inherited from AbstractDAO. The key is bound unchanged, so callers must add
		// % wildcards themselves.
		Query query = (Query) daoModule.createQuery("from BusinessAttribute b where b.expressionText like ?");
		query.setParameter(0, key);
		// Marks the query cacheable, so repeated searches with the same key can be answered from
		// Hibernate's query cache.
		query.setCacheable(true);

		return query.list();
	}

	public List<BusinessAttribute> findObjectsByDsID(String dsid){
		return this.findByNamedQuery("BusinessAttribute.findObjectsByDsID", new Object[] {dsid});
	}

	public List<BusinessAttribute> findObjectsByThemeID(String themeId){
		return  this.findByNamedQuery("BusinessAttribute.findObjectsByThemeID", new Object[]{themeId});
	}

	public List<BusinessAttribute> findObjectsByDataFormat(String Dataformat){
		return  this.findByNamedQuery("BusinessAttribute.findObjectsByDataFormat", new Object[]{Dataformat});
	}

	public List<BusinessAttribute> findByAliasOrName(String objectId, String name, String alias) {
		// The order must match the placeholders, which gives b.name=name or b.name=alias or
		// b.alias=name or b.alias=alias within the object. For example, name "amt" finds an
		// attribute whose alias is "amt".
		return  this.findByNamedQuery("BusinessAttribute.findByAliasOrName", new Object[]{objectId, name, alias, name, alias});
	}
}
