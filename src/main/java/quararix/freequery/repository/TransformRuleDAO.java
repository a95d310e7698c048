/*
 * Data access for TransformRule; most lookups delegate to the entity's named queries with
 * positional arguments, while the key search builds its own query marked cacheable.
 */
package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;


public class TransformRuleDAO extends AbstractDAO<TransformRule, String> {

	TransformRuleDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<TransformRule> getAllTransformRules(){
		
		// Passes no parameters because the getAll query filters only on the id prefix.
		return findByNamedQuery("TransformRule.getAll", new Object[] { });
		
	}
	
	public List<TransformRule>  getTransformRuleByDataSourceId(String dataSourceId){
		return findByNamedQuery("TransformRule.getByDataSourceId", new Object[] { dataSourceId });
	}

	/**
	 * Expects at most one rule per name across all data sources.
	 */
	public TransformRule  getTransformRuleByName(String ruleName){
		return findByNamedQueryUnique("TransformRule.getByName", new Object[] {ruleName });
	}
	
	public TransformRule getTransformRuleByAlias(String ruleAlias) {
		return findByNamedQueryUnique("TransformRule.getByAlias", new Object[] { ruleAlias });
	}
	
	public List<TransformRule> findObjectsByKey(String key) {
		// Same text as the findObjectsByKey named query but marked for the query cache, so
		// repeated searches for one key can reuse results; the key is bound as-is, so callers add
		// any % wildcards.
		Query q = (Query) daoModule.createQuery("from TransformRule u where u.ruleValue like ?");
		q.setString(0, key);
		q.setCacheable(true);
		return q.list();
	}
	
	public List<TransformRule> findObjectsByDsID(String dsid) {
		return findByNamedQuery("TransformRule.findObjectsByDsID", new Object[] { dsid });
	}
}
