package quararix.sdk.service.catalog;

import java.lang.reflect.Proxy;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogSearchResult;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.IResourcePermissionItem;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteInvocationHandler;

/**
 * 目录服务，远程获取/查询/创建/修改目录节点，以及获取或设置对象权限
 */
public class CatalogService{
	/**
	 * Kept only for the URL link calls, which go to "UrlLinkService" rather than through the
	 * catalog proxy.
	 */
	private ClientConnector clientConnector;
	
	public CatalogService(ClientConnector conn){
		this.clientConnector = conn;
		// The proxy forwards every ICatalogTreeModule call to the server under the service name
		// "CatalogService", so each delegating method below costs one network round trip and
		// surfaces server errors as its exceptions.
		catalogHandler = (ICatalogTreeModule)Proxy.newProxyInstance(ICatalogTreeModule.class.getClassLoader(), 
			new Class[] {ICatalogTreeModule.class},
			new RemoteInvocationHandler(conn, "CatalogService"));
	}
	/**
	 * This initializer runs before the constructor body, so the proxy assigned in the constructor
	 * is not overwritten by this null.
	 */
	private ICatalogTreeModule catalogHandler = null;

		/**
		 * accessLevel is passed through unchanged; CombinedReport uses "WRITE" to decide read-only
		 * mode.
		 */
		public boolean isCatalogElementAccessible(String elementId, String accessLevel){
				return catalogHandler.isCatalogElementAccessible(elementId, accessLevel);
		}
		public List getRootElements(){
				return catalogHandler.getRootElements();
		}
		public List<? extends ICatalogElement> getChildElements(String nodeId){
				return catalogHandler.getChildElements(nodeId);
		}
		public ICatalogElement createFolder(String parentNodeId, String name, String alias, String desc, String type, boolean hiddenInBrowse) {
				return catalogHandler.createFolder(parentNodeId, name, alias, desc, type, hiddenInBrowse);
		}
		public ICatalogElement createFolderById(String parentNodeId, String id, String name, String alias, String desc, String type, boolean hiddenInBrowse){
				return catalogHandler.createFolderById(parentNodeId, id, name, alias, desc, type, hiddenInBrowse);
		}
		public ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order, String type){
				return catalogHandler.createCatalogElement(parentId, id, name, alias, desc, order, type);
		}
		public void setAssignedPermissionByUser(String elementId, String userId, String type, boolean inherited, String permissionDescendType){
				catalogHandler.setAssignedPermissionByUser(elementId, userId, type, inherited, permissionDescendType);
		}
		public void setAssignedPermissionByRole(String elementId, String roleId, String type, boolean inherited, String permissionDescendType){
				catalogHandler.setAssignedPermissionByRole(elementId, roleId, type, inherited, permissionDescendType);
		}
		public void setAssignedPermissionByGroup(String elementId, String groupId, String type, boolean inherited, String permissionDescendType,boolean isGroupDescend){
				catalogHandler.setAssignedPermissionByGroup(elementId, groupId, type, inherited, permissionDescendType, isGroupDescend);
		}
		public IResourcePermission getAssignedPermissions(String elemId){
				return catalogHandler.getAssignedPermissions(elemId);
		}
		public List<? extends IResourcePermissionItem> getInheritedPermissions(String elemId){
				return catalogHandler.getInheritedPermissions(elemId);
		}
		/**
		 * 根据目录节点唯一标识取得目录节点信息
		 * @param elementId 目录节点唯一标识
		 * @return 目录节点对象
		 */
		public ICatalogElement getCatalogElementById(String elementId){
				return catalogHandler.getCatalogElementById(elementId);
		}
		/**
		 * 根据节点类型获取目录节点
		 * @param type 目录节点类型
		 * @return 该类型的目录节点列表
		 */
		public List<? extends ICatalogElement> getCatalogElementByType(String type){
				return catalogHandler.getCatalogElementByType(type);
		}
		/**
		 * 创建URL节点
		 * @param ParentFolderId 节点的父节点ID
		 * @param URLName 节点名称
		 * @param URLAlias 节点别名
		 * @param URLDesc 节点描述
		 * @param url URL地址
		 * @param urlSetting URL设置信息
		 * @return URL节点ID
		 */
		public String createURLLink(String ParentFolderId,String URLName,String URLAlias,String URLDesc,String url, String urlSetting){
			// URL nodes live in a separate remote service, so this call bypasses the catalog
			// proxy.
			InvokeResult result = clientConnector.remoteInvoke("UrlLinkService", "createURLLink", new Object[]{ ParentFolderId, URLName, URLAlias, URLDesc, url, urlSetting });
			// A null result yields null rather than "null", so callers can test for failure to
			// create.
			if (result.getResult() != null) {
				return (result.getResult()).toString();
			}
			return null;
		}
		/**
		 * 更新URL节点信息
		 * @param URLID URL链接的目录节点ID
		 * @param URLAlias 节点别名
		 * @param URLDesc 节点描述
		 * @param url URL地址
		 * @param urlSetting URL设置信息
		 */
		public void updateURLLink(String URLID, String URLAlias,String URLDesc, String url, String urlSetting){
			// The result is ignored; a failed update shows only through the connector's own error
			// handling.
			clientConnector.remoteInvoke("UrlLinkService", "updateURLLink", new Object[]{ URLID, URLAlias, URLDesc, url, urlSetting });
		}
		public void updateCatalogElementImage(String id, String newImage){
				catalogHandler.updateCatalogElementImage(id, newImage);
		}
		/**
		 * 根据别名和权限查找节点
		 * 
		 * @param alias 别名
		 * @param accessLevel 权限类型
		 * @return ICatalogSearchResult列表
		 */
		public List<ICatalogSearchResult> searchCatalogElementLikeAlias(String alias,String accessLevel){
				return catalogHandler.searchCatalogElementLikeAlias(alias, accessLevel);
		}
		  /**
		   * 根据ID更新节点
		   * 
		   * @param elementId 节点ID
		   * @param config 节点的基本信息
		   * @param wholeExtended 其他信息
		   */
		public void updateCatalogNode(String elementId, String config, String wholeExtended){
				catalogHandler.updateCatalogNode(elementId, config, wholeExtended);
		}
		  /**
		   * 根据ID删除节点
		   * 
		   * @param elementId 节点ID
		   */
		public void deleteCatalogElement(String elementId){
				catalogHandler.deleteCatalogElement(elementId);
		}
		  /**
		   * 复制粘贴节点
		   * 
		   * @param pasteNodeId 要粘贴节点的父节点ID
		   * @param cutNodeId 要被复制的节点
		   * @param pasteName 复制后的名称
		   * @param pasteAlias 复制后节点别名
		   * @param pasteDesp 复制后节点描述
		   * @return 返回新节点ID
		   */
		public String copyAndPasteReturnNewId(String pasteNodeId, String cutNodeId, String pasteName, String pasteAlias, String pasteDesp){
				// Maps to the remote copyAndPaste (the node to copy, then its new parent); the returned
				// string is the id of the new node.
				return catalogHandler.copyAndPaste(cutNodeId, pasteNodeId, pasteName, pasteAlias, pasteDesp);
		}
}
