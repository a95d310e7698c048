/*
 * Keeps one shared CacheBuilder in a static field, swaps in a fresh EhCacheBuilderImpl whenever it
 * is missing or no longer alive, and shuts it down on destroy.
 */
package quararix.cache;

/**
 * 创建缓存工具工厂
 */
public class CacheBuilderFactory {
    private static CacheBuilder _builder = new EhCacheBuilderImpl();

    /**
     * 创建缓存工具
     */
    public static CacheBuilder createCacheBuilder() {
        if (_builder == null || !_builder.isAlive()) {
            _builder = new EhCacheBuilderImpl();
        }
        return _builder;
    }

    /**
     * 关闭缓存工具
     */
    public static void destroy() {
        if (_builder != null) {
            _builder.destroy();
        }
        _builder = null;
    }
}
