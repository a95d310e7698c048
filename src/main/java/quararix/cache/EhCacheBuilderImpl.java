/*
 * Builds and tracks caches on top of one Ehcache CacheManager, handing each out wrapped in an
 * EhCacheImpl. The constructor picks the manager, and the create and get methods register caches
 * with it and keep their wrappers in a map keyed by name. Clearing and removal go to the manager
 * by name. After destroy shuts the manager down, isAlive reports false, which is the state
 * CacheBuilderFactory checks before it makes a new builder.
 */
package quararix.cache;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.apache.log4j.Logger;

/**
 * EhCache缓存实现类
 */
public class EhCacheBuilderImpl implements CacheBuilder {
    private static final Logger log = Logger.getLogger(EhCacheBuilderImpl.class);
    private CacheManager manager;
    /**
     * Holds the wrappers by cache name; getAllCache returns this same map, so callers see later
     * additions and removals.
     */
    private ConcurrentHashMap<String, EhCacheImpl> map = new ConcurrentHashMap<String, EhCacheImpl>();
    public static URL configXml;

    public Cache createCache(String name) {
        // A cache missing from the manager is created from its default cache settings; each call
        // builds a new wrapper and replaces any earlier map entry for the name.
        if (manager.getCache(name) == null) {
            manager.addCache(name); // Cache-name已经排它出来了，直接添加
        }
        EhCacheImpl tmpCache = new EhCacheImpl(manager.getCache(name));
        map.put(name, tmpCache);
        return tmpCache;
    }

    public EhCacheBuilderImpl() {
        if (configXml == null) {
            manager = CacheManager.create();
        } else {
            // Reuses an existing manager that already holds BOF_OBJECT_POOL_CACHE, a cache that
            // EhCacheConfig writes, and builds one from configXml only when no manager does.
            for (CacheManager m : CacheManager.ALL_CACHE_MANAGERS) {
                if (m.getCache("BOF_OBJECT_POOL_CACHE") != null) {
                    manager = m;
                    return;
                }
            }
            manager = CacheManager.create(configXml);
        }
    }

    /**
     * 根据缓存对象名称获取缓存对象，如没有则创建
     * 
     * @param name
     *            缓存对象名称
     */
    public Cache getCache(String name) {
        Cache cache = map.get(name);
        if (cache == null) {
            cache = createCache(name);
        }
        return cache;
    }

    /**
     * 获取所有缓存对象
     */
    public Map<String, Cache> getAllCache() {
        return (Map) map;
    }

    /**
     * 根据缓存名称移除缓存对象
     * 
     * @param name
     *            缓存名称
     */
    public void removeCacheByName(String name) {
        try {
            // Only the entries are removed from the manager's cache, which stays registered there;
            // any exception is logged rather than thrown.
            clearCacheByName(name);
            map.remove(name);
        } catch (Exception e) {
            log.error("Error", e);
        }
    }

    /**
     * 关闭缓存工具
     */
    public void destroy() {
        if (manager != null) {
            manager.shutdown();
        }
        manager = null;
    }

    /**
     * 根据缓存名称清空缓存
     */
    public void clearCacheByName(String name) {
        net.sf.ehcache.Cache c = manager.getCache(name);
        if (c != null) {
            c.removeAll();
        }
    }

    public boolean isAlive() {
        return manager != null && manager.getStatus() == Status.STATUS_ALIVE;
    }

    /**
     * 创建最大存储容量为size的缓存对象
     */
    public Cache createCache(String name, int maxElementsInMemory) {
        EhCacheImpl c = map.get(name);
        if (c != null) {
            return c;
        }
        // A cache already in the manager is wrapped as it is, and the requested size is ignored.
        net.sf.ehcache.Cache existing = manager.getCache(name);
        if (existing != null) {
            c = new EhCacheImpl(existing);
            map.put(name, c);
            return c;
        }
        // The new cache holds at most maxElementsInMemory entries, has no disk overflow and is not
        // eternal; the two zeros are its time-to-live and time-to-idle.
        net.sf.ehcache.Cache cache = new net.sf.ehcache.Cache(name, maxElementsInMemory, false, false, 0, 0);
        net.sf.ehcache.Cache pojo = manager.getCache("POJO");
        // Without a POJO cache in the manager, the method returns null and registers nothing.
        if (pojo == null) {
            return null;
        }
        RegisteredEventListeners pojoCacheEventNotificationService = pojo.getCacheEventNotificationService();
        if (pojoCacheEventNotificationService != null && pojoCacheEventNotificationService.getCacheEventListeners().size() > 0) {
            RegisteredEventListeners cacheCacheEventNotificationService = cache.getCacheEventNotificationService();
            // Each listener of the POJO cache is cloned onto the new cache so that it reacts to
            // the same events; listeners that refuse cloning are skipped.
            for (Object l : pojoCacheEventNotificationService.getCacheEventListeners()) {
                try {
                    cacheCacheEventNotificationService.registerListener((CacheEventListener) ((CacheEventListener) l).clone());
                } catch (CloneNotSupportedException e) {
                }
            }
        }
        manager.addCache(cache);
        c = new EhCacheImpl(cache);
        map.put(name, c);
        return c;
    }

    /**
     * 获取文件中设置的默认缓存对象大小
     */
    public int getDefaultSize() {
        try {
            // Reads the manager's private defaultCache field by reflection; any failure, such as
            // the field being absent, falls back to 1000.
            Field f = manager.getClass().getDeclaredField("defaultCache");
            f.setAccessible(true);
            Ehcache defaultCache = (Ehcache) f.get(manager);
            return defaultCache.getCacheConfiguration().getMaxElementsInMemory();
        } catch (Exception e) {
        }
        return 1000;
    }
}
