package quararix.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Adapts one Ehcache cache to the Cache interface, passing each call to the wrapped instance and
 * wrapping stored values in Ehcache Elements.
 */
public class EhCacheImpl implements Cache {
    private net.sf.ehcache.Cache _cache = null;

    public void put(Object key, Object obj) {
        Element e = new Element(key, obj);
        _cache.put(e);
    }

    public void registerCacheEventListener(CacheEventListener cacheEventListener) {
        _cache.getCacheEventNotificationService().registerListener(cacheEventListener);
    }

    /**
     * A missing key gives null, so an entry stored with a null value looks the same to callers as
     * an absent key.
     */
    public Object get(Object key) {
        Element tmp = _cache.get(key);
        if (tmp == null) {
            return null;
        }
        return tmp.getObjectValue();
    }

    public java.lang.String getName() {
        return _cache.getName();
    }

    public EhCacheImpl(net.sf.ehcache.Cache cache) {
        this._cache = cache;
    }

    public boolean remove(Object key) {
        return _cache.remove(key);
    }

    public void removeAll() {
        _cache.removeAll();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        // The key list is copied before iterating, and the output holds only values, for example
        // {a;b;}.
        for (Object key : new ArrayList(_cache.getKeys())) {
            buf.append(_cache.get(key)).append(";");
        }
        buf.append("}");
        return buf.toString();
    }

    public long size() {
        return _cache.getSize();
    }

    public List getKeys() {
        return _cache.getKeys();
    }

    /**
     * 设置磁盘存储缓存路径
     */
    public void setDiskStorePath(java.lang.String url) {
        _cache.setDiskStorePath(url);
    }

    public boolean isAlive() {
        return _cache.getStatus() == Status.STATUS_ALIVE;
    }

    public boolean containsKey(String key) {
        // Searches the full key list, so the cost grows with the number of entries.
        return this.getKeys().contains(key);
    }
}
