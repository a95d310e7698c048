/*
 * Manages users, groups (also called departments) and roles that are stored through DAO
 * singletons, and hands them back wrapped in UserBO, GroupBO and RoleBO objects. The public
 * create, delete and move methods first validate their input and check that the records exist.
 * They then run an assertCanOperate* check against the session user taken from the state module,
 * and only after that call a do* method or edit the relations directly. The do* variants skip both
 * validation and permission checks. Deletions unlink join records and in-memory collections on
 * both sides before the entity itself is deleted. One eagerly built instance is shared through
 * getInstance.
 */
package quararix.usermanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.state.IStateModule;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.UserLevel;

@SuppressWarnings("unchecked")
public class UserManager {
	/**
	 * Supplies the session user, which the self-deletion guard and every assertCanOperate* method
	 * read.
	 */
	private IStateModule stateModule;
	private UserManager() {
		// Instance field initializers run before the constructor body, so userManagerModule is
		// already assigned here even though it is declared further down.
		stateModule = userManagerModule.getStateModule();
	}

	/**
	 * Built during class initialization, which means UserManagerModule.getInstance() is called as
	 * soon as this class loads.
	 */
	private static UserManager userManager = new UserManager();
	private UserManagerModule userManagerModule = UserManagerModule
			.getInstance();

	public static UserManager getInstance() {
		return userManager;
	}

	/**
	 * An unknown id gives null instead of an exception, so callers such as moveUser must check the
	 * result themselves.
	 */
	public UserBO getUserById(String userId) {
		User user = UserDAO.getInstance().load(userId);
		if (user == null)
			return null;
		return new UserBO(user);
	}

	public UserBO getUserByName(String userName) {
		User user = UserDAO.getInstance().getByName(userName);
		if (user == null)
			return null;
		return new UserBO(user);
	}

	/**
	 * A null or empty name returns false without a DAO lookup.
	 */
	public boolean isExistUserName(String userName) {
		if (userName == null || userName.equals(""))
			return false;
		if (UserDAO.getInstance().getByName(userName) == null)
			return false;
		return true;
	}

	/**
	 * Unlike the name check, the alias goes to the DAO with no null or empty guard.
	 */
	public boolean isExistUserAlias(String userAlias) {
		return (UserDAO.getInstance().getByAlias(userAlias) != null);
	}

	public UserBO createUser(String userName, String userAlias, String desc,
			String password, String parentGroupId, boolean isEnabled) {
		return createUserWithId(null, userName, userAlias, desc, password,
				parentGroupId, isEnabled);
	}

	/**
	 * Checks run in this order: empty name, duplicate name, missing parent group, then permission
	 * on the parent group. A failure at any step throws before doCreateUserWithId runs, so no user
	 * record is written.
	 */
	public UserBO createUserWithId(String userId, String userName,
			String userAlias, String desc, String password,
			String parentGroupId, boolean isEnabled) {
		if (userName == null || userName.equals(""))
			throw new QuararixException(UserManagerErrorCode.USERNAME_IS_NULL);
		if (isExistUserName(userName))
			throw new QuararixException(UserManagerErrorCode.USER_NAME_EXIST);
		if (!isExistGroup(parentGroupId))
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);

		assertCanOperateGroup(parentGroupId, true);

