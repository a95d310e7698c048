/*
 * Manages publish themes, which are named groups of catalog references published to the PC, pad or
 * phone front ends, and builds the list of catalogs a user may see on each client type. Create and
 * update turn JSON strings into PublishCatalog rows, persist the theme through the DAO factory,
 * mirror it as a resource-tree node and write an operation log. Reads walk the tree under a
 * per-device root and keep themes the user reaches by department, role or user id. Each kept theme
 * is converted with convertToData, catalogs shared by several themes are merged, and the result is
 * filtered by device visibility and sorted by the user's stored order. setCatalogTreeModule must
 * have run before theme or catalog methods are called. Order updates replace a user's stored order
 * rows per device type.
 */
package quararix.freequery.client.publish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.config.ISystemConfig;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.publish.PublishCatalog;
import quararix.freequery.publish.PublishCatalogData;
import quararix.freequery.publish.PublishCatalogOrder;
import quararix.freequery.publish.PublishCatalogOrderDAO;
import quararix.freequery.publish.PublishCatalogOrderKey;
import quararix.freequery.publish.PublishTheme;
import quararix.freequery.publish.PublishThemeData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.PublishThemeDeviceType;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class CatalogPublishService implements IModule {
	/**
	 * Created eagerly; the tree module is injected into this one instance afterwards through
	 * setCatalogTreeModule, so every caller shares that reference.
	 */
	private static CatalogPublishService instance = new CatalogPublishService();
	
	/**
	 * Protected, so outside this package new instances only come from subclasses; other callers go
	 * through getInstance.
	 */
	protected CatalogPublishService(){
	}
	
	public static CatalogPublishService getInstance() {
		return instance;
	}	
	
	/**
	 * Stays null until setCatalogTreeModule runs; convertToData reads this field directly while
	 * the other methods use the getter.
	 */
	private ICatalogTreeModule catalogTreeModule = null;

	public void activate() {
	}
	
	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public IUserManagerModule getUserModule() {
		// Resolved from FreeQueryModule on every call rather than cached here.
		return FreeQueryModule.getInstance().getUserManagerModule();
	}

	/**
	 * 根据id获取发布专题的数据
	 * @param id
	 * @return
	 */
	public PublishThemeData getPublishThemeById(String id) {
		PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(id);
		// A null userId tells convertToData to check catalog access as the session's current user,
		// with no user switching.
		return convertToData(theme, null);
	}

	/**
	 * 创建发布专题
	 * @param parentId 父节点id
	 * @param name 
	 * @param alias 显示名
	 * @param desc 描述
	 * @param groupIds 
	 * @param roleIds
	 * @param userIds
	 * @param folderId
	 * @param datas catalog对象的json字符串, 内部属性有catId, relatePage
	 * @return 新建专题的id
	 */
	public String createPublishTheme(String parentId, String name, String alias, String desc, 
			String groupIds, String roleIds, String userIds, String folderId, 
			List<String> datas) {
		
		PublishTheme theme = new PublishTheme();
		theme.setId(UUIDGenerator.generate());
		theme.setName(name);
		// Only the alias has its angle brackets escaped; name and desc are stored as given.
		theme.setAlias(StringUtil.replaceLTGTHTML(alias));
		theme.setDesc(desc);
		theme.setGroupIds(groupIds);
		theme.setRoleIds(roleIds);
		theme.setUserIds(userIds);
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		if (datas != null) {
			// Order follows list position, so the first JSON string gets 0, the second 1, and so
			// on.
			int order = 0;
			for(String data : datas) {
				JSONObject jsonObject = JSONObject.fromString(data);
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId(UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(jsonObject.getString("catId"));
				catalog.setRelatePage(jsonObject.getString("relatePage"));
				catalog.setOrder(order++);
				catalogs.add(catalog);
			}
		}
		theme.setCatalogs(catalogs);
		//保存发布专题
		FreeQueryDAOFactory.getPublishThemeDAO().save(theme);
		//保存资源树上的发布专题节点
		getCatalogTreeModule().createResourceNode(parentId, theme,
				CatalogElementType.PUBLISH_THEME.name(), 0);
		
		// The log type is chosen from the parent id, and only the three device roots match; for
		// any other parent, such as a folder below a root, it stays null and the log is still
		// written.
		OperationType operationType = null;
		if ("PC_PUBLISH_THEMES".equals(parentId)){
			operationType = OperationType.PC_THEME_CREATE;
		}else if ("PAD_PUBLISH_THEMES".equals(parentId)){
			operationType = OperationType.PAD_THEME_CREATE;
		}else if ("PHONE_PUBLISH_THEMES".equals(parentId)){
			operationType = OperationType.PHONE_THEME_CREATE;
		}
		
		OperationLog.getInstance().addOperationLog(CatalogElementType.PUBLISH_THEME, theme.getId(), theme.getAlias(), "", operationType);
		
		return theme.getId();
	}
	
	/**
	 * 更新发布专题
	 * @param id id
	 * @param alias 显示名
	 * @param desc 描述
	 * @param groupIds 
	 * @param roleIds
	 * @param userIds
	 * @param folderId
	 * @param datas catalog对象的json字符串, 内部属性有catId, relatePage
	 */
	public void updatePublishTheme(String id, String alias, String desc,
			String groupIds, String roleIds, String userIds, String folderId,
			List<String> datas) {
		PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(id);
		// A missing theme throws with the id as detail before any field or row is touched.
		if (theme == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);

		// Angle brackets in the alias are escaped before it is stored, as on create.
		alias = StringUtil.replaceLTGTHTML(alias);
		theme.setAlias(alias);
		theme.setDesc(desc);
		theme.setGroupIds(groupIds);
		theme.setRoleIds(roleIds);
		theme.setUserIds(userIds);
		// Catalogs are rebuilt from scratch with new ids and orders 0..n-1; a null list leaves the
		// theme with no catalogs.
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		if (datas != null) {
			int order = 0;
			for(String data : datas) {
				JSONObject jsonObject = JSONObject.fromString(data);
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId(UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(jsonObject.getString("catId"));
				catalog.setRelatePage(jsonObject.getString("relatePage"));
				catalog.setOrder(order++);
				catalogs.add(catalog);
			}
		}
		//删除已保存的catalog
		FreeQueryDAOFactory.getPublishCatalogDAO().deleteByResourceId(id);
		theme.setCatalogs(catalogs);
		//保存发布专题
		FreeQueryDAOFactory.getPublishThemeDAO().update(theme);
		//更新资源树上的发布专题节点名称
		getCatalogTreeModule().updateCatalogElement(id, alias, desc);
		//得到父节点
		ICatalogElement parent = getCatalogTreeModule().getParentCatalogElement(id);
		//记录日志
		OperationType operationType = null;
		if ("PC_PUBLISH_THEMES".equals(parent.getId())){
			operationType = OperationType.PC_THEME_UPDATE;
		}else if ("PAD_PUBLISH_THEMES".equals(parent.getId())){
			operationType = OperationType.PAD_THEME_UPDATE;
		}else if ("PHONE_PUBLISH_THEMES".equals(parent.getId())){
			operationType = OperationType.PHONE_THEME_UPDATE;
		}
		OperationLog.getInstance().addOperationLog(CatalogElementType.PUBLISH_THEME, theme.getId(), theme.getAlias(), "", operationType);
	}

	/**
	 * 下面的查询catalog方法根据跟节点的id查询其下所有已发布catalog
	 * 根节点id是常量:(PC端是"PC_PUBLISH_THEMES", PAD端是"PAD_PUBLISH_THEMES", 手机端是"PHONE_PUBLISH_THEMES")
	 * @return  当前用户可访问的已发布catalog元素, 以及个人文件夹
	 */
	public List<ICatalogElement> getPublishElementsOfCurrentUser() {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();

		//这个方法只查询不修改数据
		List<PublishCatalogData> dataList = getPublishCatalogsOfCurrentUser();
		ICatalogTreeModule treeModule = getCatalogTreeModule();
		
		//得到client_type
		String clientType = (String) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(
		"mobileClientType");
		
		// Only ipad and iphone count as mobile; any other value, null included, is treated as PC,
		// where catalogs hidden in browse are dropped.
		boolean isMobile = false;
		if ("ipad".equalsIgnoreCase(clientType) || 	"iphone".equalsIgnoreCase(clientType)) {
			isMobile = true;
		}
		
		for (PublishCatalogData data : dataList) {
			//移动端或未在浏览中隐藏 而且 没被删除 而且 有读权限的catalog才显示在前台
			if (isMobile || (!data.isHiddenInBrowse())) {
				if (!data.isDeleted() && data.isAccessible()) {
					// Data whose catId no longer resolves to a tree element is skipped rather than
					// added as null.
					ICatalogElement elem = treeModule.getCatalogElementById(
							data.getCatId());
					//不为空时再显示
					if (elem != null) {
						result.add(elem);
					}
				}
	
			}
		}
		
		//显示个人文件夹
		//如果登录用户有“个人文件夹”，需在目录树上最下层显示出来；如果没有，则不显示。
		ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("HIDEPERSONALFOLDER");
		// The personal folder is appended last unless the HIDEPERSONALFOLDER config exists with
		// exactly "true"; a value of "TRUE" still shows it.
		if  (config == null || !"true".equals(config.getValue())) {
			IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
			String userId = stateModule.getCurrentUser().getId();
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().getSelfNode(userId);
			if (node != null) {
				CatalogElement self = new CatalogElement(node);
				result.add(self);
			}
		} 
		
		return result;
	}
	
	/**
	 * 根据权限等,获取当前用户在当前客户端类型下发布到前台的catalog集合
	 * @return
	 */
	public List<PublishCatalogData> getPublishCatalogsOfCurrentUser() {
		IUser user = getUserModule().getCurrentUser();
		if (user == null) {
			// No logged-in user gives an empty list here, whereas
			// getAllPublishCatalogsOfCurrentUser returns null in the same case.
			return new ArrayList<PublishCatalogData>();
		}
		String clientType = (String) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(
		"mobileClientType");
		return getPublishCatalogs(clientType, user.getId());
	}

	public List<List<PublishCatalogData>> getAllPublishCatalogsOfCurrentUser() {
		IUser user = getUserModule().getCurrentUser();
		if (user == null) {
			return null;
		}
		return getPublishCatalogsByUser(user.getId());
	}
	
	public List<List<PublishCatalogData>> getPublishCatalogsByUser(String userId) {
		// The result always holds three lists in the fixed order pc, ipad, iphone.
		List<List<PublishCatalogData>> result = new ArrayList<List<PublishCatalogData>>();
		result.add(getPublishCatalogs("pc", userId));
		result.add(getPublishCatalogs("ipad", userId));
		result.add(getPublishCatalogs("iphone", userId));
		return result;
	}
	
	public List<PublishCatalogData> getPublishCatalogs(String clientType, String userId) {
		List<PublishCatalogData> result = new ArrayList<PublishCatalogData>();
		// Without the CatalogPublish license nothing is returned; non-PC clients also need the
		// Mobile license, checked below.
		if (!getUserModule().getLicenses().contains("CatalogPublish")) {
			return result;
		}
		// iphone and ipad are matched ignoring case; any other value, null included, maps to the
		// PC root and is rewritten to lowercase "pc" for the checks that follow.
		String parentId = null;
		if ("iphone".equalsIgnoreCase(clientType)) {
			parentId = "PHONE_PUBLISH_THEMES";
		} else if ("ipad".equalsIgnoreCase(clientType)) {
			parentId = "PAD_PUBLISH_THEMES";
		} else {
			parentId = "PC_PUBLISH_THEMES";
			clientType = "pc";
		}
		if (!"pc".equals(clientType) && !getUserModule().getLicenses().contains("Mobile")) {
			return result;
		}
		
		ICatalogTreeModule treeModule = getCatalogTreeModule();
		IMetadataModule metadataModule = FreeQueryModule.getInstance().getMetadataModule();
		
		List<? extends ICatalogElement> elems = getAllChildrenPublishTheme(parentId);
		
		if (elems == null || elems.size() ==0) {
			return result;
		}
		
		// The device type selects which of the user's stored order rows apply below.
		PublishThemeDeviceType type = "iphone".equalsIgnoreCase(clientType) ?
				PublishThemeDeviceType.PHONE : "ipad".equalsIgnoreCase(clientType) ?
						PublishThemeDeviceType.PAD : PublishThemeDeviceType.PC;

		// key是catId.
		Map<String, PublishCatalogData> catalogData = new LinkedHashMap<String, PublishCatalogData>();
		// 遍历专题
		for (ICatalogElement elem : elems) {
			String themeId = elem.getId();
			PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(themeId);
			// A null theme, for example one whose tree node has no stored row, is rejected by
			// isThemeAccessible.
			if (!isThemeAccessible(theme, userId)) continue;

			//专题数据
			PublishThemeData themeData = convertToData(theme, userId);
			
			//循环专题中的catalog
			for (PublishCatalogData data : themeData.getCatalogs()) {
				String catId = data.getCatId();
				// Catalogs whose type lacks a metadata license are skipped before merging, so they
				// add no theme names.
				if (!metadataModule.hasLicense(data.getType())) continue;
					
				// A catalog listed in several themes keeps its first data object and gets the
				// theme ids and names joined with semicolons; in themes A then B its ids become
				// "A;B". That object may already be in result, so the joined values show there
				// too.
				if (catalogData.containsKey(catId)) {
					//专题和catolgId的关系
					PublishCatalogData prevData = catalogData.get(catId);
					String ids = prevData.getThemeIds();
					String names = prevData.getThemeNames();
					ids = ids + ";" + data.getThemeId();
					names = names + ";" + data.getThemeName();
					prevData.setThemeIds(ids);
					prevData.setThemeNames(names);

				} else {
					// The first occurrence is registered even if it is filtered out below, so
					// later duplicates only extend it and never enter result themselves.
					catalogData.put(catId, data);
					data.setThemeIds(data.getThemeId());
					data.setThemeNames(data.getThemeName());
					ICatalogElement cat = treeModule.getResourceNodeById(catId);
					// A catalog with no tree node stays in the map for merging but is not output.
					if (cat == null)
						continue;
					
					//只显示设置为在当前客户端显示的catalog
					if (("iphone".equalsIgnoreCase(clientType) && cat.isShowOnPhone()) 
					|| ("ipad".equalsIgnoreCase(clientType) && cat.isShowOnPad())
					|| ("pc".equalsIgnoreCase(clientType) && cat.isShowOnPC() )) {
						// 得到订制连接的排序
						PublishCatalogOrderKey key = new PublishCatalogOrderKey(catId, userId, type);
						PublishCatalogOrder pco = FreeQueryDAOFactory
								.getPublishCatalogOrderDAO().load(key);
						// Catalogs without a stored order get Integer.MAX_VALUE and so sort after
						// every ordered one.
						if (pco == null) {
							// 采用默认排序
							data.setOrder(Integer.MAX_VALUE);
						} else {
							data.setOrder(pco.getOrder());
						}
						//发布订制连接
						result.add(data);
					}
					
				}
			}
			
		}

		// 根据order进行排序
		Collections.sort(result, new Comparator<PublishCatalogData>(){
			public int compare(PublishCatalogData o1, PublishCatalogData o2) {
				int order1 = o1.getOrder(); 
				int order2 = o2.getOrder();
				return order1 - order2;
			}
		});
		
		return result;
	}
	
	//如果是专题就直接加 如果是其它目录就穿透  过滤掉
	private List<? extends ICatalogElement> getAllChildrenPublishTheme(String parentId) {
		List<ICatalogElement> elems = new ArrayList<ICatalogElement>();
		ICatalogTreeModule treeModule = getCatalogTreeModule();
		// Any child that is not a theme is descended into, so themes in nested folders are found
		// in depth-first order; children of a theme are not searched.
		List<? extends ICatalogElement> children = treeModule.getAllChildren(parentId);
		for (ICatalogElement child : children) {
			if ("PUBLISH_THEME".equals(child.getType())) {
				elems.add(child);
			}else {
				elems.addAll(this.getAllChildrenPublishTheme(child.getId()));
			}
		}
		return elems;
	}
	
	//判斷指定用戶是否有這個專題的使用權限
	private boolean isThemeAccessible(PublishTheme theme, String userId) {
		if (theme == null)
			return false;

		IUserManagerModule userModule = getUserModule();

		// Access is granted on the first match across departments, then roles, then user ids; each
		// list is comma separated and compared as exact strings.
		String groupIds = theme.getGroupIds();

		if (!StringUtil.isNullOrEmpty(groupIds)) {
			List<String> ids = Arrays.asList(groupIds.split(","));
			// Group ids are matched against all departments the user belongs to.
			List<? extends IDepartment> groups = userModule.getAllDepartmentsOfUser(userId);
			for (IDepartment group : groups) {
				if (ids.contains(group.getId())) {
					return true;
				}
			}
		}

		String roleIds = theme.getRoleIds();

		if (!StringUtil.isNullOrEmpty(roleIds)) {
			List<String> ids = Arrays.asList(roleIds.split(","));
			// EVERYONE in the role list opens the theme to any user without a role lookup.
			if (ids.contains("EVERYONE")) {
				return true;
			}
			List<? extends IRole> roles = userModule.getAllRolesOfUser(userId);
			for (IRole role : roles) {
				if (ids.contains(role.getId())) {
					return true;
				}
			}
		}

		String userIds = theme.getUserIds();

		if (!StringUtil.isNullOrEmpty(userIds)) {
			List<String> ids = Arrays.asList(userIds.split(","));
			if (ids.contains(userId)) {
				return true;
			}
		}

		// When all three lists are empty or unmatched, nobody gets access.
		return false;
	}

	//类型转换，数据库对象---》PublishThemeData
	//包含专题下的catalog数据及组、角色、用户的显示名
	private synchronized PublishThemeData convertToData(PublishTheme theme, String userId) {
		// Synchronized on the singleton because the body may swap the session's current user for a
		// while.
		IUserManagerModule userModule = getUserModule();
		IUser currUser = userModule.getCurrentUser();
		IUser user = null;
		// A switch happens only when userId is given, someone is logged in, and the ids differ;
		// getPublishThemeById passes null and so never switches.
		if (userId != null && currUser != null && !userId.equals(currUser.getId())) {
			user = userModule.getUserById(userId);
		}
		
		PublishThemeData themeData = new PublishThemeData();
		themeData.setId(theme.getId());
		themeData.setName(theme.getName());
		themeData.setAlias(theme.getAlias());
		themeData.setDesc(theme.getDesc());
		themeData.setGroupIds(theme.getGroupIds());
		themeData.setRoleIds(theme.getRoleIds());
		themeData.setUserIds(theme.getUserIds());

		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		
		// Catalogs failing the license-component check are skipped entirely, not added as
		// inaccessible.
		for (PublishCatalog cat : theme.getSortedCatalogs()) {
			PublishCatalogData catData = new PublishCatalogData();
			String catId = cat.getCatId();
			//目录ID
			catData.setCatId(catId);
			catData.setThemeId(theme.getId());
			catData.setThemeName(theme.getAlias());

			//catalog
			ICatalogElement el = catalogTreeModule.getResourceNodeById(catId);
			if (el != null) {
				
				if (!catalogTreeModule.isAccessibleByLicenseComponent(catId)) {
					//没有组件权限的就不继续了
					continue;
				}

				//以指定用户的身份判断对该catalog的引用权限, 之后恢复当前用户
				try {
					// The finally block puts the original user back even if the access check
					// throws.
					if (user != null) {
						stateModule.setCurrentUser(user);
					}
					boolean isAccessible = catalogTreeModule.isAccessible(catId, PurviewType.REF);
					catData.setAccessible(isAccessible);
				} finally {
					if (user != null) {
						stateModule.setCurrentUser(currUser);
					}
				}
				
				// The display name prefers the alias and falls back to the name when the alias is
				// null or empty.
				catData.setCatName(StringUtil.isNullOrEmpty(el.getAlias()) ? el.getName() : el.getAlias());
				catData.setFullPath(catalogTreeModule.getCatalogElementFullPath(catId));
				catData.setRelatePage(cat.getRelatePage());
				catData.setExtended(el.getExtended());
				catData.setType(el.getType());
			} else {
				// A deleted catalog is kept as a placeholder marked accessible and deleted, so
				// callers filter it out by the deleted flag; its type stays unset.
				catData.setCatName(StringUtil.getLanguageValue("Hasbeendeleted"));//已被删除
				catData.setFullPath(StringUtil.getLanguageValue("Hasbeendeleted"));
				catData.setAccessible(true);
				catData.setDeleted(true);
			}
			themeData.getCatalogs().add(catData);
		}
		
		//ID=》显示名   对应专题的组ID, 角色ID, 用户ID
		Map<String, String> id2name = new HashMap<String, String>();
		
		String groudIds = theme.getGroupIds();
		if (!StringUtil.isNullOrEmpty(groudIds)) {
			String[] ids = groudIds.split(",");
			for (String id : ids) {
				IGroup group = userModule.getGroupById(id);
				if (group != null) {
					String name = StringUtil.isNullOrEmpty(group.getAlias()) ? group
							.getName()
							: group.getAlias();
					id2name.put(id, name);
				}
			}
		}
		
		String roleIds = theme.getRoleIds();
		if (!StringUtil.isNullOrEmpty(roleIds)) {
			String[] ids = roleIds.split(",");
			for (String id : ids) {
				//所有人的处理
				if ("EVERYONE".equals(id)) {
					// EVERYONE gets a fixed label instead of a role lookup.
					id2name.put("EVERYONE", "EveryOne");
					continue;
				}
				IRole role = userModule.getRoleById(id);
				if (role != null) {
					String name = StringUtil.isNullOrEmpty(role.getAlias()) ? role
							.getName()
							: role.getAlias();
					id2name.put(id, name);
				}
			}
		}

		String userIds = theme.getUserIds();
		if (!StringUtil.isNullOrEmpty(userIds)) {
			String[] ids = userIds.split(",");
			for (String id : ids) {
				IUser u = userModule.getUserById(id);
				if (u != null) {
					String name = StringUtil.isNullOrEmpty(u.getAlias()) ? u
							.getName() : u.getAlias();
					id2name.put(id, name);
				}
			}
		}

		themeData.setId2name(id2name);
		return themeData;
	}

	// 更新专题排序数据
	public void updatePublishCatalogOrder(List<String> pcCatalogIds,
			List<String> padCatalogIds, List<String> phoneCatalogIds) {
		// Orders are always stored for the session's current user.
		String userId = getUserModule().getCurrentUser().getId();
		//更新排序
		updateCatalogOrder(pcCatalogIds, userId, PublishThemeDeviceType.PC);
		updateCatalogOrder(padCatalogIds, userId, PublishThemeDeviceType.PAD);
		updateCatalogOrder(phoneCatalogIds, userId, PublishThemeDeviceType.PHONE);
	}

	// 使用默认排序
	public void resetPublishCatalogOrder() {
		String userId = getUserModule().getCurrentUser().getId();
		// All device types are cleared at once, so getPublishCatalogs falls back to
		// Integer.MAX_VALUE for every catalog of this user.
		FreeQueryDAOFactory.getPublishCatalogOrderDAO().deleteByUser(userId);
	}

	//更新排序: 先删除之前的所有排序，再保存新的排序。
	private void updateCatalogOrder(List<String> catalogIds, String userId,
			PublishThemeDeviceType type) {
		if (catalogIds == null) {
			return;
		}
		PublishCatalogOrderDAO dao = FreeQueryDAOFactory
				.getPublishCatalogOrderDAO();
		// Rows from earlier saves are removed first, then each id is stored at its list index;
		// [c3, c1] saves c3 at 0 and c1 at 1.
		dao.deleteByUserAndType(userId, type.name());
		for (int i = 0;i < catalogIds.size();i ++) {
			PublishCatalogOrder pco = new PublishCatalogOrder();
			pco.setCatId(catalogIds.get(i));
			pco.setUserId(userId);
			pco.setType(type.name());
			pco.setOrder(i);
			dao.save(pco);
		}
	}
}
