/*
 * Data access for JumpRule entities by String id, adding a lookup of all rules.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class JumpRuleDAO extends AbstractDAO<JumpRule, String> {

	JumpRuleDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}	
	/**
	 * 获得跳转配置
	 */
	public List<JumpRule> getJumpRuleAll() {
		List<JumpRule> lst = null;
		// Uses the named query declared on JumpRule, so rules come back ordered by alias.
		lst = findByNamedQuery("JumpRule.getAll");
		return lst;
	}
}
