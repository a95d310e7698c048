package quararix.catalogtree;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import quararix.framework.IModule;
import quararix.repository.AbstractDAO;
import quararix.repository.IResource;

/**
 * 目录树管理类。
 */
public interface ICatalogTreeModule extends IModule {
	
	/**
	 * Cascade duplicators registered through registerCascadeDuplicator.
	 */
	List<CascadeDuplicator> getCascadeDuplicators();
	
	/**
	 * 注册dao对象。
	 * @param type
	 * @param dao
	 */
	void registerDAO(String type, AbstractDAO dao);
	
	/**
	 * 注册进行级联删除的dao。
	 * @param type 节点类型
	 * @param dao 对应节点的dao
	 */
	void registerCascadeDeleteDAO(String type, AbstractDAO dao);
	
	/**
	 * 注册不作为目录树子节点的类型。
	 * @param type
	 */
	void registerNonChildElementType(String type);
	
	/**
	 * 注册目录类型。
	 * @param type
	 */
	void registerFolderType(String type);

	/**
	 * 注册导入导出类。
	 * @param importer
	 * @param exporter
	 */
	void registerExporter(Importer importer, Exporter exporter);
	
	/**
	 * 注册会话信息的导出。
	 * @param exportSessions
	 */
	void registerExporter(IExportSessions exportSessions);
	
	/**
	 * 获取目录树的根节点。
	 * @return 根节点列表。
	 */
	List<? extends ICatalogElement> getRootElements();
	
	/**
	 * 获取目录树指定父节点的所有子节点。
	 * @param parentId 父节点id。
	 * @return 父节点的子节点列表。
	 */
	List<? extends ICatalogElement> getChildElements(String parentId);
	
	/**
	 * 获取目录树指定父节点的所有权限类型的子节点。
	 * @param parentId 父节点id。
	 * @param purviewType 权限类型。
	 * @return 父节点的子节点列表。
	 */
	List<? extends ICatalogElement> getChildElementsWithPurviewType(String parentId, String purviewType);
	
	/**
	 * 获取目录树指定父节点的所有层级的子节点。
	 * @param parentId 父节点id。
	 * @return 父节点的所有层级的子节点列表。
	 */
	List<? extends ICatalogElement> getAllChildren(String parentId);
	
	/**
	 * 获取目录树指定节点的父节点。
	 * @param elementId 节点id。
	 * @return 父节点对象。
	 */
	ICatalogElement getParentCatalogElement(String elementId);
	
	/**
	 * 根据Id获取相应节点。
	 * @param id 节点id。
	 * @return 对应节点对象。
	 */
	ICatalogElement getCatalogElementById(String id);
	
	/**
	 * 在指定父节点下根据节点名称查找对应的节点。
	 * @param parentId 父节点id。
	 * @param name 节点名称。
	 * @return 指定的对应节点。
	 */
	ICatalogElement getChildElementByName(String parentId, String name);
	
	/**
	 * 根据指定父节点和节点类型，查询相应节点。
	 * @param parentId 父节点id。
	 * @param type 节点类型。
	 * @return 指定的资源节点。
	 */
	ICatalogElement getChildElementByType(String parentId, String type);
	
	/**
	 * 根据指定父节点和节点id，查询相应节点。
	 * @param parentId 父节点id。
	 * @param id 节点id。
	 * @return 指定的资源节点。
	 */
	ICatalogElement getChildElementById(String parentId, String id);
	
	/**
	 * 根据节点id，获取相应资源节点。
	 * @param nodeId 节点id。
	 * @return 对应资源节点。
	 */
	ICatalogElement getResourceNodeById(String nodeId);
	
	/**
	 * 判断目录树指定节点的指定子节点，是否存在同名。
	 * @param parentId 父节点id。
	 * @param name 子节点名称。
	 * @param alias 子节点别名。
	 * @return 若存在同名或同别名子节点则返回true，否则返回false。
	 */
	boolean hasDuplicateName(String parentId, String name, String alias);
	
