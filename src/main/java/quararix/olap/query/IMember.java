package quararix.olap.query;

/**
 * 代表Olap的维度成员
 * */
public interface IMember extends IRenderableText 
{
	/**
	 * 获得此成员的标题
	 */
	String getCaption();
	/**
	 * 设置此成员的标题
	 */
	void setCaption(String caption);
	/**
	 * 获得此成员的唯一名称
	 */
	String getUniqueName();
	/**
	 * 设置此成员的唯一名称
	 * @param uniqueName 新的唯一名称
	 */
	void setUniqueName(String uniqueName);
	/**
	 * 获得此成员所在的级别
	 *
	 */
	ILevel getLevel();
	/**
	 * 取得父成员
	 */
	IMember getParent();
	/**
	 * 是否拥有父成员，如果拥有则返回true
	 */
	boolean isHasParent();
	/**
	 *  返回孩子节点基数
	 */
	long getChildrenCardinality();
	/**
	 * 判定是否计算成员
	 */
	boolean isCalculated();
	
	/**
	 * Unique name of the parent member, readable without resolving getParent.
	 */
	String getParentUniqueName();
	
	/**
	 * Only changes the stored parent unique name.
	 */
	void setParentUniqueName(String parentUniqueName);
}
