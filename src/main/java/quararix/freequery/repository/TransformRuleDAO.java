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
		
		List<TransformRule> lst = findByNamedQuery("TransformRule.getAll", new Object[] { });
		return lst;
		
	}
	
	public List<TransformRule>  getTransformRuleByDataSourceId(String dataSourceId){
		List<TransformRule> rules = findByNamedQuery("TransformRule.getByDataSourceId", new Object[] { dataSourceId });
		return rules;
	}

	public TransformRule  getTransformRuleByName(String ruleName){
		TransformRule rule = findByNamedQueryUnique("TransformRule.getByName", new Object[] {ruleName });
		return rule;
	}
	
	public TransformRule getTransformRuleByAlias(String ruleAlias) {
		TransformRule rule = findByNamedQueryUnique("TransformRule.getByAlias", new Object[] { ruleAlias });
		return rule;
	}
	
	public List<TransformRule> findObjectsByKey(String key) {
		Query q = (Query) daoModule.createQuery("from TransformRule u where u.ruleValue like ?");
		q.setString(0, key);
		q.setCacheable(true);
		return q.list();
	}
	
	public List<TransformRule> findObjectsByDsID(String dsid) {
		List<TransformRule> rules = findByNamedQuery("TransformRule.findObjectsByDsID", new Object[] { dsid });
		return rules;
	}
}
