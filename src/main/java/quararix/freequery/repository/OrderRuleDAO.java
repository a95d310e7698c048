/*
 * Reads order rules through the named queries declared on OrderRule: one rule by name or by alias
 * through unique lookups, and all the rules of one data source as a list sorted by alias.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class OrderRuleDAO extends AbstractDAO<OrderRule, String> {

	OrderRuleDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public OrderRule getOrderRuleByName(String name) {
		return findByNamedQueryUnique("OrderRule.getByName", new Object[] { name });
	}

	public OrderRule getOrderRuleByAlias(String alias) {
		return findByNamedQueryUnique("OrderRule.getByAlias", new Object[] { alias });
	}

	public List<OrderRule> getAllOrderRuleByDataSourceId(String dataSourceId) {
		return findByNamedQuery("OrderRule.getByDataSourceId", new Object[] { dataSourceId });
	}
}