	/**
	 * 重载，判断目录树指定节点的指定子节点，除了parentId下的id为这个id的节点，是否存在同名的子节点。
	 * @param parentId 父节点id。
	 * @param name 子节点名称。
	 * @param id 除了的面list中的id。
	 * @return 若存在同名子节点则返回true，否则返回false。
	 */
	boolean hasDuplicateNameExceptOne(String parentId, String name, String id);
	
	/**
	 * 根据传入的资源和父节点id，生成资源节点。
	 * @param parentId 节点的父节点id。
	 * @param resource 需要生成的资源。
	 * @param name 节点名称。
	 * @param order 节点在父节点中的序号。
	 * @param type 节点类型。
	 * @return 新生成的资源节点。
	 */
	ICatalogElement createResourceNode(String parentId,  IResource resource, String name, int order, String type);
	
	/**
	 * 同上，节点名称取自资源。
	 */
	ICatalogElement createResourceNode(String parentId, IResource resource, String type, int order);
	
	/**
	 * 同上，不包含节点顺序信息。
	 */
	ICatalogElement createResourceNode(String parentId, IResource resource, String type);
	
	/**
	 * 同上，包含隐藏信息。
	 */
	ICatalogElement createResourceNode(String parentId, IResource resource, String type, boolean hidden);
	
	/**
	 * 生成一个目录树节点。
	 * @param parentId 父节点id。
	 * @param name 节点名称。
	 * @param alias 节点别名。
	 * @param desc 节点的说明。
	 * @param type 节点类型。
	 * @param hidden 是否隐藏。
	 * @return 新生成的目录树节点。
	 */
	ICatalogElement createFolder(String parentId, String name, String alias, String desc, String type, boolean hidden);
	
	/**
	 * Same as createFolder but with extended data.
	 */
	ICatalogElement createFolderElement(String parentId, String name, String alias, String desc, String type, boolean isHiddenInBrowse, String extended);

	/**
	 * 生成指定Id的目录树节点。
	 * @param parentId 父节点id。
	 * @param id 节点id。
	 * @param name 节点名称。
	 * @param alias 节点别名。
	 * @param desc 节点的说明。
	 * @param type 节点类型。
	 * @param hidden 是否隐藏。
	 * @return 新生成的目录树节点。
	 */
	ICatalogElement createFolderById(String parentId, String id, String name, String alias, String desc, String type, boolean hidden);
	
	/**
	 * 更新目录树节点的别名和说明。
	 */
	void updateCatalogElement(String id , String alias , String desc);
	
	/**
	 * 同上，增加了隐藏信息。
	 */
	void updateCatalogElement(String id, String alias, String desc, boolean hidden);
	
	/**
	 * Variant of updateCatalogElement with hidden flag.
	 */
	void updateCatalogElementEx(String id, String name, String alias, boolean hidden);
	
	/**
	 * 同上，增加了图片Id信息。
	 */
	void updateCatalogElementImage(String id, String imageId);
	
	/**
	 * 删除目录树中节点。
	 * @param id 需要删除的目标节点。
	 */
	void deleteCatalogElement(String id);
	
	/**
	 * Deletes a node like deleteCatalogElement, without the check the name refers to.
	 */
	void deleteCatalogElementWithoutCheck(String id);
	
	/**
	 * 同上，增加了描述信息。
	 */
	void updateCatalogElementExOther(String id, String name, String alias, boolean hidden, String desc, boolean isInherit);
	
	/**
	 * 更新目录树资源的扩展文件
	 * @param id 资源id
	 * @param extended 扩展文件
	 */
	void updateCatalogElementExtended(String id, String extended);
	
	/**
	 * Updates the name and alias of a node.
	 */
	void updateCatalogNode(String id, String name, String alias);

	/**
	 * 根据资源id获取资源的权限。
	 * @param id
	 * @return 返回目录的一些信息和权限分配情况。
	 */
	IResourcePermission getAssignedPermissions(String id);
	