		return doCreateUserWithId(userId, userName, userAlias, desc, password,
				parentGroupId, isEnabled);
	}

	/**
	 * Skips name validation and permission checks; only the account limit and the id-uniqueness
	 * check in doCreateUserWithId still apply.
	 */
	public UserBO doCreateUser(String userName, String userAlias, String desc,
			String password, String parentGroupId, boolean isEnabled) {
		return doCreateUserWithId(null, userName, userAlias, desc, password,
				parentGroupId, isEnabled);
	}

	public UserBO doCreateUserWithId(String userId, String userName,
			String userAlias, String desc, String password,
			String parentGroupId, boolean isEnabled) {
		int count = 0;
		Map<Integer, Integer> map = UserManagerModule.getInstance()
				.getFramework().getFrameworkConfiguraion().getLicenseMap();
		// The account limit is read from the framework license map under this integer key.
		Integer accounts = map.get(1287013028);
		// When the key is missing, the limit defaults to 20 accounts.
		int acc = 20;
		if (accounts != null) {
			acc = accounts.intValue();
		}
		// Existing users are counted only when the limit is at most 10000. With acc = 20 and 20
		// stored users, 20 >= 20 throws USER_ACCOUNTS_EXCEED with the detail "20>=20". With acc =
		// 50000, count stays 0, so the check below passes.
		if (acc <= 10000) {
			count = UserDAO.getInstance().getUsersCount();
		}
		if (count >= acc) {
			throw new QuararixException(
					UserManagerErrorCode.USER_ACCOUNTS_EXCEED).setDetail(count
					+ ">=" + acc);
		}
		User user = new User();
		// An empty id is replaced by a generated UUID. A caller-supplied id must not already
		// belong to a user, or USER_ID_EXIST is thrown with that id as detail.
		if (StringUtil.isNullOrEmpty(userId)) {
			userId = UUIDGenerator.generate();
		} else {
			if (UserDAO.getInstance().load(userId) != null) {
				throw new QuararixException(UserManagerErrorCode.USER_ID_EXIST)
						.setDetail(userId);
			}
		}
		user.setId(userId);
		user.setName(userName);
		user.setAlias(userAlias);
		user.setDesc(desc);
		UserBO ruser = new UserBO(user);
		// The password goes through UserBO.setPassword, and the enabled flag is stored as the
		// string "1" or "0".
		ruser.setPassword(password);
		if (isEnabled) {
			user.setEnabled(("1"));
		} else {
			user.setEnabled(("0"));
		}
		// The user is saved before addUserToGroup links it to its parent group.
		UserDAO.getInstance().save(ruser.toUser());
		ruser.addUserToGroup(parentGroupId, false);
		return ruser;
	}

	public void deleteUser(String userId) {
		deleteUser(userId, true);
	}

	/**
	 * Passing check=false skips only assertCanOperateUser. The empty-id, self-deletion and
	 * built-in guards still apply.
	 */
	public void deleteUser(String userId, boolean check) {
		if (userId == null || userId.equals(""))
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		// Compares the id with the session user's id, so no one can delete the account they are
		// logged in with.
		if (stateModule.getCurrentUser() != null) {
			if (userId.equals(stateModule.getCurrentUser().getId()))
				throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_SELF);
		}
		User user = UserDAO.getInstance().load(userId);
		if (user == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		if (UUIDGenerator.isBuiltIn(userId))
		{
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_USER);
		}
		if (check) {
			assertCanOperateUser(userId);
		}
		// Each membership join row is deleted, and it is also removed from its group's in-memory
		// list so the group stays consistent with the store.
		List<GroupToUser> groupList = user.getGroupToUserList();
		if (groupList != null && groupList.size() > 0) {
			for (GroupToUser gtu : groupList) {
				GroupToUserDAO.getInstance().delete(gtu);
				gtu.getGroup().getGroupToUserList().remove(gtu);
			}
		}
		// On the role side, only the in-memory assigned-user lists are updated before the user
		// itself is deleted.
		List<Role> roleList = user.getAssignedRolesFiltered();
		if (roleList != null && roleList.size() > 0) {
			for (Role r : roleList) {
				List<User> uList = r.getAssignedUsers();
				if (uList != null && uList.size() > 0)
					uList.remove(user);
			}
		}
		// User attributes are deleted by user id before the user row.
		UserAttributeDAO.getInstance().deleteByUserId(userId);
		UserDAO.getInstance().delete(user);

		// Users may own a catalog tree node whose id is "SELF_" plus the user id. It is deleted
		// only when it exists, so a missing node is not an error.
		String treeNodeId = "SELF_" + userId;
		if (userManagerModule.getCatalogTreeModule().getCatalogElementById(
				treeNodeId) != null)
			userManagerModule.getCatalogTreeModule().deleteCatalogElement(
					treeNodeId);
	}

	public List<User> searchUserLikeName(String userName) {
		List<User> userBOList;
		// The pattern is passed to the DAO as given; searchAllByCondition, by contrast, wraps its
		// argument in % signs itself.
		userBOList = UserDAO.getInstance().likeName(userName);
		return userBOList;
	}

	public boolean isBuiltIn(String id) {
		return UUIDGenerator.isBuiltIn(id);
	}

	/**
	 * Requires both the user and the target group to exist, and the caller to be allowed to
	 * operate on the user and on the target group.
	 */
	public void moveUser(String userId, String fromGroupId, String toGroupId) {
		UserBO userBO = getUserById(userId);
		if (userBO == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		GroupBO groupBO = getGroupById(toGroupId);
		if (groupBO == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);

		assertCanOperateUser(userId);
		assertCanOperateGroup(toGroupId, true);

		Group fromGroup = getGroupById(fromGroupId).toGroup();
		// For each direct parent group of the user, walks up through its ancestors. If fromGroupId
		// is that group or one of its ancestors, the user is detached from that direct parent.
		// Example: the user sits in C, C's parent is B, and the move is from B; the chain C→B
		// matches, so the user leaves C.
		for (int i = 0; i < userBO.getParentGroup().size(); i++) {
			Group initGroup = userBO.getParentGroup().get(i);
			Group parentGroup = initGroup;
			while (parentGroup != null) {
				if (parentGroup.getId().equals(fromGroupId)) {
					initGroup.getAssignedUsers().remove(userBO.toUser());
					userBO.getParentGroup().remove(initGroup);
					break;
				}
				parentGroup = GroupBO.getParentGroup(parentGroup);
			}
		}
		// Also detaches the user from fromGroup itself before linking the user to the target group
		// and updating fromGroup.
		if (userBO.getParentGroup().contains(fromGroup)) {
			fromGroup.getAssignedUsers().remove(userBO.toUser());
		}
		userBO.getParentGroup().remove(fromGroup);
		userBO.addUserToGroup(toGroupId, false);
		GroupDAO.getInstance().update(fromGroup);
	}

	public boolean isExistGroupName(String groupName) {
		if (groupName == null || groupName.equals(""))
			return false;
		Group group = GroupDAO.getInstance().getByName(groupName);
		if (group == null)
			return false;
		return true;
	}

	public boolean isExistGroupAlias(String groupAlias) {
		return (GroupDAO.getInstance().getByAlias(groupAlias) != null);
	}

	private boolean isExistGroup(String groupId) {
		if (groupId == null || groupId.equals(""))
			return false;
		Group group = GroupDAO.getInstance().load(groupId);
		if (group == null)
			return false;
		return true;
	}

	/**
	 * Returns true only when the group loads and has a non-empty orgId.
	 */
	public boolean isExistOrgIdOnGroup(String groupId) {
		if (groupId == null || groupId.equals(""))
			return false;
		Group group = GroupDAO.getInstance().load(groupId);
		if (group == null || group.getOrgId() == null
				|| group.getOrgId().equals(""))
			return false;
		return true;
	}

	/**
	 * Returns true as soon as one subgroup has a non-empty orgId; an empty list returns false.
	 */
	public boolean isExistOrgIdOnSubGroups(List<Group> subGroups) {
		for (Group group : subGroups) {
			if (group.getOrgId() == null || group.getOrgId().equals(""))
				continue;
			return true;
		}
		return false;
	}

	public GroupBO createGroup(String groupName, String groupAlias,
			String groupDesc, String parentGroupId, String orgId, boolean isRoot) {
		return createGroupById(null, groupName, groupAlias, groupDesc,
				parentGroupId, orgId, isRoot);
	}

	public GroupBO createGroupById(String groupId, String groupName,
			String groupAlias, String groupDesc, String parentGroupId,
			String orgId, boolean isRoot) {
		// A non-empty orgId marks the new group as a department, which selects the DEPARTMENT_*
		// error codes instead of the GROUP_* ones.
		boolean isDep = !StringUtil.isNullOrEmpty(orgId);
		if (groupName == null || groupName.equals(""))
			throw new QuararixException(isDep ? UserManagerErrorCode.DEPARTMENT_NAME_IS_NULL : UserManagerErrorCode.GROUP_NAME_IS_NULL);
		if (isExistGroupName(groupName))
			throw new QuararixException(isDep ? UserManagerErrorCode.DEPARTMENT_NAME_EXIST : UserManagerErrorCode.GROUP_NAME_EXIST).setDetail(groupName);
		// When isRoot is true, the parent existence check is skipped, but assertCanOperateGroup
		// still runs with parentGroupId.
		if (isRoot == false && !isExistGroup(parentGroupId))
		{
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
		}
		assertCanOperateGroup(parentGroupId, true);
		return doCreateGroupById(groupId, groupName, groupAlias, groupDesc,
				parentGroupId, orgId);
	}

	/**
	 * Creates the group without validation or permission checks. The parent and subgroup links are
	 * set in both directions only when parentGroupId is non-empty; otherwise the group has no
	 * parent.
	 */
	public GroupBO doCreateGroupById(String groupId, String groupName,
			String groupAlias, String groupDesc, String parentGroupId,
			String orgId) {
		if (StringUtil.isNullOrEmpty(groupId)) {
			groupId = UUIDGenerator.generate();
		}
		Group rgroup = new Group();
		rgroup.setId(groupId);
		rgroup.setName(groupName);
		rgroup.setAlias(groupAlias);
		rgroup.setDesc(groupDesc);
		rgroup.setOrgId(orgId);
		GroupDAO.getInstance().save(rgroup);
		if (!StringUtil.isNullOrEmpty(parentGroupId)) {
			Group pGroup = GroupDAO.getInstance().load(parentGroupId);
			GroupBO.setParentGroup(rgroup, pGroup);
			GroupBO.addSubGroup(pGroup, rgroup);
		}
		return new GroupBO(rgroup);
	}

	public GroupBO doCreateGroup(String groupName, String groupAlias,
			String groupDesc, String parentGroupId, String orgId) {
		return doCreateGroupById(null, groupName, groupAlias, groupDesc,
				parentGroupId, orgId);
	}

	public Group saveGroup(String id, String name, String alias, String desc,
			String parentGroupId, String orgId) {
		// An empty alias falls back to the name, and an empty parent falls back to the group with
		// id "DEPARTMENT".
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		if (StringUtil.isNullOrEmpty(parentGroupId))
			parentGroupId = "DEPARTMENT";
		boolean isExist = isExistGroup(id);
		Group group = new Group();
		// New group: the name must be unique, and the parent is attached as a bare Group carrying
		// only its id.
		if (!isExist) {
			boolean isExistGroupName = isExistGroupName(name);
			if (isExistGroupName == true) {
				throw new QuararixException(
						UserManagerErrorCode.GROUP_NAME_EXIST).setDetail("\""
						+ name + "\"");
			}
			group.setId(id);
			group.setName(name);
			group.setAlias(alias);
			group.setDesc(desc);
			group.setOrgId(orgId);
			Group pgroup = new Group();
			pgroup.setId(parentGroupId);
			group.setParentGroup(pgroup);
			GroupDAO.getInstance().save(group);

		} else {
			// Existing group: the name is left unchanged, the orgId argument is written through
			// setDepartmentCode, and the parent is again a bare Group carrying only its id.
			group = GroupDAO.getInstance().load(id);
			group.setAlias(alias);
			group.setDesc(desc);
			group.setDepartmentCode(orgId);
			Group pgroup = new Group();
			pgroup.setId(parentGroupId);
			group.setParentGroup(pgroup);
			GroupDAO.getInstance().update(group);
		}
		return group;
	}

	/**
	 * groupIds and roleIds are semicolon-separated lists. Empty pieces are skipped, and an unknown
	 * id throws NOT_EXIST_GROUP or NOT_EXIST_ROLE with the quoted id. An empty groupIds falls back
	 * to "DEPARTMENT", and an empty isEnabled falls back to "0".
	 */
	public User saveUser(String id, String name, String alias, String password,
			String desc, String isEnabled, String groupIds, String roleIds) {
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		if (StringUtil.isNullOrEmpty(groupIds))
			groupIds = "DEPARTMENT";
		if (StringUtil.isNullOrEmpty(isEnabled))
			isEnabled = "0";
		// Whether the record exists by id decides between updating it and creating a new one.
		User user = UserDAO.getInstance().load(id);
		if (user != null) {
			UserBO userbo = new UserBO(user);
			// Only the exact string "1" enables the user; any other value disables it.
			if (isEnabled.equals("1"))
				userbo.update(alias, desc, password, true);
			else
				userbo.update(alias, desc, password, false);

			// All old memberships are deleted before the new ones are created, so the group list
			// is replaced rather than merged.
			List<GroupToUser> groupList = user.getGroupToUserList();
			if (groupList != null && groupList.size() > 0) {
				for (GroupToUser gtu : groupList) {
					GroupToUserDAO.getInstance().delete(gtu);
					gtu.getGroup().getGroupToUserList().remove(gtu);
				}
			}

			// Example: "g1;;g2" splits into g1, an empty piece and g2. The empty piece is skipped,
			// and one GroupToUser row with a fresh UUID is saved for each of g1 and g2.
			String[] grid = groupIds.split(";");
			List<GroupToUser> assignedGroups = new ArrayList<GroupToUser>();
			for (int i = 0; i < grid.length; i++) {
				String groupId = grid[i];
				if (StringUtil.isNullOrEmpty(groupId))
					continue;
				Group group = GroupDAO.getInstance().load(groupId);
				if (group == null)
					throw new QuararixException(
							UserManagerErrorCode.NOT_EXIST_GROUP)
							.setDetail("\"" + groupId + "\"");

				GroupToUser gtu = new GroupToUser();
				gtu.setId(UUIDGenerator.generate());
				gtu.setGroup(group);
				gtu.setUser(user);
				gtu.setDefault(false);
				GroupToUserDAO.getInstance().save(gtu);
				assignedGroups.add(gtu);
			}
			user.setGroupToUserList(assignedGroups);

			// The user is removed from the assigned-user lists of its previous roles before the
			// new role list replaces the old one.
			List<Role> roleList = user.getAssignedRolesFiltered();
			if (roleList != null && roleList.size() > 0) {
				for (Role r : roleList) {
					List<User> uList = r.getAssignedUsers();
					if (uList != null && uList.size() > 0)
						uList.remove(user);
				}
			}

			List<Role> assignRoleList = new ArrayList<Role>();
			String[] rid = roleIds.split(";");
			for (int i = 0; i < rid.length; i++) {
				String roleId = rid[i];
				if (StringUtil.isNullOrEmpty(roleId))
					continue;
				Role role = RoleDAO.getInstance().load(roleId);
				if (role == null)
					throw new QuararixException(
							UserManagerErrorCode.NOT_EXIST_ROLE)
							.setDetail("\"" + roleId + "\"");
				assignRoleList.add(role);
			}
			user.setAssignedRoles(assignRoleList);
			UserDAO.getInstance().update(user);
		} else {
			user = new User();
			// The new-user branch checks name uniqueness but stores the id exactly as given.
			boolean isExists = isExistUserName(name);
			if (isExists) {
				throw new QuararixException(UserManagerErrorCode.USER_NAME_EXIST)
						.setDetail("\"" + name + "\"");
			}
			user.setId(id);
			user.setName(name);
			user.setAlias(alias);
			user.setDesc(desc);
			user.setEnabled(isEnabled);
			UserBO userbo = new UserBO(user);
			userbo.setPassword(password);

			String[] grid = groupIds.split(";");
			List<GroupToUser> assignedGroups = new ArrayList<GroupToUser>();
			for (int i = 0; i < grid.length; i++) {
				String groupId = grid[i];
				if (StringUtil.isNullOrEmpty(groupId))
					continue;
				Group group = GroupDAO.getInstance().load(groupId);
				if (group == null)
					throw new QuararixException(
							UserManagerErrorCode.NOT_EXIST_GROUP)
							.setDetail("\"" + groupId + "\"");

				GroupToUser gtu = new GroupToUser();
				gtu.setId(UUIDGenerator.generate());
				gtu.setGroup(group);
				gtu.setUser(user);
				gtu.setDefault(false);
				GroupToUserDAO.getInstance().save(gtu);
				assignedGroups.add(gtu);
			}
			user.setGroupToUserList(assignedGroups);

			List<Role> assignRoleList = new ArrayList<Role>();
			String[] rid = roleIds.split(";");
			for (int i = 0; i < rid.length; i++) {
				String roleId = rid[i];
				if (StringUtil.isNullOrEmpty(roleId))
					continue;
				Role role = RoleDAO.getInstance().load(roleId);
				if (role == null)
					throw new QuararixException(
							UserManagerErrorCode.NOT_EXIST_ROLE)
							.setDetail("\"" + roleId + "\"");
				assignRoleList.add(role);
			}
			user.setAssignedRoles(assignRoleList);
			UserDAO.getInstance().save(user);
		}

		return user;
	}

	public Role saveRole(String id, String name, String alias, String desc,
			String groupId) {
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		if (StringUtil.isNullOrEmpty(groupId))
			groupId = "DEPARTMENT";
		Role role = null;
		Group oldGroup = null;
		Group group = null;
		// A new role must have a unique name, is stamped with the module's system id, and gets a
		// bare creator Group carrying only groupId.
		role = RoleDAO.getInstance().load(id);
		if (role == null) {
			boolean isExistRoleName = isExistRoleName(name);
			if (isExistRoleName == true) {
				throw new QuararixException(UserManagerErrorCode.ROLE_NAME_EXIST).setDetail("\""
						+ name + "\"");
			}
			role = new Role();
			role.setId(id);
			role.setName(name);
			role.setAlias(alias);
			role.setDesc(desc);
			role.setSystemId(UserManagerModule.getInstance().getSystemId());
			group = new Group();
			group.setId(groupId);
			role.setCreatorGroup(group);

			RoleDAO.getInstance().save(role);
		} else {
			// 维护原来group的角色列表
			oldGroup = role.getCreatorGroup();
			List<Role> oldCreatedRoles = oldGroup.getCreatedRoles();
			if (oldCreatedRoles != null) {
				oldCreatedRoles.remove(role);
			}
			// end,维护原来group的角色列表
			role.setName(name);
			role.setAlias(alias);
			role.setDesc(desc);

			// When the new creator group is not found, a bare Group with only the id is used. The
			// role is appended to that group's createdRoles only when the group already has such a
			// list.
			group = GroupDAO.getInstance().load(groupId);
			if (group == null) {
				group = new Group();
				group.setId(groupId);
			}
			role.setCreatorGroup(group);
			// 维护新group的角色列表
			List<Role> createdRoles = group.getCreatedRoles();
			if (createdRoles != null) {
				createdRoles.add(role);
			}
			group.setCreatedRoles(createdRoles);
			// end,维护新group的角色列表

			RoleDAO.getInstance().update(role);
		}
		return role;
	}

	/**
	 * Deletion order: built-in guard, permission check, then subgroups, created roles and assigned
	 * users through the module, then the group-role links, the detach from the parent, and finally
	 * the group row.
	 */
	public void deleteGroup(String groupId) throws QuararixException {
		if (groupId == null || groupId.equals(""))
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP)
					.setDetail(groupId);
		Group group = GroupDAO.getInstance().load(groupId);
		boolean isDep = group.isDepartment();
		if (UUIDGenerator.isBuiltIn(groupId))
		{
			throw new QuararixException(isDep ? UserManagerErrorCode.CANNOT_DELETE_BUILTIN_DEPARTMENT : UserManagerErrorCode.CANNOT_DELETE_BUILTIN_GROUP)
			.setDetail(groupId);
		}
		// Passing false means a group admin cannot pass just by belonging to this exact group; the
		// module's accessibility check must allow it.
		assertCanOperateGroup(groupId, false);
		List<Group> groupList = GroupBO.getSubGroups(group);
		if (groupList != null && groupList.size() > 0) {
			// The subgroup, role and user lists are copied before iterating, because each delete
			// call can change the original lists.
			List<Group> gs = new ArrayList<Group>(groupList);
			for (Group g : gs) {
				userManagerModule.deleteDepartment(g.getId());
			}
		}
		List<Role> roleList = group.getCreatedRoles();
		if (roleList != null && roleList.size() > 0) {
			List<Role> rs = new ArrayList<Role>(roleList);
			for (Role r : rs) {
				userManagerModule.deleteRole(r.getId());
			}
		}
		List<User> userList = group.getAssignedUsers();
		if (userList != null && userList.size() > 0) {
			List<User> us = new ArrayList<User>(userList);
			for (User u : us) {
				userManagerModule.deleteUser(u.getId());
			}
		}
		// Each link is first removed from its role's list and the role is updated; then all links
		// are deleted in one call.
		List<GroupToRole> groupToRoleList = group.getGroupToRole();
		if (groupToRoleList != null && groupToRoleList.size() > 0) {
			for (GroupToRole groupToRole : groupToRoleList) {
				Role role = groupToRole.getRole();
				if (role.getGroupToRole() != null) {
					role.getGroupToRole().remove(groupToRole);
					RoleDAO.getInstance().update(role);
				}
			}
			GroupToRoleDAO.getInstance().deleteAll(groupToRoleList);
		}
		if (null != GroupBO.getParentGroup(group)) {
			GroupBO.removeSubGroup(GroupBO.getParentGroup(group), group);
		}
		GroupDAO.getInstance().delete(group);
	}

	public GroupBO getGroupById(String groupId) {
		Group group = GroupDAO.getInstance().load(groupId);
		if (group == null)
			return null;
		return new GroupBO(group);
	}

	public GroupBO getRootGroup() {
		// The root group is the one whose id is "GROUP".
		Group group = GroupDAO.getInstance().load("GROUP");
		if (group == null)
			return null;
		return new GroupBO(group);
	}

	public GroupBO getGroupByName(String groupName) {
		Group group = GroupDAO.getInstance().getByName(groupName);
		if (group == null)
			return null;
		return new GroupBO(group);
	}

	/**
	 * A null list returns null, an empty list returns a GroupBO wrapping null, and otherwise the
	 * first match is wrapped.
	 */
	public GroupBO getGroupByCode(String code) {
		List<Group> group = GroupDAO.getInstance().getByCode(code);
		if (group == null)
			return null;
		if(group.size()<1)
			return new GroupBO(null);
		else return new GroupBO(group.get(0));
	}
	/**
	 * Counts the groups with this code, returning 0 for a null or empty result.
	 */
	public int getGroupNumByCode(String code) {
		List<Group> group = GroupDAO.getInstance().getByCode(code);
		if (group != null && group.size()>=1)
			return group.size();
		else return 0;
	}
	public List<Group> getGroupByParentGroup(Group group){
		return GroupDAO.getInstance().getByParentGroup(group);
	}
	

	public void moveGroup(String groupId, String toGroupId) {
		GroupBO groupBO = getGroupById(groupId);
		if (groupBO == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
		GroupBO toGroupBO = getGroupById(toGroupId);
		if (toGroupBO == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
		Group parentGroup = toGroupBO.toGroup();
		// Rejects cycles by walking up from the target group. Example: moving A under its
		// grandchild C walks C→B→A, hits A and throws. Moving a group into itself also throws,
		// because the walk starts at the target.
		while (parentGroup != null) {
			if (parentGroup.getId().equals(groupId))
				throw new QuararixException(
						UserManagerErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD);
			parentGroup = GroupBO.getParentGroup(parentGroup);
		}

		assertCanOperateGroup(groupId, true);
		assertCanOperateGroup(toGroupId, true);

		// Any exception from re-parenting is wrapped in MOVE_GROUP_FAIL, with the original
		// exception kept as the cause.
		try {
			GroupBO.setParentGroup(groupBO.toGroup(), toGroupBO.toGroup());
			return;
		} catch (Exception e) {
			throw new QuararixException(UserManagerErrorCode.MOVE_GROUP_FAIL, e);
		}
	}

	public boolean isExistRoleName(String roleName) {
		if (roleName == null || roleName.equals(""))
			return false;
		if (RoleDAO.getInstance().getByName(roleName) == null)
			return false;
		return true;
	}

	/**
	 * Alias uniqueness is scoped to one group, while name uniqueness in isExistRoleName is global.
	 */
	public boolean isExistRoleAlias(String groupId, String roleAlias) {
		return (RoleDAO.getInstance().getByAliasAndGroupId(roleAlias, groupId) != null);
	}

	public boolean isExistRole(String roleId) {
		if (roleId == null || roleId.equals(""))
			return false;
		if (RoleDAO.getInstance().load(roleId) == null)
			return false;
		return true;
	}

	public List<Group> getAllGroups() {
		return GroupDAO.getInstance().findAllOrderByName();
	}

	public List<Role> getAllRoles() {
		return RoleDAO.getInstance().findAllOrderByName();
	}

	public List<User> getAllUsers() {
		return UserDAO.getInstance().findAllOrderByName();
	}

	public RoleBO getRoleById(String roleId) {
		String systemId = UserManagerModule.getInstance().getSystemId();
		Role role = RoleDAO.getInstance().load(roleId);
		if (role == null)
			return null;
		// Roles whose system id differs from the module's are treated as absent; getRoleByName
		// applies no such filter.
		if (role.getSystemId().equals(systemId)) {
			return new RoleBO(role);
		} else {
			return null;
		}
	}

	public RoleBO getRoleByName(String roleName) {
		Role role = RoleDAO.getInstance().getByName(roleName);
		if (role == null)
			return null;
		return new RoleBO(role);
	}

	public RoleBO createRole(String roleName, String roleAlias, String roleDesc,
			String groupId, String componentDefine) {
		if (roleName == null || roleName.equals(""))
			throw new QuararixException(UserManagerErrorCode.ROLENAME_IS_NULL);
		if (isExistRoleName(roleName))
			throw new QuararixException(UserManagerErrorCode.ROLE_NAME_EXIST);
		// The alias defaults to the name before the group-scoped alias check, so an omitted alias
		// also counts as a duplicate if another role in that group already has it.
		if (StringUtil.isNullOrEmpty(roleAlias))
			roleAlias = roleName;
		if (isExistRoleAlias(groupId, roleAlias))
			throw new QuararixException(UserManagerErrorCode.ROLE_ALIAS_EXIST);
		Group parentGroup = UserManagerModule.getInstance()
				.getGroupById(groupId);

		assertCanOperateGroup(groupId, true);

		Role rrole = new Role();

		rrole.setId(UUIDGenerator.generate());
		rrole.setName(roleName);
		rrole.setAlias(roleAlias);
		rrole.setDesc(roleDesc);
		rrole.setCreatorGroup(parentGroup);
		rrole.setSystemId(UserManagerModule.getInstance().getSystemId());
		rrole.setComponentDefine(componentDefine);
		// The new role is appended to the creator group's createdRoles only when that list already
		// exists.
		List<Role> createdRoles = parentGroup.getCreatedRoles();
		if (createdRoles != null) {
			createdRoles.add(rrole);
		}
		parentGroup.setCreatedRoles(createdRoles);
		RoleDAO.getInstance().save(rrole);
		return new RoleBO(rrole);
	}

	public void deleteRole(String roleId) {
		if (roleId == null || roleId.equals(""))
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
		Role role = RoleDAO.getInstance().load(roleId);
		if (role == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
		// Built-in roles are rejected after the existence check and before the permission check.
		if (UUIDGenerator.isBuiltIn(roleId))
		{
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_ROLE);
		}

		assertCanOperateRole(roleId);
		
		deleteRole(role);
	}

	private void deleteRole(Role role) {
		deleteRoleRelations(role);
		RoleDAO.getInstance().delete(role);
	}

	private void deleteRoleRelations(Role role) {
		// Removes the role from every relation before its row is deleted: group links (from both
		// the group and the link table), assigned users' role lists, and the creator group's
		// created roles.
		List<GroupToRole> groupToRoleList = role.getGroupToRole();
		if (groupToRoleList != null && groupToRoleList.size() > 0) {
			for (GroupToRole groupToRole : groupToRoleList) {
				List<Role> createdRoles = groupToRole.getGroup()
						.getCreatedRoles();
				Group group = groupToRole.getGroup();
				group.getGroupToRole().remove(groupToRole);
				GroupDAO.getInstance().update(group);
				GroupToRoleDAO.getInstance().delete(groupToRole);
				if (createdRoles != null) {
					createdRoles.remove(groupToRole.getRole());
				}
			}
		}
		List<User> userList = role.getAssignedUsers();
		if (userList != null && userList.size() > 0) {
			for (User user : userList) {
				List<Role> roleList = user.getAssignedRoles();
				roleList.remove(role);
				user.setAssignedRoles(roleList);
				UserDAO.getInstance().update(user);
			}
		}
		Group group = role.getCreatorGroup();
		if (group != null) {
			group.getCreatedRoles().remove(role);
			GroupDAO.getInstance().update(group);
		}
	}

	protected void assertCanOperateGroup(String groupId, boolean isDealThisGroup) {
		if(stateModule.getCurrentUser()==null)
		{
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		// Rules: ADMINS and any group admin of the root group pass; any other level except
		// GROUPADMINS is rejected. A GROUPADMINS user passes if isDealThisGroup is true and
		// groupId is one of their own groups, or if the module reports groupId accessible to them.
		UserBO currentUser = new UserBO((User)stateModule.getCurrentUser());
		UserLevel userLevel = currentUser.getUserLevel();
		if(userLevel==UserLevel.ADMINS)
			return;
		if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId()))
		{
			return;
		}
		if ( userLevel != UserLevel.GROUPADMINS ){
			throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
		}
		// An empty groupId is rejected for group admins.
		if("".equals(groupId)){
			throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
		}
		List<Group> groupList = currentUser.getParentGroup();
		if (groupList != null && groupList.size() > 0)
		{
			for (Group group : groupList)
			{
				if(isDealThisGroup)
				{
					if (groupId.equals(group.getId()))
					{
						return;
					}
				}
				// This check does not depend on the loop variable, so it runs once for each parent
				// group with the same result; a group admin with no parent groups is always
				// rejected.
				if (userManagerModule.isGroupAccessibleOfCurUser(groupId))
				{
					return;
				}
			
				
			}
		}
		throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);	
	}
	
	/**
	 * 操作这个用户就一定是属于部门管理员所管理的部门
	 * @param userId
	 */
	protected void assertCanOperateUser(String userId)
	{
		if(stateModule.getCurrentUser()==null)
		{
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		UserBO currentUser = new UserBO((User)stateModule.getCurrentUser());
		UserLevel userLevel = currentUser.getUserLevel();
		if(userLevel==UserLevel.ADMINS)
			return;
		if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId()))
		{
			return;
		}
		if ( userLevel != UserLevel.GROUPADMINS ){
			throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
		}
		
		//当前用户不能赋予或更改自己的角色
		if (userId.equals(currentUser.getId())) {
			throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
		}
		
		// The target user passes if any of their direct parent groups is accessible to the current
		// user.
		List<Group> pgroupList = getUserById(userId).getParentGroup();
		if (pgroupList != null && pgroupList.size() > 0)
		{
			for (Group group : pgroupList)
			{
				if ( userManagerModule.isGroupAccessibleOfCurUser( group.getId() ) )
				{
					return;
				}
			}
		}	
		
		throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
	}
	
	protected void assertCanOperateRole(String roleId)
	{
		if(stateModule.getCurrentUser()==null)
		{
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		UserBO currentUser = new UserBO((User)stateModule.getCurrentUser());
		UserLevel userLevel = currentUser.getUserLevel();
		if(userLevel==UserLevel.ADMINS)
			return;
		if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId()))
		{
			return;
		}
		if ( userLevel != UserLevel.GROUPADMINS ){
			throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
		}
		
		List<Group> pgroupList = currentUser.getParentGroup();
		RoleBO roleBO = getRoleById(roleId);
		
		// Walks up from the role's creator group through its ancestors and passes if the current
		// user is a direct member of any of them. Example: the role was created in C, C's parent
		// is B, and the user belongs to B, so the check passes at B.
		for (Group tmpGroup = roleBO.getCreatorGroup(); tmpGroup != null; tmpGroup = getGroupById(tmpGroup.getId()).getParentGroup())
		{
			if (pgroupList.contains(tmpGroup))
			{
				return;
			}
		}
		throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);	
	}

	/**
	 * Makes the role's assigned users exactly userIdList, except that the "SERVICE" user is never
	 * removed. Example: assigned {u1,u2} with list [u2,u3] adds u3, removes u1 and leaves u2 as it
	 * is.
	 */
	public void addUsersToRole(String roleId, List<String> userIdList) {
		Role role = RoleDAO.getInstance().load(roleId);
		List<User> userList = role.getAssignedUsers();
		if (userList == null) {
			userList = new ArrayList<User>();
			role.setAssignedUsers(userList);
		}
		// Starts as a copy of the current members; each listed user is crossed off, and whoever is
		// left is stale.
		List<User> needRemove = new ArrayList<User>(userList);
		User user;
		for (String userId:userIdList){
			user = UserDAO.getInstance().load(userId);
			// A built-in user may appear in the list only if it already holds the role; adding the
			// role to one is rejected.
			if (isBuiltIn(userId) && !needRemove.contains(user))
			{
				throw new QuararixException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE);
			}
			
			if (user.getAssignedRoles() == null) {
				List<Role> roleList = new ArrayList<Role>();
				user.setAssignedRoles(roleList);
			}
			// The role is added to the user's list and the user updated only when the user does
			// not already have it, so repeated ids cause no duplicate entry.
			if (!user.getAssignedRoles().contains(role)){
				user.getAssignedRoles().add(role);
				UserDAO.getInstance().update(user);
			}
			if (!userList.contains(user)) {
				userList.add(user);
			}
			needRemove.remove(user);
		}
		for (User staleUser:needRemove){
			// the built-in service user keeps its roles
			if (!staleUser.getId().equals("SERVICE"))
			{
				staleUser.getAssignedRoles().remove(role);
				role.getAssignedUsers().remove(staleUser);
				UserDAO.getInstance().update(staleUser);
			}
		}
		// The role is saved once, after all user-side changes.
		RoleDAO.getInstance().update(role);
	}
	
	public List<User> searchAllByCondition(String condition){
		// Wraps the condition for a substring match; for example, "ann" becomes "%ann%".
		condition = "%"+condition+"%";		
		return UserDAO.getInstance().searchAllByCondition(condition);	
		
	}
}
