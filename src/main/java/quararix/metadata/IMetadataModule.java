package quararix.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import quararix.framework.IModule;
import quararix.index.IDocument;
import quararix.index.IndexStatus;
import quararix.metadata.assist.CategoryResource;

/**
 * The metadata module drives indexing; its methods take resource ids, which the module turns into
 * IDocument entries for IIndexService.
 */
public interface IMetadataModule extends IModule {
	
	public void registerReference(IReference reference);
	
	public List<IReference> getReferences();
	
	public void unRegisterReference(IReference reference);

	/**
	 * 设置索引路径。
	 * 
	 * @param indexDirectoryPath
	 *            String
	 */
	public void setIndexDirectory(String indexDirectoryPath);

	/**
	 * 获取索引路径。
	 * 
	 * @return String
	 */
	public String getIndexDirectory();

	/**
	 * Rebuilds the whole index; wait on getReindexLatch to know when it has finished.
	 */
	public void rebuildAllIndex();
	
	/**
	 * 获取rebuildAllIndex锁CountDownLatch<br> 
	 * @return
	 */
	public CountDownLatch getReindexLatch();

	/**
	 * 清除所的索引并重建所有索引。
	 */
	public void cleanAndRebuildAllIndex();

	/**
	 * 根据传入的id增加一个文档。
	 * 
	 * @param id
	 *            String
	 */
	public void addDocument(String id);

	/**
	 * 根据传入的id增加一组文档。
	 * 
	 * @param ids
	 *            Set<String>
	 */
	public void addDocuments(Set<String> ids);

	/**
	 * 根据传入的id删除一个文档。
	 * 
	 * @param id
	 *            String
	 */
	public void deleteDocument(String id);

	/**
	 * 根据传入的id删除一组文档。
	 * @param ids
	 *            Set<String>
	 */
	public void deleteDocuments(Set<String> ids);

	/**
	 * 按照关键字预搜索，返回相关的结果。
	 */
	public List<String> presearch(String keyword,
			List<String> catIds, String path);

	/**
	 * 按照条件搜索符合条件的文档。
	 * @param keyword
	 *            关键字
	 * @param rootIds
	 *            根节点id
	 * @param path
	 *            路径
	 * @param start
	 *            搜索结果从指定起点开始返回
	 * @param count
	 *            搜索结果返回指定个数
	 * @return List<IDocument>
	 */
	public List<IDocument> searchByKeywords(String keyword,
			List<String> rootIds, String path,
			int start, int count);

	/**
	 * 按照条件搜索符合条件的文档。
	 * @param keyword
	 *            关键字
	 * @param rootIds
	 *            根节点id
	 * @param path
	 *            路径
	 * @param start
	 *            搜索结果从指定起点开始返回
	 * @param count
	 *            搜索结果返回指定个数
	 * @param docscore
	 *            过滤搜索结果集的最低评分
	 * @return List<IDocument>
	 */
	public List<IDocument> searchByKeywordsExactly(String keyword,
			List<String> rootIds, String path, int start,
			int count, double docscore);

	/**
	 * 搜索指定类别资源所被参考到的资源集合，并不递归。
	 * 
	 * @param r
	 *            CategoryResource
	 * @param rootIds
	 *            List
	 * @return List<IDocument>
	 */
	public List<IDocument> searchByReferenced(CategoryResource r,
			List<String> rootIds); 

	/**
	 * 按照指定资源搜索所引用的类别资源集合，对每一递归出的被引用和引用的都递归。
	 * 
	 * @param r
	 *            CategoryResource
	 * @param rootIds
	 *            List
	 * @param excludeNotMatchedRef
	 *            boolean
	 * @return List<IDocument>
	 */
	public List<IDocument> searchByReferencedRecursive(CategoryResource r,
			List<String> rootIds, boolean excludeNotMatchedRef);

	/**
	 * 搜索指定类别资源所引用到的资源集合，并不递归。
	 * 
	 * @param r
	 *            CategoryResource
	 * @param rootIds
	 *            List
	 * @return List<IDocument>
	 */
	public List<IDocument> searchReferringTo(CategoryResource r,
			List<String> rootIds);

	/**
	 * 搜索指定类别资源所引用到的资源集合，对每一递归出的被引用和引用的都递归。
	 * 
	 * @param r
	 *            CategoryResource
	 * @param rootIds
	 *            List
	 * @param excludeNotMatchedAffRef
	 *            boolean
	 * @return List<IDocument>
	 */
	public List<IDocument> searchReferringToRecursive(
			CategoryResource r, List<String> rootIds,
			boolean excludeNotMatchedAffRef);

