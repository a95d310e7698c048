/*
 * Implementations report through accept which resource types they handle and build a RefResource
 * from a catalog element. The interface also nests a listener with before and after callbacks
 * around a full index rebuild, and declares resetObjectCache.
 */
package quararix.metadata;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.RefResource;

/**
 * 所有关于元数据的依赖关系均必须实现此类的方法。方法的存在可以参考索引中的搜索过程。
 */
public interface IReference {

	public static interface RebuildAllIndexListener {
		/**
		 * 重建所有索引前调用
		 */
		public void beforeRebuildAll();
		
		/**
		 * 重建所有索引后调用
		 */
		public void afterRebuildAll();
	}

	/**
	 * 某种类型的资源是否可以调用本接口的方法
	 * 
	 * @param type
	 * @return
	 */
	public boolean accept(String type);

	/**
	 * 根据目录元素生成引用资源
	 * 
	 * @param r
	 * @return
	 */
	public RefResource getResource(ICatalogElement r);

	public void resetObjectCache();
}
