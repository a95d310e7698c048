package quararix.usermanager;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import quararix.QuararixException;
import quararix.framework.IFrameworkAware;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.util.StringUtil;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService,
		IUserManagerModule, IFrameworkAware {
	private static UserManagerModule userManagerModule = new UserManagerModule();
	private IStateModule stateModule;
	private IMetadataModule metadataModule;
	private List<IUserManagerNotifier> notiflyList = null;

	public boolean moveUserFromGroup(String userId, String fromGroupId) {
		UserManager.getInstance().assertCanOperateUser(userId);
		UserManager.getInstance().assertCanOperateGroup(fromGroupId, true);
		IDepartment defaultGroup = userManagerModule
				.getDefaultDepartment(userId);
		if (defaultGroup.getId().equals(fromGroupId))
			throw new QuararixException(
					UserManagerErrorCode.CANNOT_MOVE_FROM_DEFAULTGROUP);

		User user = (User) UserDAO.getInstance().load(userId);
		List<GroupToUser> groupList = user.getGroupToUserList();
		// a user in only one group is removed entirely
		if ((groupList != null) && (groupList.size() == 1)) {
			return deleteUser(userId);
		}
		if ((groupList != null) && (groupList.size() > 1)) {
			for (GroupToUser gtu : groupList) {
				if (gtu.getGroup().getId().equals(fromGroupId)) {
					GroupToUserDAO.getInstance().delete(gtu);
					groupList.remove(gtu);
					gtu.getGroup().getGroupToUserList().remove(gtu);
					break;
				}
			}
		}

		UserDAO.getInstance().update(user);
		OperationLog.getInstance().addOperationLog(OperationType.MOVEUSER,
				OperationType.MOVEUSER.getMsg());
		return true;
	}

	public User getUserById(String id) {
		UserBO userBO = UserManager.getInstance().getUserById(id);
		if (userBO == null) {
			return null;
		}
		return userBO.toUser();
	}

	public User getUserByName(String name) {
		UserBO userBO = UserManager.getInstance().getUserByName(name);
		if (userBO != null)
			return userBO.toUser();
		else
			return null;
	}

	public User getUserByNameAndPassword(String name, String encryptPassword) {
		User user = getUserByName(name);
		if ((user != null) && (user.getPassword().equals(encryptPassword))) {
			return user;
		}
		return null;
	}

	public boolean isEnabledUser(String userId) {
		User user = getUserById(userId);
		return user.isEnabled();
	}

	public List<? extends IUser> searchAllUsers(String name) {
		List<? extends IUser> userList = UserManager.getInstance()
				.searchUserLikeName(name);
		return userList;
	}

	public List<? extends IUser> searchUsers(String name, int fromIndex,
			int toIndex) {
		List<? extends IUser> userList = searchAllUsers(name);
		if (userList.size() >= toIndex)
			userList = userList.subList(fromIndex, toIndex);
		return userList;
	}

	public List<? extends IUser> searchUsersInCurUser(String name,
			int fromIndex, int toIndex) {
		List<? extends IUser> userList = searchAllUsers(name);
		String currentUserId = getCurrentUser().getId();
		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			if (userList.size() >= toIndex)
				userList = userList.subList(fromIndex, toIndex);
			return userList;
		}

		List<IUser> result = new ArrayList<IUser>();
		for (IUser user : userList) {
			List<? extends IDepartment> deps = getDepartmentsOfUser(user.getId());
			for (IDepartment dep : deps) {
				if (isGroupAccessibleOfCurUser(dep.getId())
						&& (!result.contains(user))) {
					result.add(user);
				}
			}
		}
		if (result.size() >= toIndex) {
			result = result.subList(fromIndex, toIndex);
		}
		return result;
	}

	public int getMatchUsersNumber(String name) {
		List<? extends IUser> userList = searchAllUsers(name);
		return userList.size();
	}

	public int getMatchUsersNumberInCurUser(String name) {
		String currentUserId = getCurrentUser().getId();
		List<? extends IUser> userList = searchAllUsers(name);

		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			return userList.size();
		}

		List<IUser> result = new ArrayList<IUser>();
		for (IUser user : userList) {
			List<? extends IDepartment> deps = getDepartmentsOfUser(user
					.getId());
			for (IDepartment dep : deps) {
				if (isGroupAccessibleOfCurUser(dep.getId())
						&& (!result.contains(user))) {
					result.add(user);
				}
			}
		}
		return result.size();
	}

	public boolean isDefaultGroupAdminOfUser(String userId) {
		UserBO currentUser = new UserBO((User) this.stateModule
				.getCurrentUser());
		if (userManagerModule.isAdmin(currentUser.getId())) {
			return true;
		}

		IDepartment defaultGroup = userManagerModule
				.getDefaultDepartment(userId);
		if (defaultGroup == null) {
			return true;
		}
		if (userManagerModule.isGroupAdmin(currentUser.getId())) {
			return true;
		}

		return false;
	}

	public boolean assertCurrentUserCanOperateUser(String userId) {
		UserBO currentUser = new UserBO((User) this.stateModule
				.getCurrentUser());
		if ((!userManagerModule.isAdmin(currentUser.getId()))
				&& (!isGroupAdminOfRootGroup(currentUser.getId()))) {
			IDepartment defaultGroup = userManagerModule
					.getDefaultDepartment(userId);
			if (defaultGroup != null) {
				if (isDefaultGroupAdminOfUser(userId)) {
					return true;
				}
				if (isGroupAccessibleOfCurUser(defaultGroup.getId())) {
					return true;
				}
				return false;
			}

			List<? extends IDepartment> deps = getDepartmentsOfUser(userId);
			for (IDepartment dep : deps) {
				if (!isGroupAccessibleOfCurUser(dep.getId())) {
					return false;
				}
			}
			return true;
		}

		return true;
	}

	public String getPassword(String userName) {
		UserBO userBO = UserManager.getInstance().getUserByName(userName);
		if (userBO != null)
			return userBO.getPassword();
		else {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		}
	}

	public List<? extends IUser> getUserByAttribute(String key, String value) {
		List<? extends IUser> list = UserDAO.getInstance().getByExtendedValue(
				key, value);
		return list;
	}

	public String createGroup(String parentGroupId, String groupName,
			String groupAlias, String desc) {
		return createGroupIntern(parentGroupId, null, groupName, groupAlias,
				desc, "", false);
	}

	public boolean updateGroup(String groupId, String groupAlias, String desc) {
		return updateGroupIntern(groupId, groupAlias, desc, "");
	}

	public boolean deleteGroup(String groupId) {
		return deleteGroupIntern(groupId);
	}

	public IGroup getRootGroup() {
		return (IGroup) getRootGroupsIntern().get(0);
	}

	public Group getGroupById(String id) {
		return getGroupByIdIntern(id);
	}

	public IGroup getGroupByName(String name) {
		return getGroupByNameIntern(name);
	}

	public String createDepartmentById(String parentGroupId, String groupId,
			String groupName, String groupAlias, String desc,
			String departmentCode) {
		if ((departmentCode == null) || (departmentCode.equals("")))
			departmentCode = groupName;
		return createGroupIntern(parentGroupId, groupId, groupName, groupAlias,
				desc, departmentCode, false);
	}

	public String createDepartment(String parentGroupId, String groupName,
			String groupAlias, String desc, String departmentCode) {
		return createDepartmentById(parentGroupId, null, groupName, groupAlias,
				desc, departmentCode);
	}

	public boolean updateDepartment(String groupId, String groupAlias,
			String desc, String departmentCode) {
		if ((departmentCode == null) || (departmentCode.equals(""))) {
			String depName = getDepartmentById(groupId).getName();
			departmentCode = depName;
		}
		return updateGroupIntern(groupId, groupAlias, desc, departmentCode);
	}

	public boolean deleteDepartment(String groupId) {
		return deleteGroupIntern(groupId);
	}

	public List<? extends IDepartment> getRootDepartments() {
		List<IDepartment> result = new ArrayList<>();
		IDepartment dept = this.getDepartmentById("DEPARTMENT");
		result.add(dept);
		return result;
	}

	public IDepartment getDepartmentById(String id) {
		return getGroupByIdIntern(id);
	}

	public IDepartment getDepartmentByName(String name) {
		return (IDepartment) getGroupByNameIntern(name);
	}

	public IDepartment getDepartmentByCode(String code) {
		GroupBO groupBO = UserManager.getInstance().getGroupByCode(code);
		if (groupBO == null) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP)
					.setDetail("code: " + code);
		}
		return groupBO.toGroup();
	}

	public List<? extends IDepartment> getAllDepartments() {
		List<Group> groups = UserManager.getInstance().getAllGroups();
		List<IDepartment> result = new ArrayList<>();
		for (IDepartment group : groups) {
			if (!StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
	}

	public List<? extends IDepartment> searchAllDepartments(String key) {

		List<Group> groupList = GroupDAO.getInstance().search(key);
		if (groupList.size() > 500)
			throw new QuararixException(UserManagerErrorCode.SIZE_IS_LARGE);
		List<Group> result = new ArrayList<>();
		for (Group dep : groupList) {
			if (dep.isDepartment())
				result.add(dep);
		}
		return result;
	}

	public List<? extends IDepartment> searchDepartments(String key,
			int fromIndex, int toIndex) {
		List<? extends IDepartment> result = searchAllDepartments(key);
		if (result.size() >= toIndex) {
			result = result.subList(fromIndex, toIndex);
		}
		return result;
	}

	public List<? extends IDepartment> searchDepartmentsInCurUser(String key,
			int fromIndex, int toIndex) {

		List<? extends IDepartment> departmentList = searchDepartments(key,
				fromIndex, toIndex);
		List<IDepartment> result = new ArrayList<>();
		for (IDepartment dep : departmentList) {
			if (isGroupAccessibleOfCurUser(dep.getId())) {
				result.add(dep);
			}
		}
		return result;
	}

	public int getMatchDepartmentsNumberInCurUser(String key) {
		List<? extends IDepartment> departmentList = searchAllDepartments(key);
		List<IDepartment> result = new ArrayList<>();
		for (IDepartment dep : departmentList) {
			if (isGroupAccessibleOfCurUser(dep.getId())) {
				result.add(dep);
			}
		}
		return result.size();
	}

	public int getMatchDepartmentsNumber(String key) {
		List<? extends IDepartment> departmentList = searchAllDepartments(key);
		return departmentList.size();
	}

	public boolean isGroupAccessibleOfCurUser(String depId) {
		if (isAdmin(this.getCurrentUser().getId()))
			return true;
		List<? extends IDepartment> departments = getAllDepartmentsOfUser(this
				.getCurrentUser().getId());
		IDepartment dep = getDepartmentById(depId);
		if (departments.contains(dep)) {
			return true;
		}
		IDepartment parentDepartment = getParentDepartment(depId);
		if (parentDepartment == null)
			return false;
		if (departments.contains(parentDepartment)) {
			return true;
		}
		return isGroupAccessibleOfCurUser(parentDepartment.getId());
	}

	public List<? extends IDepartment> getPathOfDepartment(String depId, int i) {
		List<IDepartment> result = new ArrayList<>();
		IDepartment dep = getDepartmentById(depId);
		result.add(i, dep);

		IDepartment pDep = getParentDepartment(depId);
		if (pDep != null)
			result.addAll(getPathOfDepartment(pDep.getId(), i++));
		return result;
	}

	public boolean moveDepartment(String groupId, String toGroupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		Group pgroup = groupBO.getParentGroup();
		if ((pgroup != null) && (pgroup.getId().equals(toGroupId)))
			return false;
		UserManager.getInstance().moveGroup(groupId, toGroupId);
		List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null) {
			try {
				GroupBO toGroup = UserManager.getInstance().getGroupById(
						toGroupId);
				for (int i = 0; i < notiflyList.size(); i++) {
					try {
						((IUserManagerNotifier) notiflyList.get(i)).moveGroup(
								groupId, groupBO.getName(), toGroupId,
								toGroup.getName());
					} catch (NoSuchMethodError e) {
						// notifiers built against an older interface lack moveGroup
						continue;
					}
				}
			} catch (Exception e) {
				throw new QuararixException(
						UserManagerErrorCode.NOTIFY_USER_UPDATE, e);
			}
		}
		return true;
	}

	public String createRole(String roleName, String roleAlias, String desc,
			String groupId, String componentDefine) {
		RoleBO roleBO = UserManager.getInstance().createRole(roleName.trim(),
				roleAlias.trim(), desc, groupId, componentDefine);
		if (this.metadataModule != null) {
			CategoryResource res = new CategoryResource(roleBO.getId(),
					roleName, roleAlias, desc, "ROLE");
			this.metadataModule.addCategoryResource(res);
		}
		OperationLog.getInstance().addOperationLog(OperationType.ADDROLE,
				roleBO.getId(), roleBO.getName(), roleBO.getAlias());
		List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null) {
			try {
				for (int i = 0; i < notiflyList.size(); i++) {
					((IUserManagerNotifier) notiflyList.get(i)).createRole(
							roleName, roleAlias, desc);
				}
			} catch (Exception e) {
				throw new QuararixException(
						UserManagerErrorCode.NOTIFY_ROLE_CREATE, e);
			}
		}
		return roleBO.getId();
	}

	public boolean updateRoleEx(String roleId, String roleName,
			String roleAlias, String desc, String componentDefine, String groupId) {
		if ((roleId != null) && (!roleId.equals(""))) {
			RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
			if (roleBO == null) {
				throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
			}
			if (!roleBO.getAlias().trim().equals(roleAlias.trim())) {
				if (UserManager.getInstance().isExistRoleAlias(groupId,
						roleAlias)) {
					throw new QuararixException(
							UserManagerErrorCode.ROLE_ALIAS_EXIST);
				}
			}
			UserManager.getInstance().assertCanOperateRole(roleId);
			UserManager.getInstance().saveRole(roleBO.getId(),
					roleBO.getName(), roleBO.getAlias(), desc, groupId);
			roleBO.update(roleAlias, desc, componentDefine);
			if (this.metadataModule != null) {
				CategoryResource res = new CategoryResource(roleBO.getId(),
						roleName, roleAlias, desc, "ROLE");
				this.metadataModule.addCategoryResource(res);
			}
			OperationLog.getInstance().addOperationLog(
					OperationType.UPDATEROLE, roleBO.getId(),
					roleBO.getName(), roleBO.getAlias());
			List<IUserManagerNotifier> notiflyList = getNotiflyList();
			if (notiflyList != null) {
				try {
					for (int i = 0; i < notiflyList.size(); i++) {
						notiflyList.get(i).updateRole(roleBO.getName(),
								roleAlias, desc);
					}
				} catch (Exception e) {
					throw new QuararixException(
							UserManagerErrorCode.NOTIFY_ROLE_UPDATE, e);
				}
			}
			return true;
		}
		throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
	}

	public boolean updateRole(String roleId, String roleAlias, String desc,
			String componentDefine) {
		if ((roleId != null) && (!roleId.equals(""))) {
			RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
			if (roleBO == null) {
				throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
			}
			Role role = roleBO.toRole();
			Group group = role.getCreatorGroup();
			String groupId = group != null ? group.getId() : "";
			if (!roleBO.getAlias().trim().equals(roleAlias.trim())) {
				if (UserManager.getInstance().isExistRoleAlias(groupId,
						roleAlias)) {
					throw new QuararixException(
							UserManagerErrorCode.ROLE_ALIAS_EXIST);
				}
			}
			UserManager.getInstance().assertCanOperateRole(roleId);
			roleBO.update(roleAlias, desc, componentDefine);
			if (this.metadataModule != null) {
				CategoryResource res = new CategoryResource(roleBO.getId(),
						roleBO.getName(), roleAlias, desc, "ROLE");
				this.metadataModule.addCategoryResource(res);
			}
			OperationLog.getInstance().addOperationLog(
					OperationType.UPDATEROLE, roleBO.getId(),
					roleBO.getName(), roleBO.getAlias());
			List<IUserManagerNotifier> notiflyList = getNotiflyList();
			if (notiflyList != null) {
				try {
					for (int i = 0; i < notiflyList.size(); i++) {
						notiflyList.get(i).updateRole(roleBO.getName(),
								roleAlias, desc);
					}
				} catch (Exception e) {
					throw new QuararixException(
							UserManagerErrorCode.NOTIFY_ROLE_UPDATE, e);
				}
			}
			return true;
		}
		throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
	}

	public boolean deleteRole(String roleId) {
		if ((roleId != null) && (!roleId.equals(""))) {
			Role role = getRoleById(roleId);
			if (role == null) {
				throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
			}
			List<IUserManagerNotifier> notiflyList = getNotiflyList();
			if (notiflyList != null) {
				try {
					for (int i = 0; i < notiflyList.size(); i++) {
						notiflyList.get(i).deleteRole(role.getName());
					}
				} catch (Exception e) {
					throw new QuararixException(
							UserManagerErrorCode.NOTIFY_ROLE_DELETE, e);
				}
			}
			UserManager.getInstance().deleteRole(roleId);
			if (this.metadataModule != null) {
				this.metadataModule.deleteDocument(roleId);
			}
			OperationLog.getInstance().addOperationLog(
					OperationType.DELETEROLE, role.getId(), role.getName(),
					role.getAlias());
			return true;
		}
		throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
	}

	public Role getRoleById(String id) {
		RoleBO roleBO = UserManager.getInstance().getRoleById(id);
		if (roleBO == null) {
			return null;
		}
		return roleBO.toRole();
	}

	public IRole getRoleByName(String name) {
		Role role = RoleDAO.getInstance().getByName(name);
		if (role == null) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE)
					.setDetail("name: " + name);
		}
		return role;
	}

	public IRole getRoleByName2(String name) {
		Role role = RoleDAO.getInstance().getByName(name);
		if (role == null) {
			return null;
		}
		return role;
	}

	public List<? extends IRole> searchAllRoles(String name) {
		return RoleDAO.getInstance().likeName(name);
	}

	public List<? extends IRole> searchRoles(String name, int fromIndex,
			int toIndex) {
		List<? extends IRole> roleList = searchAllRoles(name);
		if (roleList.size() >= toIndex)
			roleList = roleList.subList(fromIndex, toIndex);
		return roleList;
	}

	public List<? extends IRole> searchRolesInCurUser(String name,
			int fromIndex, int toIndex) {
		List<? extends IRole> roleList = searchAllRoles(name);
		String currentUserId = getCurrentUser().getId();
		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			if (roleList.size() >= toIndex)
				roleList = roleList.subList(fromIndex, toIndex);
			return roleList;
		}

		List<? extends IDepartment> depts = this
				.getAllDepartmentsOfUser(currentUserId);
		List<IRole> result = new ArrayList<>();
		for (IRole role : roleList) {
			Role r = getRoleById(role.getId());
			IDepartment dept = r.getCreatorGroup();
			if (dept != null) {
				if (depts.contains(dept)) {
					if (!result.contains(role))
						result.add(role);
					continue;
				}
				// walk up the creator's department chain
				IDepartment pdept = getInstance().getParentDepartment(
						dept.getId());
				while (pdept != null) {
					if (depts.contains(pdept)) {
						if (result.contains(role))
							break;
						result.add(role);

						break;
					}
					pdept = getInstance().getParentDepartment(pdept.getId());
				}

			}

		}

		if (result.size() >= toIndex) {
			result = result.subList(fromIndex, toIndex);
		}
		return result;
	}

	public int getMatchRolesNumber(String name) {
		List<? extends IRole> roleList = searchAllRoles(name);
		if (roleList.size() > 500) {
			throw new QuararixException(UserManagerErrorCode.SIZE_IS_LARGE);
		}
		return roleList.size();
	}

	public int getMatchRolesNumberInCurUser(String name) {
		String currentUserId = getCurrentUser().getId();
		List<? extends IRole> roleList = searchAllRoles(name);

		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			return roleList.size();
		}

		List<IRole> result = new ArrayList<IRole>();
		List<? extends IRole> roles = getGrantableRolesOfCurUser();
		for (IRole role : roleList) {
			if ((roles.contains(role))
					&& (!result.contains(role))) {
				result.add(role);
			}
		}
		return result.size();
	}

	public Function getFunctionById(String funcId) {
		String systemId = getInstance().getSystemId();
		Function func = (Function) FunctionDAO.getInstance().load(funcId);
		if (func == null) {
			return null;
		}
		if (systemId.equals(func.getSystemId())) {
			return func;
		}
		return null;
	}

}
