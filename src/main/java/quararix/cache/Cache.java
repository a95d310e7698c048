package quararix.cache;

import java.util.List;

import net.sf.ehcache.event.CacheEventListener;

/**
 * 系统对第三方缓存工具的描述
 */
public interface Cache<K, V> {
    /**
     * Name of the general-purpose cache shared through this interface. Callers look the cache up
     * by this exact string, so renaming it splits their entries across two caches.
     */
    public static final String NORMAL_OBJECT_CACHE = "Normal_Object_CACHE";

    /**
     * 获取缓存对象名称
     * 
     * @return 缓存对象名称
     */
    public java.lang.String getName();

    /**
     * 把对象放入缓存
     * 
     * @param key
     *            对象标识
     * @param value
     *            对象值
     */
    public void put(K key, V value);

    /**
     * 从缓存中获取对象值
     * 
     * @param key
     *            对象标识
     * @return 对象值
     */
    public V get(K key);

    /**
     * 从缓存中移除对象
     * 
     * @param key
     *            对象标识
     * @return true 移除成功；false 移除失败
     */
    public boolean remove(K key);

    /**
     * 获取缓存中对象个数
     */
    public long size();

    /**
     * 注册事件监听
     */
    public void registerCacheEventListener(CacheEventListener type);

    /**
     * 获取缓存中对象标识
     */
    public List<String> getKeys();


    /**
     * 设置磁盘存储缓存路径
     */
    public void setDiskStorePath(java.lang.String url);

    /**
     * 缓存是否可用
     */
    public boolean isAlive();

    /**
     * 是否包含key
     */
    public boolean containsKey(String key);

    /**
     * 删除全部
     */
    public void removeAll();

}
