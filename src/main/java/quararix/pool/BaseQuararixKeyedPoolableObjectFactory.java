/*
 * Wraps a subclass's object creation and destruction for a commons-pool keyed pool with shared
 * bookkeeping. makeObject records each key under its cache identity in a static map and in a
 * shared cache holding the factory class name, and keeps a weak MyEntry for the object in a
 * per-factory list. validateObject accepts an object right after the same thread created it.
 * Otherwise it accepts the object only while the cache still holds its identity, so removing that
 * identity makes every pooled object sharing it fail validation. destroyObject and destroyKey take
 * the identity back out of the map and cache.
 */
package quararix.pool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.log4j.Logger;

import quararix.cache.Cache;
import quararix.cache.CacheBuilder;
import quararix.cache.CacheBuilderFactory;
import quararix.net.sf.json.JSONObject;

/**
 * 缺省的Keyed对象池工厂类。
 */
@SuppressWarnings("deprecation")
public abstract class BaseQuararixKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory
{
	public static final String QUARARIX_OBJECT_POOL_CACHE = "BOF_OBJECT_POOL_CACHE";
	/**
	 * Replaced by getPoolCache whenever the cache is no longer alive, so read it through that
	 * method.
	 */
	private static Cache<String, String> poolCache;
	/**
	 * Shared by all factories; holds the key most recently created under each cache identity.
	 */
	private static Map<String, Object> cacheIdentity2KeyMap;

	private static Logger log = Logger.getLogger(BaseQuararixKeyedPoolableObjectFactory.class);// 日志

	/**
	 * Cleared references stay here until destroyObject or destroyKey prunes them.
	 */
	private List<WeakReference<MyEntry>> aliveObjects;
	private ThreadLocal<Boolean> makeByCurrentThread;// 标记对象刚由当前线程创建，紧随其后的validateObject直接通过
	static
	{
		cacheIdentity2KeyMap = new ConcurrentHashMap<String, Object>();

		CacheBuilder cacheBuilder = CacheBuilderFactory.createCacheBuilder();
		poolCache = cacheBuilder.getCache(QUARARIX_OBJECT_POOL_CACHE);
	}

	public static String getDebugInfo()
	{

		JSONObject buff = new JSONObject();
		buff.put("BOF_OBJECT_POOL_CACHE size", getPoolCache().size());
		buff.put("CacheIdentity2KeyMap size", getCacheIdentity2KeyMap().size());
		return buff.toString();
	}

	public static Cache<String, String> getPoolCache()
	{
		if (!poolCache.isAlive()) // 缓存已失效时重新获取
		{
			poolCache = CacheBuilderFactory.createCacheBuilder().getCache(QUARARIX_OBJECT_POOL_CACHE);
		}
		return poolCache;
	}

	public static Map<String, Object> getCacheIdentity2KeyMap()
	{
		return cacheIdentity2KeyMap;
	}

	public BaseQuararixKeyedPoolableObjectFactory()
	{
		aliveObjects = new ArrayList<WeakReference<MyEntry>>();
		makeByCurrentThread = new ThreadLocal<Boolean>();
	}

	/**
	 * Snapshot of entries not yet cleared; cleared references are skipped but not removed.
	 */
	public List<MyEntry> getAliveObjects()
	{
		List<MyEntry> ret = new ArrayList<MyEntry>();
		for (WeakReference<MyEntry> value : aliveObjects)
		{
			MyEntry tmp = value.get();
			if (tmp != null)
				ret.add(tmp);
		}
		return ret;
	}

	/**
	 * 创建对象，缺省实现为调用makeObjectInternal进行对象的创建。
	 */
	public final Object makeObject(Object key) throws Exception
	{
		Object ret = makeObjectInternal(key);
		String cacheIdentity = getCacheIdentity(key);
		cacheIdentity2KeyMap.put(cacheIdentity, key);
		getPoolCache().put(getCacheIdentity(key), this.getClass().getName());
		MyEntry entry = new MyEntry(key, ret, null, null);
		if (ret instanceof IPoolable)
			((IPoolable) ret).setMyEntry(entry);
		aliveObjects.add(new WeakReference<MyEntry>(entry));
		// Read and reset by the next validateObject call on this thread.
		makeByCurrentThread.set(true);
		return ret;
	}

	public boolean validateObject(Object key, Object value)
	{
		// Comparing by identity works because set(true) autoboxes to Boolean.TRUE.
		if (makeByCurrentThread.get() == Boolean.TRUE)
		{
			makeByCurrentThread.set(null);
			return true;
		}
		String identity = getCacheIdentity(key);
		if (getPoolCache().get(identity) == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * 销毁对象，缺省实现为调用destroyObjectInternal进行对象的销毁。
	 */
	public final void destroyObject(Object key, Object obj) throws Exception
	{
		String cacheIdentity = getCacheIdentity(key);
		cacheIdentity2KeyMap.remove(cacheIdentity);
		MyEntry entry = new MyEntry(key, obj, null, null);
		// Scans from the end so remove(i) shifts no unvisited index, and stops at the first
		// reference that is cleared or equal to the fresh entry.
		for (int i = aliveObjects.size() - 1; i >= 0; i--)
		{
			MyEntry alive = aliveObjects.get(i).get();
			if (alive == null || entry.equals(alive))
			{
				aliveObjects.remove(i);
				break;
			}
		}
		destroyObjectInternal(key, obj);
		getPoolCache().remove(cacheIdentity);
	}

	public abstract String getCacheIdentity(Object key);

	public abstract Object makeObjectInternal(Object key) throws Exception;

	public abstract void destroyObjectInternal(Object key, Object obj) throws Exception;

	public void destroyKey(Object key) throws Exception
	{
		String cacheIdentity = getCacheIdentity(key);
		// ConcurrentHashMap rejects null keys, so a null identity skips the map; the cache removal
		// below still receives it.
		if (cacheIdentity != null)
		{
			cacheIdentity2KeyMap.remove(cacheIdentity);
		}
		// Only prunes cleared references; objects under this key are not destroyed here.
		Iterator<WeakReference<MyEntry>> it = aliveObjects.iterator();
		while (it.hasNext())
		{
			MyEntry alive = it.next().get();
			if (alive == null)
				it.remove();
		}
		getPoolCache().remove(cacheIdentity);
	}
}
