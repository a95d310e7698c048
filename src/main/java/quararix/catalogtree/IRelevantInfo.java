package quararix.catalogtree;

/**
 * 资源权限树节点的相关的辅助信息的集合。
 *
 */
public interface IRelevantInfo {
	/**
	 * 设置相关的辅助信息。
	 * @param relevantInfo
	 */
	void setRelevantInfo(Object relevantInfo);
	
	
	
}