	/**
	 * 移除手动导入的索引
	 */
	public boolean cleanManualIndex();

	/**
	 * Points the module at a remote index server instead of the local index service.
	 */
	public void setIndexServerUrl(String url);

	public List<List<String>> loadManualIndexData();

	/**
	 * 获取索引状态
	 * 
	 * @return
	 */
	public IndexStatus getIndexStatus();

	/**
	 * Returns filter types as a list of string lists, one inner list per type.
	 */
	public List<List<String>> getFilterTypes(CategoryResource r);
	
	public void addCategoryResource(CategoryResource resource);
	public void addCategoryResources(List<CategoryResource> resources);
	
	/**
	 * 根据传入的CategoryResource取得所有与其存在设置关系的文档<br>
	 * @param resource
	 * @return 取得有设置关系的文档，没有时返回空的List
	 */
	public List<IDocument> getAllRelated(CategoryResource resource,List<String> typeList);

	/**
	 * 根据传入的CategoryResource取得与其存在设置关系的文档<br>
	 * @param resource
	 * @return 取得有设置关系的文档，没有时返回空的List
	 */
	public List<IDocument> getRelated(CategoryResource resource,List<String> typeList);

	/**
	 * Returns progress as text, unlike IIndexService, which returns a double.
	 */
	public String getRebuildIndexProgress();
	
	/**
	 * 根据传入的id从索引中指定类型删除一个文档。参考deleteDocuments(Set<String> ids)<br>
	 * @param id
	 * @param type
	 */
	public void deleteDocumentWithType(String id, String type);
	
	/**
	 * Maps document id to type, the batch form of deleteDocumentWithType.
	 */
	public void deleteDocumentsWithType(Map<String, String> typeMap);
	
	/**
	 * beginAddCache and endAddCache bracket a batch of adds; getAddCacheDocumentCount reports how
	 * many are pending.
	 */
	public void beginAddCache();
	
	public void endAddCache();
	
	public int getAddCacheDocumentCount();
	
	/**
	 * Rebuilds only the documents of the listed element types.
	 */
	public void rebuildIndexByElementTypes(List<String> elementTypes);
	
	/**
	 * rebuild索引时，是否disable索引服务<br>
	 * @return
	 */
	public boolean isDisableIndex();
	
	/**
	 * rebuild索引时，是否disable索引服务<br>
	 * @param disable
	 */
	public void setDisableIndex(boolean disable);
	
	/**
	 * 从文件中刷新是否disable索引，只在初始化flag时可调用，其它时间应该调用 setDisableIndex，否则会覆盖界面设置的值<br>
	 */
	public void refreshDisableIndexFromConfigFile();
	
	/**
	 * Adds a type that will be kept out of the index.
	 */
	public void addIndexDenyTypes(String type);
	/**
	 * The database and document index versions are stored separately; see
	 * isNeedRebuildAllIndexAfterStartup.
	 */
	public long getDBIndexVersion();
	public void setDBIndexVersion(long ver);

	/**
	 * Document-side index version, set separately from the database version.
	 */
	public long getDocIndexVersion();
	public void setDocIndexVersion(long ver);
	// 索引不一致，系统启动时rebuild all index
	public boolean isNeedRebuildAllIndexAfterStartup();
	/**
	 * Setting this to true requests a full rebuild when the system next starts.
	 */
	public void setNeedRebuildAllIndexAfterStartup(boolean value);
	
	/**
	 * Returns false when a remote index server is used instead of the local service.
	 */
	public boolean isUseLocalIndexService();
	
	/**
	 * Returns one Boolean per input document, in the same order.
	 */
	public List<Boolean> checkPermission(List<IDocument> docs);
	
	/**
	 * Handlers registered here supply deny types and access checks; remove them with
	 * removeExtensionIndexHandler.
	 */
	public void addExtensionIndexHandler(IExtensionIndexHandler handler);
	public void removeExtensionIndexHandler(IExtensionIndexHandler handler);
	
	/**
	 * Visible catalogue ids are filtered by the current license.
	 */
	public Map<String, String> getVisibleCatalogIdsByLicense();

	/**
	 * 黑名单，非禁用节点还要判断license,return String类型的catId<br>
	 * @return
	 */
	public Set<String> getDenyCatalogTypesByLicense();
	
	/**
	 * Tells whether the license covers the given type id.
	 */
	public boolean hasLicense(String typeId);
}
