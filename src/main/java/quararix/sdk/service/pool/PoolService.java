/*
 * Clears pool caches through a dynamic proxy of IClearPoolCacheService, built once in the
 * constructor over the connector with service name "ClearPoolCacheService". The two public methods
 * hand off to clearByName and clearCache on that proxy.
 */
package quararix.sdk.service.pool;

import java.lang.reflect.Proxy;

import quararix.composite.IClearPoolCacheService;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;

public class PoolService {
	private ClientConnector connector;
	IClearPoolCacheService clearPoolCacheService;
	
	public PoolService(ClientConnector conn) {
		connector = conn;
		clearPoolCacheService= (IClearPoolCacheService)Proxy.newProxyInstance(IClearPoolCacheService.class.getClassLoader(),
				new Class[] { IClearPoolCacheService.class}, new RemoteInvocationHandler(connector,"ClearPoolCacheService"));
	}
	
	public void clearPoolByName(String poolName){
		clearPoolCacheService.clearByName(poolName);
	}
	
	public void clearAllPools(){
		clearPoolCacheService.clearCache();
	}
}