	/**
	 * 获取用户继承所拥有的权限
	 * @param id
	 * @return
	 */
	List<? extends IResourcePermissionItem> getInheritedPermissions(String id);
	
	/**
	 * 获取角色继承的权限
	 * @param id
	 * @param roleId
	 * @return
	 */
	List<? extends IResourcePermissionItem> getInheritedPermissionsByRole(String id, String roleId);
	
	/**
	 * 根据资源id获取资源的权限
	 * @param id
	 * @param purviewType
	 */
	void assertAccessible(String id, PurviewType purviewType);

	/**
	 * 依据资源Id和权限列表，设置资源权限的分配情况。
	 * @param id 资源Id。
	 * @param inherited 是否继承。
	 * @param itemList 权限项目列表。
	 */
	void setAssignedPermissions(String id, boolean inherited,
			List<? extends IResourcePermissionItem> itemList);
	
	/**
	 * 设置目录树资源的所有者。此方法的使用需要谨慎，在不明确角色/用户的id的情况下，不要使用此方法。
	 * @param id 目录树id。
	 * @param assigneeId 被授权者id。
	 * @param assigneeType 被授权者类型。
	 */
	void setOwner(String id, String assigneeId, AssigneeType assigneeType);
	
	/**
	 * 根据用户id， 设置资源权限的分配情况。
	 * @param id 目录树id。
	 * @param userId
	 * @param purview
	 * @param groupDescend
	 * @param applyTo
	 */
	void setAssignedPermissionByUser(String id, String userId, String purview, boolean groupDescend, 
			String applyTo);
	
	/**
	 * 根据角色id， 设置资源权限的分配情况。
	 * @param id 目录树id
	 * @param roleId
	 * @param purview
	 * @param groupDescend
	 * @param applyTo
	 */
	void setAssignedPermissionByRole(String id, String roleId, String purview, boolean groupDescend, String applyTo);
	
	/**
	 * Group variant; roleId here holds the group id, and isGroup is passed through.
	 */
	void setAssignedPermissionByGroup(String id, String roleId, String purview, boolean groupDescend,
			String applyTo, boolean isGroup);
	
	/**
	 * Assigns the given permission items to one role on a resource.
	 */
	void assignPermissionsToRole(String id, String roleId, List<? extends IResourcePermissionItem> itemList);
	
	/**
	 * 根据资源Id和调整后的节点顺序，重新设置资源的权限顺序。
	 * @param id 资源Id
	 * @param order 调整后的顺序值。
	 */
	void changeOrder(String id, int order);
	
	/**
	 * 判断指定节点是否具有指定权限。
	 * @param id 节点id。
	 * @param purviewType 权限类型。
	 * @return 若具有对应权限返回true，否则为false。
	 */
	boolean isAccessible(String id, PurviewType purviewType);
	
	/**
	 * 判断指定节点是否满足系统最新的模块授权。
	 * @param id：资源id
	 * @return 若满足授权则返回true，否则为false。
	 */
	boolean isAccessibleByLicenseComponent(String id);
	
	/**
	 * Checks access to a node of the given type.
	 */
	boolean isCatalogElementAccessible(String id, String type);
	
	/**
	 * 获得节点的状态类型。
	 * @param id : 节点id。
	 * @return 节点的状态。
	 */
	ResourceStatus getResourceTreeNodeStatus(String id);
	
	/**
	 * 更新节点的状态类型。
	 * @param id : 节点id。
	 * @param status : 节点的状态。
	 */
	void updateResourceTreeNodeStatus(String id, ResourceStatus status);
	
	/**
	 * 将一个目录树节点移动到新的目录下。
	 * @param id 需要移动的节点id。
	 * @param parentId 目标父节点的id。
	 * @return 新的资源id。
	 */
	String moveCatalogElement(String id, String parentId);
	
	/**
	 * 清除目录树缓存。
	 */
	void clearCache();
	
