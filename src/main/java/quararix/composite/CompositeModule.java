package quararix.composite;

import java.io.IOException;
import java.util.List;

import quararix.GbkJsp;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.rmi.RMIModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.pool.BaseQuararixKeyedPoolableObjectFactory;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStorePool;

/**
 * The composite module ("composite"): the pool maintenance of the server, which it offers to the clients as
 * the remote service "ClearPoolCacheService", and the state of the pools and packages for the management.
 * The repository upgrade runs its module's tasks last.
 */
public class CompositeModule implements ICompositeModule {
	private static CompositeModule compositeModule = new CompositeModule();

	protected CompositeModule() {
	}

	public static CompositeModule getInstance() {
		return compositeModule;
	}

	public void activate() {
		// Clients reach the service by this name; renaming it breaks their calls.
		RMIModule.getInstance().registerService("ClearPoolCacheService", getClearPoolCacheService());
	}

	public IClearPoolCacheService getClearPoolCacheService() {
		return ClearPoolCacheService.getInstance();
	}

	public void clearCache() {
		// The same as the service's own clearCache: every pool clears through the shared cache.
		getClearPoolCacheService().clearCache();
	}

	/**
	 * The state of the pools as JSON: ConnectionPool (each data source's pool: name, active, idle),
	 * BusinessViewBOPool and DBSQLResultStorePool (borrowList, active, idle, items), PoolCache.
	 */
	public String getPoolsInfo() {
		JSONObject info = new JSONObject();
		// Each entry holds one pool's active and idle counts.
		info.put("ConnectionPool", JSONArray.fromCollection(ConnectionPool.getPoolsInfo()));
		// The debug info must be a JSON object string, since fromString parses it into the result.
		info.put("BusinessViewBOPool", JSONObject.fromString(BusinessViewBOPool.getInstance().getDebugInfo()));
		info.put("DBSQLResultStorePool", JSONObject.fromString(DBSQLResultStorePool.getInstance().getDebugInfo()));
		// The shared pool cache is reported beside the pools that use it.
		info.put("PoolCache", JSONObject.fromString(BaseQuararixKeyedPoolableObjectFactory.getDebugInfo()));
		return info.toString();
	}

	/** The packages the server runs, each with its version. */
	public String getExtensionsInfo() {
		try {
			// On an IOException the error message is returned in place of the list, so the caller
			// always gets a string.
			return GbkJsp.resourceLocator.getVersionList().toString();
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	/*
	 * The calls a client runs to open each kind of resource: no client of this server asks for them.
	 */

	public List<ClientRemoteInvoker> openBizQuery(String id) {
		throw new UnsupportedOperationException("openBizQuery");
	}

	public List<ClientRemoteInvoker> openSimpleReport(String id) {
		throw new UnsupportedOperationException("openSimpleReport");
	}

	public List<ClientRemoteInvoker> openDashboard(String id) {
		throw new UnsupportedOperationException("openDashboard");
	}

	public List<ClientRemoteInvoker> openPage(String id) {
		throw new UnsupportedOperationException("openPage");
	}

	public List<ClientRemoteInvoker> loadPortal() {
		throw new UnsupportedOperationException("loadPortal");
	}

	public List<ClientRemoteInvoker> getLicenseAndBI3Server() {
		throw new UnsupportedOperationException("getLicenseAndBI3Server");
	}
}
