/*
 * Caches custom order rules by id in a cache named "OrderRuleBO" and loads them from the
 * order-rule DAO on a miss. Ids that the DAO cannot find are cached as a shared NULL instance, so
 * repeat lookups skip the database. The sort keywords and empty ids never reach the cache. Code
 * that changes a stored rule must call ruleChange so that the next lookup reloads it.
 */
package quararix.freequery.client.orderrule;

import quararix.cache.Cache;
import quararix.cache.CacheBuilder;
import quararix.cache.CacheBuilderFactory;
import quararix.freequery.report.OrderByType;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.OrderRule;
import quararix.util.StringUtil;

/**
 * 排序规则BO对象
 * 
 */
public class OrderRuleBO {

	/**
	 * Sentinel for a rule known not to exist; it is recognised by identity, and its orderRule
	 * stays null.
	 */
	private static OrderRuleBO NULL = new OrderRuleBO();
	private static Cache<String, OrderRuleBO> cache = CacheBuilderFactory.createCacheBuilder().createCache("OrderRuleBO");

	/**
	 * Rebuilds the cache when it is absent or no longer alive. Any old cache registered under the
	 * same name is removed first, and failures of that removal are ignored so that creation still
	 * goes ahead.
	 */
	private static Cache<String, OrderRuleBO> getCache() {
		// 缓存不存在或已失效时重新创建
		if (cache == null || !cache.isAlive()) {
			CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
			try {
				builder.removeCacheByName("OrderRuleBO");
			} catch (Exception ex) {
			}
			cache = builder.createCache("OrderRuleBO");
		}
		return cache;
	}

	private OrderRule orderRule;

	public static OrderRule getOrderRule(String ruleId) {
		// The keywords and an empty id mean built-in or no sorting, so "ASC" returns null without
		// a cache or DAO lookup.
		if (StringUtil.equals(ruleId, "NONE") || StringUtil.equals(ruleId, "ASC")
				|| StringUtil.equals(ruleId, "DESC") || StringUtil.isNullOrEmpty(ruleId)) {
			return null;
		}
		Cache<String, OrderRuleBO> cache = getCache();
		OrderRuleBO ruleBO = cache.get(ruleId);
		// The identity check against NULL must come before the null check, or a cached miss would
		// be read as a rule with a null orderRule.
		if (ruleBO == NULL) {
			return null;
		} else if (ruleBO != null) {
			return ruleBO.getOrderRule();
		} else {
			OrderRule orderRule = FreeQueryDAOFactory.getOrderRuleDAO().load(ruleId);
			if (orderRule == null) {
				// Remembers the miss, so the DAO is not queried again for this id until ruleChange
				// evicts it.
				cache.put(ruleId, NULL);
				return null;
			} else {
				ruleBO = new OrderRuleBO(orderRule);
				cache.put(ruleId, ruleBO);
				return ruleBO.getOrderRule();
			}
		}

	}

	/**
	 * Evicts one id, so the next getOrderRule reloads it from the DAO or caches it again as a
	 * miss.
	 */
	public static void ruleChange(String ruleId) {
		Cache<String, OrderRuleBO> cache = getCache();
		cache.remove(ruleId);
	}

	/**
	 * 判断字段是否是合法的排序方式 非合法：非升降序，非空，非自定义排序
	 */
	public static boolean isValidOrderRule(String orderBy) {
		boolean isNone = StringUtil.isNullOrEmpty(orderBy) || OrderByType.NONE.equals(orderBy);
		boolean isASC = "ASC".equals(orderBy);
		boolean isDESC = "DESC".equals(orderBy);
		// Anything that is not empty, NONE, ASC or DESC is treated as a rule id. For example, "r1"
		// is valid only if getOrderRule("r1") finds a rule, while "DESC" is valid with no lookup.
		boolean isCustom = !isNone && !isASC && !isDESC;
		boolean isValidCustom = isCustom && getOrderRule(orderBy) != null;

		return (isNone || isASC || isDESC || isValidCustom);

	}

	/**
	 * 是合法的自定义排序方式 非合法：非升降序，非空，非自定义排序
	 */
	public static boolean isValidCustomOrderRule(String orderBy) {
		boolean isNone = StringUtil.isNullOrEmpty(orderBy) || OrderByType.NONE.equals(orderBy);
		boolean isASC = "ASC".equals(orderBy);
		boolean isDESC = "DESC".equals(orderBy);
		boolean isCustom = !isNone && !isASC && !isDESC;
		// Unlike isValidOrderRule, this gives false for the empty, NONE and keyword cases.
		return isCustom && getOrderRule(orderBy) != null;
	}

	private OrderRuleBO() {

	}

	private OrderRuleBO(OrderRule orderRule) {
		this.orderRule = orderRule;
	}

	private OrderRule getOrderRule() {
		return this.orderRule;
	}

}
