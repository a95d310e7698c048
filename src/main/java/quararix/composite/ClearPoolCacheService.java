package quararix.composite;

import quararix.pool.BaseQuararixKeyedPoolableObjectFactory;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStorePool;

/**
 * Clears the object pools of the server (the remote service "ClearPoolCacheService"): all of them by
 * emptying the pool cache that they share, which makes each pool clear itself, or the one pool of a name.
 */
public class ClearPoolCacheService implements IClearPoolCacheService {
	/**
	 * Created once when the class loads; getInstance always returns this object.
	 */
	private static ClearPoolCacheService clearPoolCacheService = new ClearPoolCacheService();

	protected ClearPoolCacheService() {
	}

	public static ClearPoolCacheService getInstance() {
		return clearPoolCacheService;
	}

	public void clearCache() {
		// Empties the cache the pools share, which per the class comment makes every pool clear
		// itself.
		BaseQuararixKeyedPoolableObjectFactory.getPoolCache().removeAll();
	}

	/**
	 * The report pools (FIXEDREPORT_POOL, EXECUTED_REPORT_POOL) have no pool in this server: nothing to clear.
	 */
	public void clearByName(String name) {
		// The constant is on the left, so a null name clears nothing instead of throwing.
		if (BUSINESSVIEWBO_POOL.equals(name))
			BusinessViewBOPool.getInstance().clear();
		else if (DBSQLRESULT_STORE_POOL.equals(name))
			DBSQLResultStorePool.getInstance().clear();
	}
}
