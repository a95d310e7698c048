package quararix.usermanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import quararix.QuararixException;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.config.ISystemConfigService;
import quararix.debug.Tools;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IDAOModule;
import quararix.repository.IOperationLogModule;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.usermanager.auth.IUserSynchronization;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware {

	// log4j
	private static final Logger LOG = Logger.getLogger(UserManagerModule.class);

	protected UserManagerModule() {
	}

	public static UserManagerModule getInstance() {
		return userManagerModule;
	}

	public boolean getMyPasswordModifyConfig() {
		boolean result = userManagerConfig.getShowMypasswordModifyBtn();
		return result;
	}

	/**
	 * 同步用户
	 */
	public boolean synchronizeUser() {
		// 获取第三方接口实现类
		userSynchronizationClass = getSynchronizationUserClass();
		if (userSynchronizationClass == null) {
			throw new QuararixException(UserManagerErrorCode.USERSYNCHRONIZATIONCLASS_INIT_FAIL).setDetail(
					userManagerConfig.getUserSynchronizationClass());
		}
		List<GroupInfo> rootGroups = new ArrayList<GroupInfo>();
		try {
			// 获取第三方根部门
			rootGroups = userSynchronizationClass.getRootGroups();
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_ROOTGROUP_INTRIRD_FAIL, e);
		}
		List<GroupInfo> synchronizedGroups = new ArrayList<GroupInfo>();
		if (rootGroups != null) {
			for (GroupInfo rootGroup : rootGroups) {
				// 同步根部门信息
				List<GroupInfo> groups = synchronizeSubGroups(rootGroup);
				if (groups != null && groups.size() > 0) {
					synchronizedGroups.addAll(groups);
				}
			}
		}

		// 同步角色信息
		synchronizeRoles();
		List<String> synchronizedGroupsName = new ArrayList<String>();
		for (GroupInfo group : synchronizedGroups) {
			// 同步部门角色分配信息
			synchronizeRolesOfGroup(group);

			// 同步用户信息
			synchronizeUsersOfGroup(group);
			synchronizedGroupsName.add(group.getName());
		}
		// 删除第三方不存在的部门信息
		IGroup rootGroup = getGroupById("DEPARTMENT");
		deleteGroupsNotExistInThird(synchronizedGroupsName, rootGroup);
		return true;
	}

	/**
	 * Depth-first walk that creates or updates this group and then its third-party subgroups,
	 * returning them parent first. Since a parent is handled before its children, a child's
	 * getGroupByName on the parent name finds it. A parent that cannot be found leaves the group
	 * under "DEPARTMENT".
	 */
	private List<GroupInfo> synchronizeSubGroups(GroupInfo groupInfo) {
		String parentGroupId = "DEPARTMENT";
		GroupInfo parentGroupInfo = groupInfo.getParentGroup();
		if (parentGroupInfo != null) {
			IGroup parentGroup = getGroupByName(parentGroupInfo.getName());
			if (parentGroup != null) {
				parentGroupId = parentGroup.getId();
			}
		}

		GroupBO biGroup = UserManager.getInstance().getGroupByName(groupInfo.getName());
		String groupId = "";
		// Groups are matched by name only, so two third-party groups with the same name map to one
		// local group.
		if (biGroup == null) {// 分类树中没有该部门信息，创建部门
			groupId = createDepartment(parentGroupId, groupInfo.getName(), groupInfo.getAlias(), groupInfo.getDesc(),
					groupInfo.getOrgId());
		} else {// 如果有，更新部门信息
			groupId = biGroup.getId();
			// 判断部门是否被移动
			IGroup oldParentGroup = getParentGroup(groupId);
			if (oldParentGroup != null) {
				if (!parentGroupId.equals(oldParentGroup.getId())) {
					Group newParentGroup = getGroupById(parentGroupId);
					// 建立新的部门层次关系
					Group group = getGroupById(groupId);
					GroupBO.setParentGroup(group, newParentGroup);
				}
			}
			// A null third-party field keeps the local value, so the third party can leave a field
			// null without erasing it. An empty string is passed through as is.
			String alias = groupInfo.getAlias();
			if (alias == null) {
				alias = biGroup.getAlias();
			}
			String desc = groupInfo.getDesc();
			if (desc == null) {
				desc = biGroup.getDesc();
			}
			String orgId = groupInfo.getOrgId();
			if (orgId == null) {
				orgId = biGroup.getOrgId();
			}
			updateDepartment(groupId, alias, desc, orgId);
		}

		List<GroupInfo> subGroups = null;
		List<GroupInfo> result = new ArrayList<GroupInfo>();
		try {
			// 获取第三方子部门
			subGroups = userSynchronizationClass.getSubGroups(groupInfo);
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_SUBGROUP_INTRIRD_FAIL, e);
		}
		// The group itself is added even when the subgroup lookup returns null or empty, so leaf
		// groups still get their roles and users synchronized.
		result.add(groupInfo);
		if (subGroups == null || subGroups.size() == 0) {
			return result;
		}

		for (GroupInfo subGroup : subGroups) {
			result.addAll(synchronizeSubGroups(subGroup));
		}
		return result;
	}

	/**
	 * A null role list leaves the group's assignments untouched, while an empty list clears them.
	 * Roles unknown locally are skipped. Each entry is the pair [roleId, "false"].
	 */
	private void synchronizeRolesOfGroup(GroupInfo groupInfo) {
		List<RoleInfo> assignedRoles = groupInfo.getRoles();
		GroupBO groupBO = UserManager.getInstance().getGroupByName(groupInfo.getName());
		if (groupBO == null)
			return;
		List<List<String>> roleInfoList = new ArrayList<List<String>>();
		if (assignedRoles == null) {
			return;
		} else {
			if (assignedRoles.size() == 0) {
				groupBO.setAssignedRoles(null);
				return;
			}
			for (RoleInfo roleInfo : assignedRoles) {
				String roleName = roleInfo.getName();
				IRole role = getRoleByName(roleName);
				if (role == null)
					continue;
				List<String> roleList = new ArrayList<String>();
				roleList.add(role.getId());
				roleList.add("false");
				roleInfoList.add(roleList);
			}
			groupBO.setAssignedRoles(roleInfoList);
		}

	}

	/**
	 * Creates or updates every role the third party reports, then deletes local non-built-in roles
	 * it no longer reports, but only when shallRoleSynchronize agrees. Each delete is committed at
	 * once when deleteRole returns true.
	 */
	private void synchronizeRoles() {
		List<RoleInfo> thirdRoleList = new ArrayList<RoleInfo>();
		try {
			thirdRoleList = userSynchronizationClass.getAllRoles();
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_ALLROLES_INTRIRD_FAIL, e);
		}
		List<String> thirdRoleNameList = new ArrayList<String>();
		if (thirdRoleList != null && thirdRoleList.size() > 0) {
			for (RoleInfo roleInfo : thirdRoleList) {
				thirdRoleNameList.add(roleInfo.getName());
				IRole role = getRoleByName2(roleInfo.getName());
				String name = roleInfo.getName();
				String alias = roleInfo.getAlias();
				String desc = roleInfo.getDesc();
				String groupId = "DEPARTMENT";
				String groupName = roleInfo.getGroupName();
				if (groupName != null) {
					IGroup group = getGroupByName(groupName);
					if (group != null) {
						groupId = group.getId();
					}
				}

				if (role == null) {
					// A role created here is passed an empty string in the last argument. Roles
					// already present are updated with the same empty string.
					createRole(name, alias, desc, groupId, "");
					continue;
				} else {
					if (alias == null) {
						alias = role.getAlias();
					}
					if (desc == null) {
						desc = role.getDesc();
					}
					updateRole(role.getId(), alias, desc, "");
				}
			}
		}
		// 获取本地所有角色信息
		List<? extends IRole> allRolesInBI = getAllRoles();
		for (IRole role : allRolesInBI) {
			if (thirdRoleNameList.contains(role.getName()) == false && isBuiltIn(role.getId()) == false) {
				Role r = getRoleById(role.getId());
				Group creatorGroup = r.getCreatorGroup();
				RoleInfo roleInfo = null;
				if (creatorGroup != null) {
					roleInfo = new RoleInfo(role.getName(), role.getAlias(), role.getDesc(), creatorGroup.getName());
				} else {
					roleInfo = new RoleInfo(role.getName(), role.getAlias(), role.getDesc());
				}
				try {
					if (userSynchronizationClass.shallRoleSynchronize(roleInfo)) {
						boolean result = deleteRole(role.getId());
						if (result == true) {
							daoModule.doCommit();
						}
					}
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.SHALL_ROLE_SYNCHRONIZE_FAIL, e);
				}
			}
		}
	}

	/**
	 * A null or empty user list returns before the deletion pass, so local users of that group are
	 * then never removed.
	 */
	private void synchronizeUsersOfGroup(GroupInfo groupInfo) {
		List<UserInfo> thirdUserList = new ArrayList<UserInfo>();
		try {
			thirdUserList = userSynchronizationClass.getUsersOfGroup(groupInfo);
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_USERSOFGROUP_INTHIRD_FAIL, e);
		}
		if (thirdUserList == null || thirdUserList.size() == 0) {
			return;
		}
		IGroup biGroup = getGroupByName(groupInfo.getName());
		String biGroupId = "DEPARTMENT";
		if (biGroup != null) {
			biGroupId = biGroup.getId();
		}
		List<String> thirdUserNameList = new ArrayList<String>();

		for (UserInfo userInfo : thirdUserList) {
			IUser user = getUserByName(userInfo.getName());
			String name = userInfo.getName();
			String alias = userInfo.getAlias();
			String desc = userInfo.getDesc();
			String password = userInfo.getPassword();
			String userId = "";
			boolean enabled = userInfo.getEnabled();
			if (user == null) {
				userId = createUser(biGroupId, name, alias, desc, password, enabled);
			} else {
				userId = user.getId();
				if (alias == null) {
					alias = user.getAlias();
				}
				if (desc == null) {
					desc = user.getDesc();
				}
				// An existing user's password and enabled flag always come from the third party;
				// only alias and desc fall back to the local values when null.
				updateUser(userId, alias, desc, userInfo.getPassword(), enabled);
			}

			// The user's groups come from UserInfo when set, otherwise from a separate
			// getGroupsOfUser call. Only groups that already exist locally are assigned, and one
			// is marked default only when its name equals getDefaultGroupName.
			List<GroupInfo> thirdGroupList = userInfo.getGroups();
			if (thirdGroupList == null) {
				try {
					thirdGroupList = userSynchronizationClass.getGroupsOfUser(name);
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.GET_GROUPSOFUSER_INTHIRD_FAIL, e);
				}
			}

			List<String> defaultDepartmentIdList = new ArrayList<String>();
			List<String> groupIdList = new ArrayList<String>();
			if (thirdGroupList != null && thirdGroupList.size() > 0) {
				for (GroupInfo thirdGroup : thirdGroupList) {
					String thirdGroupName = thirdGroup.getName();
					IGroup group = getGroupByName(thirdGroupName);
					if (group != null) {
						groupIdList.add(group.getId());
					}
					if (group != null && userInfo.getDefaultGroupName() != null
							&& userInfo.getDefaultGroupName().equals(thirdGroupName)) {
						defaultDepartmentIdList.add(group.getId());
					}
				}
				if (groupIdList != null && groupIdList.size() > 0) {
					assignDepartmentsToUser(userId, groupIdList);
				}
				if (defaultDepartmentIdList != null && defaultDepartmentIdList.size() > 0) {
					setDefaultDepartments(userId, defaultDepartmentIdList);
				}
			}
			// 同步角色
			synchronizeRolesOfUser(userInfo);
			thirdUserNameList.add(name);
		}

		// 删除第三方不存在的用户信息
		List<? extends IUser> usersInBI = getUsersOfGroup(biGroupId);
		if (usersInBI == null || usersInBI.size() == 0) {
			return;
		}
		// A user missing from this group's third-party list is deleted only if it is not built in
		// and the third party reports no groups for that name. A user who only moved to another
		// group is kept.
		for (IUser user : usersInBI) {
			String name = user.getName();
			if (thirdUserNameList.contains(name) == false && isBuiltIn(user.getId()) == false) {
				try {
					List<GroupInfo> groups = userSynchronizationClass.getGroupsOfUser(name);
					if (groups == null || groups.size() == 0) {
						deleteUser(user.getId());
					}
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.GET_GROUPSOFUSER_INTHIRD_FAIL, e);
				}
			}
		}
	}

	/**
	 * 同步用户角色
	 */
	private void synchronizeRolesOfUser(UserInfo userInfo) {
		// 根据用户同步信息，分配角色信息给用户
		List<RoleInfo> assignedRoles = userInfo.getRoles();
		List<String> roleIdList = new ArrayList<String>();
		User user = getUserByName(userInfo.getName());
		if (user == null) {
			return;
		}
		String userId = user.getId();
		if (isBuiltIn(userId)) {
			return;
		}

		if (assignedRoles != null) {
			for (RoleInfo roleInfo : assignedRoles) {
				String name = roleInfo.getName();
				IRole role = getRoleByName(name);
				String roleId = null;
				if (role == null)
					continue;
				roleId = role.getId();
				roleIdList.add(roleId);
			}
			assignRolesToUser(userId, roleIdList);
		}
	}

	/**
	 * 删除第三方不存在的部门信息
	 */
	private void deleteGroupsNotExistInThird(List<String> groupNameList, IGroup pgroup) {

		String name = pgroup.getName();
		String groupId = pgroup.getId();
		boolean isExist = false;
		isExist = groupNameList.contains(name);
		if (isExist == false) {
			// 修改部门下成员的所属部门为其他部门。
			List<? extends IUser> usersOfGroup = getUsersOfGroup(groupId);
			if (usersOfGroup != null && usersOfGroup.size() > 0) {
				for (IUser user : usersOfGroup) {
					List<? extends IGroup> groupsOfUser = getGroupsOfUser(user.getId());
					List<String> newGroupIdList = new ArrayList<String>();
					for (IGroup g : groupsOfUser) {
						newGroupIdList.add(g.getId());
					}
					// groupsOfUser is dereferenced on the loop above, so the null check here never
					// changes the result.
					if (groupsOfUser != null && groupsOfUser.size() > 1) {
						newGroupIdList.remove(groupId);
						assignGroupsToUser(user.getId(), newGroupIdList);
					} else {
						if (!isBuiltIn(user.getId())) {// 删除用户
							deleteUser(user.getId());
						}
					}
				}
			}
		}

		List<? extends IGroup> subGroups = getSubGroups(pgroup.getId());
		// 递归处理子部门
		for (IGroup group : subGroups) {
			deleteGroupsNotExistInThird(groupNameList, group);
		}

		// 如果该部门在第三方没有对应的信息，删除该部门。
		if (!isBuiltIn(groupId) && isExist == false)
			deleteGroup(groupId);
	}

	/**
	 * getSynchronizationUserClass:(得到具体指定实现的同步用户接口实体类)
	 * 
	 * @return IUserSynchronization
	 */
	private IUserSynchronization getSynchronizationUserClass() {
		if (userSynchronizationClass != null)
			return userSynchronizationClass;
		try {
			// Any failure to load, instantiate or configure the class is wrapped with the
			// configured class name as detail.
			userSynchronizationClass = (IUserSynchronization) Class.forName(userManagerConfig.getUserSynchronizationClass()).newInstance();
			userSynchronizationClass.config((ServletContext) userManagerConfig.getServletContext());
		} catch (Exception e) {
			throw new QuararixException(UserManagerErrorCode.USERSYNCHRONIZATIONCLASS_INIT_FAIL, e).setDetail(userManagerConfig
					.getUserSynchronizationClass());
		}
		return userSynchronizationClass;
	}

	/**
	 * showUserSynchronization:(是否配置了第三方用户同步类)
	 * 
	 * @return boolean
	 */
	public boolean showUserSynchronization() {

		String result = userManagerConfig.getUserSynchronizationClass();
		if (!StringUtil.isNullOrEmpty(result)) {
			return true;
		} else {
			return false;
		}
	}

	// 单例
	private static UserManagerModule userManagerModule = new UserManagerModule();
	private IDAOModule daoModule;
	private IStateModule stateModule;
	private UserManagerConfig userManagerConfig;
	private IFramework framework;
	private IOperationLogModule logModule;
	private IMetadataModule metadataModule;
	private ICatalogTreeModule catalogTreeModule;
	private SecurityService securityService;
	private String password;
	private ISystemConfigService systemConfigService;

	private List<String> notifierClassList = new ArrayList<String>();

	private List<IUserManagerNotifier> notiflyList = null;

	private IUserSynchronization userSynchronizationClass = null;
	
	private IFunctionAuth functionAuth = null;

	public SecurityService getSecurityService() {
		return securityService;
	}

	public void activate() {
		daoModule.addPOJOClass(User.class);
		daoModule.addPOJOClass(Group.class);
		daoModule.addPOJOClass(Role.class);
		daoModule.addPOJOClass(GroupToRole.class);
		daoModule.addPOJOClass(GroupToUser.class);
		daoModule.addPOJOClass(Function.class);
		daoModule.addPOJOClass(GroupAttribute.class);
		daoModule.addPOJOClass(GroupExp.class);
		daoModule.addPOJOClass(UserAttribute.class);

		// Without a framework, userManagerConfig is left unset and methods that read it will fail.
		if (framework != null) {
			//读取框架配置中的 usermanager 配置
			userManagerConfig = new UserManagerConfig();
			Element daoElement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion()
					.getDocument().getDocumentElement(), "usermanager");
			XmlUtility.loadObject(daoElement, userManagerConfig);
			userManagerConfig.setServletContext(framework.getServletContext());
			
			//当使用外部密码校验接口的时候，提前检查类的路径配置是否正确。
			if (userManagerConfig.getDefaultEncryptType().equals("CLASS")) {
				String validationClass = userManagerConfig.getValidationClass();
				if (!StringUtil.isNullOrEmpty(validationClass)) {
					try {
						ClassLoader clzLoader = Tools.getContextClassLoader();
						if (clzLoader != null) {
							Class.forName(validationClass, true, clzLoader);
						} else {
							Class.forName(validationClass);
						}
					} catch (ClassNotFoundException e) {
						LOG.error(e);
					}
				}
			}
		}
		securityService = new SecurityServiceImpl();
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public UserManagerConfig getUserManagerConfig() {
		return userManagerConfig;
	}

	public void setUserManagerConfig(UserManagerConfig userManagerConfig) {
		this.userManagerConfig = userManagerConfig;
	}

	public IFramework getFramework() {
		return framework;
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public String getCurrentUserPassword() {
		return password;
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	public IFunctionAuth getFunctionAuth() {
		return functionAuth;
	}

	public void setFunctionAuth(IFunctionAuth functionAuth) {
		this.functionAuth = functionAuth;
	}

	/**
	 * getCurrentUserQueryMaxRow:(获取当前用户的角色权限中可查询的最大行数). <br/>
	 * JsonObject : {"maxRow":5000} 如果创建角色时建的是空的JsonObject，则查询不限制
	 * 当前角色未设置最大行数maxRow,则查询不限制:Integer.MAX_VALUE
	 */
	public int getCurrentUserQueryMaxRow() {
		List<? extends IRole> roles = getAllRolesOfUser(getCurrentUser().getId());
		int maxRow = 0;

		for (IRole role : roles) {
			String componentDefine = role.getComponentDefine();
			if (StringUtil.isNullOrEmpty(componentDefine)) {
				return Integer.MAX_VALUE;
			}
			JSONObject jObj = JSONObject.fromString(componentDefine);
			String key = "maxRow";
			if (jObj.has(key)) {
				int roleMaxRow = jObj.getInt(key);
				if (roleMaxRow > maxRow) {
					maxRow = roleMaxRow;
				}
			} else {
				return Integer.MAX_VALUE;
			}
		}
		return maxRow;
	}

	// 获得默认的加密方式
	public String getDefaultEncryptType() {
		return userManagerConfig.getDefaultEncryptType();
	}

	public List searchAllUserByCondition(String condition) {
		List result = new ArrayList();
		List<User> allUser = UserManager.getInstance().searchAllByCondition(condition);
		for (User user : allUser) {
			UserBO userBO = UserManager.getInstance().getUserById(user.getId());
			List<Group> assignedGroups = userBO.getAssignedGroups();
			for (Group group : assignedGroups) {
				List groups = getGroupPath(group.getId());
				if (groups == null || groups.size() == 0)
					continue;
				// The user is appended after the group path, giving one [root, ..., group, user]
				// entry per assigned group.
				groups.add(user);
				result.add(groups);
			}
		}
		return result;
	}

	public List searchAllRolesByCondition(String condition) {
		List result = new ArrayList();
		List<? extends IRole> searchAllRoles = searchAllRoles(condition);
		for (IRole role : searchAllRoles) {
			Role r = getRoleById(role.getId());
			Group group = r.getCreatorGroup();
			List groups = getGroupPath(group.getId());
			if (groups == null || groups.size() == 0)
				continue;
			groups.add(r);
			result.add(groups);

		}
		return result;
	}

	public List searchAllDepartmentsWithPath(String condition) {
		List result = new ArrayList();
		for (IDepartment dept : searchAllDepartments(condition)) {
			List groups = getGroupPath(dept.getId());
			result.add(groups);
		}
		return result;
	}

	public List searchAllUserAndDepartmentsByCondition(String condition) {
		List result = new ArrayList();
		result.addAll(searchAllUserByCondition(condition));
		result.addAll(searchAllDepartmentsWithPath(condition));

		return result;

	}

	/**
	 * Returns the chain from the root group down to groupId. It returns null when the lookup
	 * throws or finds nothing. Example: for a group C under B under A the result is [A, B, C].
	 */
	public List<Group> getGroupPath(String groupId) {
		LinkedList<Group> result = new LinkedList<Group>();
		Group group;
		try {
			group = getGroupById(groupId);
		} catch (Exception e) {
			return null;
		}
		if (group == null)
			return null;
		while (group != null) {
			result.addFirst(group);
			group = GroupBO.getParentGroup(group);
		}

		return result;
	}
	
	/**
	 * Description:判断是否启用删除以及更新用户
	 */
	public boolean isEnableUpdateUser() {
		final String DISABLE_USER_UPDATE = "disable_User_Update";
		// The attribute must hold a Boolean when present, or the cast fails. A true value disables
		// updates.
		if (stateModule.hasAttribute(DISABLE_USER_UPDATE)){
			Boolean value = (Boolean)stateModule.getAttribute(DISABLE_USER_UPDATE);
			return !value.booleanValue();
		} else {
			return true;
		}
	}
}
