package quararix.cache;

import java.util.Map;

/**
 * 缓存第三方工具描述
 */
public interface CacheBuilder {
    /**
     * 根据缓存对象名称获取缓存对象，如没有则创建
     * 
     * @param name
     *            缓存对象名称
     */
    public Cache createCache(String name);

    /**
     * 获取缓存对象
     * 
     * @param name
     *            缓存对象名称
     */
    public Cache getCache(String name);

    /**
     * 获取所有缓存对象
     */
    public Map<String, Cache> getAllCache();

    /**
     * 根据缓存名称移除缓存对象
     * 
     * @param name
     *            缓存名称
     */
    public void removeCacheByName(String name);

    /**
     * 关闭缓存工具
     */
    public void destroy();

    /**
     * 根据缓存名称清空缓存
     */
    public void clearCacheByName(String name);

    /**
     * 缓存是否可用
     */
    public boolean isAlive();

    /**
     * 创建最大存储容量为size的缓存对象
     */
    public Cache createCache(String name, int size);

    /**
     * 获取文件中设置的默认缓存对象大小
     */
    public int getDefaultSize();
}
