package quararix.index;

import java.io.IOException;
import java.util.List;

import quararix.framework.IModule;

/**
 * 关于索引模块的接口。此接口将导出到其它程序使用。<br>
 * 完成了对索引的基本操作。<br>
 */
public interface IIndexService extends IModule {

	/**
	 * 设置索引的路径。
	 * 
	 * @param path
	 *            String
	 */
	public void setIndexDirectory(String path) throws IOException;

	/**
	 * 获取索引的路径。
	 * 
	 * @return String
	 */
	public String getIndexDirectory() throws IOException;

	/**
	 * 获取当前索引的状态。
	 * 
	 * @return IndexStatus
	 */
	public IndexStatus getIndexStatus();

	/**
	 * 
	 * 设置索引是否正在重建
	 * 
	 * @param r
	 *            boolean
	 */
	public void setReindexing(boolean r);

	/**
	 * 清空索引中的所有文档。
	 * 
	 */
	public void cleanIndex() throws IOException;

	/**
	 * 清空索引中手动导入的文档。
	 * 
	 */
	public boolean cleanManualIndex() throws IOException;

	/**
	 * 向文档集中添加一个文档。
	 * 
	 * @param doc
	 *            IDocument
	 */
	public void addDocument(IDocument doc) throws IOException;

	/**
	 * 向文档集中添加一组文档。
	 * 
	 * @param docs
	 *            List
	 */
	public void addDocuments(List<IDocument> docs) throws IOException;

	/**
	 * 删除文档集中指定Id的文档。
	 * 
	 * @param id
	 *            String
	 */
	public void deleteDocument(String id) throws IOException;

	/**
	 * 删除文档集中指定的一组文档。
	 * 
	 * @param documents List<IDocument>
	 */
	public void deleteDocuments(List<IDocument> documents) throws IOException;

	/**
	 * 提交对索引的修改
	 */
	public void commit() throws IOException;

	/**
	 * 根据id搜索文档。
	 * 
	 * @param id
	 *            String
	 * @return IDocument
	 */
	public IDocument searchDocumentById(String id) throws IOException;

	/**
	 * 按照指定的域名和域值搜索文档。
	 * 
	 * @param field
	 *            String 域名 @param value String 域值
	 * @return List<IDocument> 返回所有满足条件的文档。
	 */
	public List<IDocument> searchByFieldValue(String field, String value)
			throws IOException;

	/**
	 * 按照给定的关键字，针对文档的内容，搜索相关的文档id到返回中。
	 * 
	 * @param keyword
	 *            String
	 * @param elementTypes
	 *            List
	 * @param primitiveType
	 *            String
	 * @return List
	 */
	public List<String> presearch(String keyword, List<String> elementTypes, String primitiveType)throws IOException;

	/**
	 * Searches document content by keyword, limited to the given element types and path;
	 * maxResultCount caps the list length and minScore filters out low-scoring hits.
	 */
	public List<IDocument> searchByKeywords(String keyword, List<String> elementTypes, String path,
			int maxResultCount, int minScore) throws IOException;
	
	/**
	 * 先搜索出document，然后按照elementTypes进行分类
	 * 
	 * @param ref
	 * @param otherRefTypes
	 * @param excludeNotMatchedRef
	 * @return List<IDocument> 返回所有符合条件的文档。
	 */
	public List<IDocument> searchByReferenced(IDocument ref,
			List<String> otherRefTypes, boolean excludeNotMatchedRef) throws IOException;

	/**
	 * 按照指定的refid搜索相关联的document，并进行分类
	 * 
	 * @param affedRef
	 * @param otherAffedRefTypes
	 * @param excludeNotMatchedAffedRef
	 * @return List<IDocument> 返回所有符合条件的文档。
	 */
	public List<IDocument> searchReferringTo(IDocument affedRef,
			List<String> otherAffedRefTypes, boolean excludeNotMatchedAffedRef) throws IOException;

	/**
	 * 添加命令至IndexServiceExecutor中去执行
	 * 
	 * @param command
	 *            IIndexCommand
	 */
	public void addCommand(IIndexCommand command) throws InterruptedException;

	/**
	 * Progress of the current rebuild as a double; IMetadataModule reports the same progress as a
	 * String.
	 */
	public double getRebuildIndexProgress();

}
