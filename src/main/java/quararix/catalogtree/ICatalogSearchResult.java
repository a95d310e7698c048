/*
 * A catalog search hit: the matched element and two root-to-element paths.
 */
package quararix.catalogtree;

import java.util.List;

public interface ICatalogSearchResult {
	public ICatalogElement getCatalogElement();
	/**
	 * 返回根节点到本元素的路径上的全路径名称
	 * */
	public List<String> getIdPath();
	
	/**
	 * 返回根节点到本元素的路径上的别名路径名称
	 * */
	public List<String> getAliasPath();
}