	/**
	 * 创建一个目录树节点。
	 * @param parentId 父节点id。
	 * @param id 节点id。
	 * @param name 节点名称。
	 * @param alias 节点别名。
	 * @param desc 节点说明。
	 * @param order 在父节点中的顺序。
	 * @param type 节点类型。
	 * @return 新创建的节点。
	 */
	ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order, String type);
	
	/**
	 * 改变目录树节点的显示类型。
	 * @param id 需要改变的节点id。
	 * @param type 改变成的类型。
	 */
	void changeCatalogElementType(String id, String type);
	
	/**
	 * Full path string of a node, used in duplicate-folder error messages.
	 */
	String getCatalogElementFullPath(String id);

	/**
	 * 获取目录树从通过给定id的节点到根节点的路径，包括根节点。
	 * @param id 节点id。
	 * @return 返回包含路径上所有资源的列表。
	 */
	List<? extends ICatalogElement> getCatalogElementPath(String id);
	
	/**
	 * All nodes with the given name, across parents.
	 */
	List<? extends ICatalogElement> getCatalogElementByName(String name);
	
	/**
	 * Permission type names available on the node.
	 */
	List<String> getPurviewTypes(String id);
	/**
	 * Ordered groups of permission types for the node.
	 */
	List<List<String>> getPurviewTypeOrders(String id);
	
	/**
	 * Reorders children to follow the given id list.
	 */
	void changeChildrenOrders(String parentId, List<String> newChildrenIds);
	
	/**
	 * Builds an import item from the XML attributes of an exported node and its permission
	 * element.
	 */
	ImportResourceItem parseImportItem(String parentId, String id, String name,
			String type, String alias, String desc, String extended,
			Element permission);
	
	/**
	 * 在指定资源内查找符合条件的资源节点。
	 * @param keyword 关键字。
	 * @param parentId 父资源节点id。
	 * @return 指定的资源节点列表。
	 */
	List<ICatalogSearchResult> searchCatalogTree(String keyword, String parentId);
		
	/**
	 * Search result with paths for a single element.
	 */
	ICatalogSearchResult getSearchResultByElementId(String resourceId);
	
	/**
	 * Raw list; its element type is not declared here.
	 */
	List getBusinessViewCatalogTreeByProcedureId(String procedureId, String nodeId);
	
	/**
	 * Children the current user may operate on.
	 */
	List<? extends ICatalogElement> getOperableChildElements(String parentId);
	List<? extends ICatalogElement> getOperableChildElementsWithPurviewType(String parentId, String purviewType);
	
	/**
	 * Every node in the tree.
	 */
	List<? extends ICatalogElement> getAllElements();
	
	/**
	 * Permission items assigned directly to a role.
	 */
	List<IResourcePermissionItem> getAssignedPermissionItemsByRole(String id, String roleId);
	
	/**
	 * Whether a node can inherit permissions from its parent.
	 */
	boolean canInherited(String id);
	
	<T extends IResource> List<T> orderResource(List<T> resources);
	
	/**
	 * Throws when a same-named node of this type exists under the parent.
	 */
	void checkDuplicateName(String parentId, String name, String alias);
	
	/**
	 * Duplicate-name check for data sources.
	 */
	void checkDataSourceDuplicateName(String parentId, String name, String type);
	
	/**
	 * Registers the lookup of referenced resources for one type.
	 */
	void registerGetRelyResource(String typeName, IGetRelyResource clazz);
	
	/**
	 * All descendants without a permission filter.
	 */
	List<? extends ICatalogElement> getAllChildrenIgnorePurview(String parentId);
	
	/**
	 * All nodes of a type.
	 */
	List<? extends ICatalogElement> getCatalogElementByType(String type);
	
	/**
	 * Adds a node to the search index; deleteDocument removes it.
	 */
	void addDocument(String nodeId);
	
	void deleteDocument(String nodeId);
	
	/**
	 * Loads the subtree of a node.
	 */
	void initDescendants(String id);
	
	/**
	 * Parent of the given node object.
	 */
	ICatalogElement getParentElement(ICatalogElement node);
	
	/**
	 * Changes the stored type of a node.
	 */
	void updateCatalogElementType(String nodeId, String type);
	
	/**
	 * Moves the children of oldParentId under expectParentId.
	 */
	void changeParentElement(String expectParentId, String oldParentId);
	
	/**
	 * Listener is notified of every tree change.
	 */
	void addCatalogTreeListener(ICatalogTreeListener listener);
	
	/**
	 * Drag listeners decide whether a drop is allowed.
	 */
	void addDragListener(IDragListener dragListener);
	
	void removeDragListener(IDragListener dragListener);

	/**
	 * Updates name, alias and description together.
	 */
	void updateCatalogElementProperty(String id, String name, String alias, String desc);

	/**
	 * Search by alias within a type; serchCatalogElementByAlias searches under a parent.
	 */
	List<ICatalogSearchResult> searchCatalogElementLikeAlias(String keyword, String type);
	
	List<ICatalogSearchResult> serchCatalogElementByAlias(String keyword, String parentId);
	
	/**
	 * Duplicators are chosen by their accept method during copy.
	 */
	void registerDuplicator(Duplicator duplicator);
	
	/**
	 * Cascade duplicators must not call copyAndPaste.
	 */
	void registerCascadeDuplicator(CascadeDuplicator duplicator);

	/**
	 * DAO registered for a node type.
	 */
	AbstractDAO getDAO(String type);

	/**
	 * Creates the catalog node of a copy; may throw CATALOG_DUPLICATE_FOLDER.
	 */
	ICatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement,
			String id, String name, String alias, String desc);

	/**
	 * Copies every child of the source node under the target node.
	 */
	void duplicateChildElements(ICatalogElement toElement, ICatalogElement srcElement);
	
	/**
	 * Fires the updated callback to listeners.
	 */
	void notifyCatalogElementUpdated(ICatalogElement element);
	
	/**
	 * Children filtered by both permission and type.
	 */
	List<? extends ICatalogElement> getChildElementsWithPurviewAndType(String parentId, String purviewType, String type);
	
	/**
	 * Adds log files to an export zip.
	 */
	void addExportLogListener(IExportLogListener listener);
	
	/**
	 * Entry point for copying; returns the new id.
	 */
	String copyAndPaste(String id, String parentId, String newName, String alias, String desc);
	
	/**
	 * Nodes of a type under the given element.
	 */
	List<? extends ICatalogElement> getAllElementsByParentId(String elementId, String type);
	
	/**
	 * Sets the node's last-modified date to the current time.
	 */
	void updateCatalogElementLastModifiedDate(String id);

	/**
	 * Creates the folder for an import item under its parent.
	 */
	void importFolder(ImportResourceItem item, ICatalogElement parentElement);
	
	/**
	 * Runs the registered cascade duplicators for a copied node.
	 */
	void doCascadeDuplicator(ICatalogElement toElement,ICatalogElement srcElement, String id,String name, String alias, String desc);
	
	/**
	 * Node lookup that skips the permission check.
	 */
	ICatalogElement getCatalogElementByIdIgnorePurview(String id);
	
	/**
	 * Descendants keyed by id.
	 */
	Map<String, ICatalogElement> initDescendantsByQuery(String id);
	
	/**
	 * Owner user id of the node.
	 */
	String getOwnerUser(String id);
	
	/**
	 * Task nodes whose alias matches and whose creation falls in the date range.
	 */
	List<ICatalogElement> getTaskElementByAliasAndCreateTime(String alias, Date createdBeginDate, Date createdEndDate);
	
	/**
	 * Keeps the ids whose paths the current user can access.
	 */
	List<String> filterCatalogElementByPathsAcess(List<String> elementIds);
	
	/**
	 * Syncs the tree component instance with the given id.
	 */
	void syncTreeComponent(String componentInstanceId);
}
