package quararix.usermanager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebService;

import quararix.GbkJsp;
import quararix.QuararixException;
import quararix.framework.IFrameworkAware;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware
{
    private IStateModule stateModule;
	private IMetadataModule metadataModule;
    private SecurityService securityService;
    private List< IUserManagerNotifier > notiflyList = null;

    /**
     * 获取当前用户直接所属的集团
     * @return
     */
    public List<? extends IDepartment> getDepartmentsOfCurrentUser() {
        String userId = getCurrentUser().getId();
        List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
        List<IDepartment> result = new ArrayList<IDepartment>();
        for (IDepartment group : groups) {
            if (!StringUtil.isNullOrEmpty(group.getDepartmentCode()))
                result.add(group);
        }
        return result;
    }

    /**
     * 将用户分配到集团
     * @param userId 用户ID
     * @param groupId 集团ID列表
     * @return boolean
     */
    @Override
    public boolean assignDepartmentsToUser(String userId, List<String> groupId) {
        return assignGroupsToUserIntern(userId, groupId);
    }

    /**
     * 获取用户的默认集团ID列表
     * @param userId
     * @return
     */
    public List<String> getDefaultDepartments(String userId) {
        UserBO userBO = new UserBO((User)UserDAO.getInstance().load(userId));
        return userBO.getDefaultGroups();
    }

    /**
     * 将用户分配到默认集团
     *@param userId
     *@param defaultDepartments
     *@return boolean
     */
    @Override
    public boolean setDefaultDepartments(String userId, List<String> defaultDepartments)
    {
    	UserBO userBO = new UserBO((User)UserDAO.getInstance().load(userId));
        // 查询该用户所属的默认组
    	List<GroupToUser> gtuList = userBO.getGroupToUserList();
    	String oldGroup = null;
    	int m=0;
    	for (GroupToUser gtu : gtuList) {
    	    if (m == 0) {
    	    	oldGroup = gtuList.get(0).getGroup().getName();
    	    }
    	    if (gtu.isDefault()){
    	       oldGroup = gtu.getGroup().getName();
    	    }
    	    m++;
    	}
    	
    	userBO.setDefaultGroups(defaultDepartments);
        // 写元数据
    	if (metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(),
					userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
    	List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if (notiflyList != null) {
            List<String> groupNameList = new ArrayList<String>();

        	for (String depId : defaultDepartments) {
	            IDepartment dep = getDepartmentById(depId);
	            if (dep != null)
	            	groupNameList.add(dep.getName());
	        }
        	try {
        	    for (int i=0;i<notiflyList.size();i++) {
                    String className = notiflyList.get(i).getClass().getName();
                    if ("quararix.weixin.UserManagerNotifier".equals(className)) {
                        List<String> wxgroupNameList = new ArrayList<String>();
                        wxgroupNameList.add(oldGroup);
                        wxgroupNameList.addAll(groupNameList);
                        notiflyList.get(i).assignGroupsToUser(userBO.getName(), wxgroupNameList);
                    }else {
                        notiflyList.get(i).assignGroupsToUser(userBO.getName(), groupNameList);
                    }
            	}
    		}catch (Exception e) {
    			throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
    		}
        }
        return true;
    }

    /**
     * 获取用户的默认分组
     * @param userId
     * @return
     */
    @Override
    public IDepartment getDefaultDepartment(String userId) {
    	UserBO userBO = new UserBO((User)UserDAO.getInstance().load(userId));
        return userBO.getDefaultGroup();
    }

    /**
     * 获取当前用户所有可分配集团的根集团。
     *@return
     */
    @Override
    public List<? extends IDepartment> getRootGrantableDepartmentsOfCurrentUser() {
        String userId = getCurrentUser().getId();
        String curHierId = "DEPARTMENT";
    	List<IDepartment> result = new ArrayList<IDepartment>();
    	List<? extends IDepartment> deps = getDepartmentsOfUserInCurHier(userId);
    	result.addAll(deps);
        for (IDepartment dep : deps) {
            IDepartment pdep = dep;
            while (pdep != null) {
                pdep = getParentDepartment(pdep.getId());
                if (deps.contains(pdep)) {
                    result.remove(dep);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户可授权的角色列表
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getGrantableRolesOfCurUser() {
        String userId = stateModule.getCurrentUser().getId();
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getGrantableRoles();
    }

    /**
     * 获取用户已分配到的角色列表
     * @param userId 用户ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getAssignedRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAssignedRoles();
    }

    //查询用户的所有角色列表，供客户端使用
    public List<? extends IRolesOfGroup> getAllRolesOfUserForClient(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRolesList();

    }

    /**
     * 获取用户已分配到的角色列表 + 继承的角色列表 + 当前用户可授权的角色列表
     * @param userId 用户ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getUnionRolesOfUser(String userId) {
        List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRole> assignedRoles = getAssignedRolesOfUser(userId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfUser(userId);
        Set<String> ids = new HashSet<String>();
        List<IRole> result = new ArrayList<IRole>();
        for (IRole role : assignedRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        for (IRole role : inheritedRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        for (IRole role : grantableRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        return result;
    }

    @Override
    public List<? extends IRole> getInheritedRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getInheritRoles();
    }

    @Override
    public List<? extends IRole> getAllRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRoles();
    }

    @Override
    public List<? extends IRole> getAllRolesOfCurrentUser() {
        String userId = stateModule.getCurrentUser().getId();
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRoles();
    }

    /**
     * 将用户分配到角色
     * @param userId 用户ID
     * @param roleIdList 角色Id列表
     * @return boolean
     */
    @Override
    public boolean assignRolesToUser(String userId, List<String> roleIdList) {
        return assignRolesToUserInner(userId, roleIdList, true);
    }

    public boolean assignRolesToUserInner(String userId, List<String> roleIdList, boolean updateRoleCache) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        if (isBuiltIn(userId)) {
            throw new QuararixException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE);
        }
        List<Role> tempBeforeRoles = userBO.getAssignedRoles();
        List<IRole> beforeRoles = new ArrayList<IRole>();
        if(tempBeforeRoles != null) {

            for(Role role: tempBeforeRoles) {
                beforeRoles.add(role);
            }
        }
        userBO.setAssignedRolesInner(roleIdList, updateRoleCache);
        // 修改元数据
        if (metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(),
					userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
        List<Role> tempAfterRolesList = userBO.getAssignedRoles();
        List<IRole> afterRoles = new ArrayList<IRole>();
        if(tempAfterRolesList != null) {

            for(Role role: tempAfterRolesList) {
                afterRoles.add(role);
            }
        }

        List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if(notiflyList != null) {
            try {
                for(int i = 0; i < notiflyList.size(); ++i)
                  notiflyList.get(i).assignRolesToUser(userBO.getName(), beforeRoles, afterRoles);
            }catch(Exception e) {
                throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE,e);
            }

        }
        OperationLog.getInstance().addOperationLog(OperationType.ASSIGNROLESTOUSER, "修改");
        return true;
    }

    /**
     * 将角色分配到用户
     * @param roleId 角色Id
     * @param userIdList 用户ID列表
     * @return boolean
     */
    @Override
    public boolean assignUsersToRole(String roleId, List<String> userIdList) {
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<User> oldUsers =roleBO.getAssignedUsers();
		Set<String> uids = new HashSet<String>();
		uids.addAll(userIdList);
		if (oldUsers != null){
  			for (User u : oldUsers){
  				uids.add(u.getId());
  			}
        }
        UserManager.getInstance().addUsersToRole(roleId, userIdList);
        Role role = getRoleById(roleId);
        String roleName ="";
        if (role != null){
        	roleName = role.getName();
        }
        
        List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if(notiflyList != null) {
            try {
                for(int i = 0; i < notiflyList.size(); ++i) {
                    notiflyList.get(i).assignUsersToRole(roleName, userIdList);
                }
            }catch(Exception e) {
                throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE,e);
            }

        }
        // 修改元数据
        if (metadataModule != null) {
			List<CategoryResource> datas = new ArrayList<CategoryResource>();
			CategoryResource res = new CategoryResource(role.getId(),
					role.getName(), role.getAlias(), role.getDesc(),
					"ROLE");
			datas.add(res);
			for (String userId : uids){
				UserBO userBO = UserManager.getInstance().getUserById(userId);
				res = new CategoryResource(userBO.getId(),
						userBO.getName(), userBO.getAlias(), userBO.getDesc(),
						"USER");
				datas.add(res);
			}
			metadataModule.addCategoryResources(datas);
		}
        return true;
    }

    public List<? extends IUser> getCurUsersOfRole(String roleId) {
        List<User> result = new ArrayList<User>();
        String userId = stateModule.getCurrentUser().getId();
        getGroupsOfUserIntern(userId, false);
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<User> userList = roleBO.getAssignedUsers();
        boolean isAdmin = isAdmin(getCurrentUser().getId());
        for (User user : userList) {
            if (isAdmin){
            	result.add(user);
            }else{
            	List<Group> parentGroups = getGroupsOfUserIntern(user.getId(),false);
                for (Group group : parentGroups) {
                	if(isGroupAccessibleOfCurUser(group.getId())){
                		result.add(user);
                		break;
                	}
                }
            }

        }
        return result;
    }

    @Override
    public List<? extends IUser> getUsersOfRole(String roleId) {
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        return roleBO.getAssignedUsers();
    }

    /**
     * 获取当前角色的所有用户，包含拥有此角色的分组（及其子分组）的用户，以及直接分配到此角色的用户
     * @param roleId
     * @return HashSet<IUser>
     */
    @Override
    public HashSet<IUser> getAllUsersOfRole (String roleId) {
        HashSet<IUser> userSet = new HashSet<IUser> ();
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<GroupToRole> GroupToRoleList = roleBO.getGroupToRole();
        for (GroupToRole gtr : GroupToRoleList) {
            Group group = gtr.getGroup();
            userSet = getAllUsersOfGroup(userSet, group);
        }
        List<? extends IUser> userList = roleBO.getAssignedUsers();
        for (IUser user : userList) {
            userSet.add(user);
        }
        return userSet;
    }

    /**
     * 递归获取组中所有的用户，包括子组中的用户
     * @param userSet
     * @param group
     * @return
     */
    public HashSet<IUser> getAllUsersOfGroup (HashSet<IUser> userSet, Group group) {
        String groupId = group.getId();
        List<? extends IUser> userList = getUsersOfGroup(groupId);
        for (IUser user : userList) {
            userSet.add(user);
        }
        List<Group> groups = UserManager.getInstance().getGroupByParentGroup(group);
        for (Group g : groups) {
            getAllUsersOfGroup(userSet, g);
        }
        return userSet;
    }

    public List<? extends IRole> getCreatedRolesOfCurrentUser() {
        UserBO currentUser = new UserBO((User)stateModule.getCurrentUser());
        List<? extends IGroup> groups = currentUser.getParentGroup();
        List<Role> result = new ArrayList<Role>();
        for(IGroup group : groups){
            Group gr = getGroupById(group.getId());
            result.addAll(gr.getCreatedRoles());
        }
        return result;
    }

    /**
     * 获取当前集团的下级集团
     * @param groupId 当前集团Id
     * @return List<? extends IGroup>
     */
    public List<? extends IGroup> getSubGroups(String groupId) {
        return getSubGroupsIntern(groupId);
    }

    /**
     * 获取当前集团的上级集团
     * @param groupId
     * @return
     */
    public IGroup getParentGroup(String groupId) {
        return getParentGroupIntern(groupId);
    }

    /**
     * 将集团分配到角色
     * @param groupId 集团Id
     * @param roleForGroupList 集团的角色分配列表
     * @return boolean
     */
    public boolean assignRolesToGroup(String groupId, List<IRoleForGroup> roleForGroupList) {
    	return assignRolesToGroupIntern(groupId, roleForGroupList);
    }

    /**
     * 将角色分配到集团
     * @param roleId 角色Id
     * @param groupIdList 集团ID列表
     * @return
     */
    public boolean assignGroupsToRole(String roleId,List<String> groupIdList){
    	return assignGroupsToRoleIntern(roleId, groupIdList);
    }

    /**
     *  获取当前集团分配到的角色列表
     * @param groupId 集团ID
     * @return List<? extends IRoleForGroup>
     */
    public List<? extends IRoleForGroup> getAssignedRolesOfGroup(String groupId) {
    	return getAssignedRolesOfGroupIntern(groupId);
    }
    /**
     * 获取当前集团分配到的继承角色列表
     * @param groupId 集团ID
     * @return
     */
    public List<? extends IRole> getInheritedRolesOfGroup(String groupId) {
    	return getInheritedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取当前集团分配到的角色列表+继承角色列表+当前用户可授权的角色列表
     * @param groupId 集团ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getUnionRolesOfGroup(String groupId) {
        List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRoleForGroup> assignedRoles = getAssignedRolesOfGroup(groupId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfGroup(groupId);
         Set<String> ids = new HashSet<String>();
         List<IRole> result = new ArrayList<IRole>();
         for (IRoleForGroup role : assignedRoles) {
              if (role.getRole() != null) {
                if (ids.add(role.getRole().getId())) {
                     result.add(role.getRole());
                }
              }
         }
         for (IRole role : inheritedRoles) {
              if (role != null) {
                  if (ids.add(role.getId())) {
                	   result.add(role);
                  }
              }
         }
         for (IRole role : grantableRoles) {
             if (role != null) {
                   if (ids.add(role.getId())) {
                       result.add(role);
                   }
               }
          }

        return result;
    }

    public List<? extends IRole> getAllRolesOfGroup(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        return groupBO.getAllRoleList();
    }

    public List<? extends IRole> getCreatedRolesOfGroup(String groupId){
        List<Role> result = new ArrayList<Role>();
        Group gr = getGroupById(groupId);
        result.addAll(gr.getFilteredCreatedRoles());
        return result;
    }

    /**
     * 获取当前集团的下级集团
     * @param groupId 当前集团ID
     * @return
    */
    @Override
    public List<? extends IDepartment> getSubDepartments(String groupId) {
        return getSubGroupsIntern(groupId);
    }

    /**
     * 获取当前集团的上级集团
     * @param groupId 当前集团ID
     * @return
     */
    @Override
    public IDepartment getParentDepartment(String groupId) {
    	return getParentGroupIntern(groupId);
    }

    public List<? extends IDepartment> getDescendDepartment(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO != null) {
            return groupBO.getDescendGroups();
        }
        return null;
    }

    /**
     * 将集团分配到角色上
     * @param groupId
     * @param roleForGroupList
     * @return
     */
    @Override
    public boolean assignRolesToDepartment(String groupId, List<IRoleForGroup> roleForGroupList) {
    	return assignRolesToGroupIntern(groupId, roleForGroupList);
    }
    /**
     * 将角色分配到集团上
     * @param roleId
     * @param groupIdList
     * @return
     */
    public boolean assignDepartmentsToRole(String roleId, List<String> groupIdList) {
        return assignGroupsToRoleIntern(roleId, groupIdList);
    }

    /**
     * 获取集团的角色列表，不包括从父集团继承的角色
     * @param groupId
     * @return
     */
    @Override
	public List<? extends IRoleForGroup> getAssignedRolesOfDepartment(String groupId) {
        return getAssignedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取集团继承的的角色列表，返回Role集合
     * @param groupId
     * @return
     */
    @Override
    public List<? extends IRole> getInheritedRolesOfDepartment(String groupId) {
    	return getInheritedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取集团的角色列表、集团继承的角色和当前用户可授权的角色，返回Role集合
     * @param groupId
     * @return
     */
    public List<? extends IRole> getUnionRolesOfDepartment(String groupId) {
    	List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRoleForGroup> assignedRoles = getAssignedRolesOfDepartment(groupId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfDepartment(groupId);
        List<IRole> result = new ArrayList<IRole>();
         for (IRoleForGroup role : assignedRoles) {
             if (!result.contains(role.getRole())) {
                   result.add(role.getRole());
             }
          }
          for (IRole role : inheritedRoles) {
                if (!result.contains(role)) {
                  result.add(role);
                }
          }
          for (IRole role : grantableRoles) {
              if (!result.contains(role)) {
                result.add(role);
              }
          }
      return result;
    }

    /**
     * 获取角色分配的功能列表
     * @param roleId
     * @return
     */
    @Override
    public List<? extends IFunction> getFunctionsByRoleId(String roleId) {
    	List<Function> funcList = securityService.getFunctionsByRoleId(roleId);
    	return filterHiddenFunctions(funcList);
    }

    public List<String> getGrayCheckFunctionIdsByRoleId(String roleId) {
        List<String> result = new ArrayList<String>();
        List<? extends IFunction> funcs = getFunctionsByRoleId(roleId);
        if (funcs != null && funcs.size() > 0) {
            List<String> checkedIds = new ArrayList<String>();
            for (IFunction func : funcs)
                checkedIds.add(func.getId());
            for (IFunction func : funcs) {
                IFunction pf  = func.getParentIFunction();
                while (pf != null && !checkedIds.contains(pf.getId()) && !result.contains(pf.getId())) {
                    result.add(pf.getId());
                    pf = pf.getParentIFunction();
                }
            }
        }
        return result;
    }

    @Override
	public boolean setFunctionsOfRole(String roleId, List<String> functionList) {
    	UserManager.getInstance().assertCanOperateRole(roleId);
        if (roleId != null && !roleId.equals("")) {
          if(roleId.equals("ADMINS")){
        	  throw new QuararixException(UserManagerErrorCode.CANNOT_SET_BUILTIN_ROLE_FUNCTION);
          }

          List<String> functionIdList = new ArrayList<String>();
          for(String funcId: functionList) {
		      IFunction func = getFunctionById(funcId);
		      if(func != null && !functionIdList.contains(func.getId())) {
                  functionIdList.add(func.getId());
              }
          }
          securityService.setFunctionsOfRole(roleId,functionIdList);
        } else {
          throw new QuararixException(UserManagerErrorCode.ROLEID_IS_NULL);
        }
        return true;
    }

    public boolean setFunctionsOfRoleIntern(String roleId, List<String> functionList) {
    	UserManager.getInstance().assertCanOperateRole(roleId);
        if (roleId != null && !roleId.equals("")) {
          securityService.setFunctionsOfRole(roleId,functionList);
        } else {
          throw new QuararixException(UserManagerErrorCode.ROLEID_IS_NULL);
        }
        return true;
    }

    /**
     * 判断当前id是否为内置
     * @param id 用户、集团、角色、功能的id
     * @return
     */
    @Override
	public boolean isBuiltIn(String id){
    	return UserManager.getInstance().isBuiltIn(id);
    }

    /**
     * 判断当前用户是否是超级用户
     * @param userId 当前用户Id
     * @return
     */
    @Override
    public boolean isAdmin(String userId){
    	UserBO userBO =UserManager.getInstance().getUserById(userId);
        return userBO.isAdmin();
    }

    /**
     * 判断当前用户是否是超级管理员或者集团管理员
     * @param userId
     * @return
     */
    @Override
    public boolean isGroupAdmin(String userId){
    	UserBO userBO =UserManager.getInstance().getUserById(userId);
        return userBO.isGroupAdmin();
    }

    /**
     * 判断用户是否属于组织结构的根节点
     * @param userId
     * @return
     */
    public boolean isGroupAdminOfRootGroup(String userId){
    	List<? extends IGroup> groupsList = getGroupsOfUser(userId);
    	for(IGroup group:groupsList){
    		if(group.getId().equals("DEPARTMENT"))
    			return true;
    	}
		return false;
    }

    /**
     * 判断当前用户是否是超级管理员
     * @return
     */
    @Override
    public boolean isCurrentUserAdmin(){
    	if(stateModule.getCurrentUser() == null) {
            throw new QuararixException(CommonErrorCode.SESSION_INVALID);
        }
    	UserBO userBO =new UserBO((User)stateModule.getCurrentUser());
        return userBO.isAdmin();
    }

    public boolean assertCurrentUserCanUpdateRole(String roleId) {
        return false;
    }

    public boolean canCurrentUserOperateUserManager() {
        if(stateModule.getCurrentUser() == null)
            throw new QuararixException(CommonErrorCode.SESSION_INVALID);
        String userId = stateModule.getCurrentUser().getId();
        return isAdmin(userId) || isGroupAdmin(userId);
    }

    public List<Boolean> groupIsDescend(String groupId) {

    	return null;

    }

	@Override
	public List getSubGroupsAndUsers(String groupId) {
		List result = new ArrayList();
		result.add(getSubGroups(groupId));
		result.add(getUsersOfGroup(groupId));
		return result;
	}

	@Override
	public List getSubGroupsAndRoles(String groupId) {
		List result = new ArrayList();
		result.add(getSubGroups(groupId));
		result.add(getCreatedRolesOfGroup(groupId));
		return result;
	}

	public boolean isBuiltInFunction(String functionId) {
        IFunction function = getFunctionById(functionId);
		if (function.isBuiltIn() == null) {
			return true;
		} else if (function.isBuiltIn().equals("0")) {
			return false;
		} else {
			return true;
		}
	}

	//返回验证结果， 检查cVersion与合法版本是否一致
	public boolean checkVersion(String cVersion) {
    	try {
			InputStream is=GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			String sVersion = new String(bs, 0, len);
			return cVersion.equals(sVersion);
		} catch (Exception e) {
			return true;
		}

	}

	public IUserProperty getUserPropertyByName(String propName) {

		return null;
	}

	public String getUserPropertyValue(String propName) {

		return null;
	}

	 @Override
	 public boolean addUserAttribute(String userId, String key, String value, String longValue) {
	 	UserAttributeKey id = new UserAttributeKey();
		id.setUserId(userId);
   		id.setKey(key);
		UserAttribute dbUserAttr = (UserAttribute)UserAttributeDAO.getInstance().load(id);
		if (dbUserAttr != null){
		    dbUserAttr.setValue(value);
		    dbUserAttr.setLongValue(longValue);
			UserAttributeDAO.getInstance().update(dbUserAttr);
			return true;
		}
	 	UserAttribute userAttr = new UserAttribute();
	 	userAttr.setUserId(userId);
	 	userAttr.setKey(key);
	 	userAttr.setValue(value);
	 	userAttr.setLongValue(longValue);
	 	UserAttributeDAO.getInstance().save(userAttr);
	 	return true;
	 }

	 @Override
	    public boolean removeUserAttribute(String userId, String key) {
	        	UserAttributeKey id = new UserAttributeKey();
	        	id.setUserId(userId);
	        	id.setKey(key);
	        	UserAttributeDAO.getInstance().deleteById(id);
	        	return true;
	        }

}
