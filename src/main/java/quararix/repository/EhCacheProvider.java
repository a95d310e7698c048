/*
 * Makes Hibernate's EhCache provider reuse a running CacheManager: start finds one holding
 * BOF_OBJECT_POOL_CACHE and sets it into the parent's private manager field, which skips the
 * normal startup.
 */
package quararix.repository;

import java.lang.reflect.Field;
import java.util.Properties;

import net.sf.ehcache.CacheManager;

/**
 * 表示对Hibernate的CacheProvider接口的一个实现，设置使用内部的缓存管理器，便于管理缓存
 * 
 */
public class EhCacheProvider extends org.hibernate.cache.EhCacheProvider
{
	
	@Override
	public void start(Properties properties)
	{
		for(CacheManager cacheManager : CacheManager.ALL_CACHE_MANAGERS)
		{
			if (cacheManager.getCache("BOF_OBJECT_POOL_CACHE")!=null)
			{
				try
				{
					Field coreCacheManager=this.getClass().getSuperclass().getDeclaredField("manager");
					coreCacheManager.setAccessible(true);
					coreCacheManager.set(this, cacheManager);
					return;
				}
				catch (SecurityException e)
				{
				}
				catch (IllegalArgumentException e)
				{
				}
				catch (NoSuchFieldException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
			}
		}
		// Reached when no manager matched or every reflective set failed, so the parent creates
		// its own manager.
		super.start(properties);
	}
}
