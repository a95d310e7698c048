/*
 * Contract of the user-management module as a web service. It covers login and session state, and
 * create/update/delete and lookup of users, departments, roles and functions. It also covers the
 * assignments between them, extension attributes on users and groups, and license checks.
 * Departments form a tree that callers walk with the root, sub and parent queries. Roles reach
 * users directly or through departments, which is why both "of user" and "all/inherited of user"
 * variants exist. Most mutators report success as a boolean rather than throwing.
 */
package quararix.usermanager;

import java.util.HashSet;
import java.util.List;

import javax.jws.WebService;

import quararix.framework.IModule;
import quararix.user.IDepartment;
import quararix.user.IExtensionAttribute;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * The JAX-WS WebService annotation exposes these methods as an endpoint. The interface also
 * extends IModule, so an implementation is also a framework module.
 */
@WebService
public interface IUserManagerWebService extends IModule {

	/**
	 * 用户登录
	 * @param userName 用户名
	 * @param password 密码
	 * @return 如果密码正确，则返回true；否则返回false
	 */
	public boolean login(String userName, String password);
	
	/**
	 * Same boolean result as login, but it takes an extra class name parameter alongside the
	 * credentials.
	 */
	public boolean loginFor(String className, String userName, String password);

	/**
	 * 退出登录
	 * @return 操作成功则返回true；否则返回false
	 */
	public boolean logout();
	
	/**
	 * Reports whether a login is currently in effect, as a boolean.
	 */
	public boolean isLogged();

	/**
	 * 获取已登录用户对象
	 * @return 已登录用户对象
	 */
	public IUser getCurrentUser();

	/**
	 * 判定指定类型的功能是否可访问
	 * @param funcType
	 * @return
	 */
	public boolean isCurUserFuncTypeAccessible(String funcType);

	/**
	 * 获取当前登录用户的所有权限节点(会过滤掉不可见的目录)
	 */
	public List<? extends IFunction> getAllFunctionsOfCurrentUser();

	/**
	 * 修改用户密码
	 * @param userId 用户ID
	 * @param newPassword 新密码
	 */
	public void changePassword(String userId, String newPassword);

	/**
	 * 创建用户
	 * @param alias
	 * @param password
	 * @param email
	 * @param enabled
	 * @return user Id if creating succeeded; otherwise, null
	 */
	public String createUser(String name, String alias, String password,
			String desc, String email, boolean enabled);
	
	/**
	 * Unlike createUser, the caller supplies the id, and nothing is returned to report success.
	 */
	public void createUserById(String id, String name, String alias, String password,
			String desc, String email, boolean enabled);

	/**
	 * Only alias, description, email and enabled flag can be changed. The user's name is not a
	 * parameter.
	 */
	public boolean updateUser(String userId, String alias, String desc,
			String email, boolean enabled);

	/**
	 * 删除用户
	 * @param userId
	 * @return 用户删除成功则返回true，否则返回false
	 */
	public boolean deleteUser(String userId);

	/**
	 * 根据用户唯一标识获取用户信息
	 * @param userId the user id.
	 * @return IUser object with specified id if exists; otherwise, null
	 */
	public IUser getUserById(String userId);

	/**
	 * Lookup by login name, as opposed to getUserById's lookup by id.
	 */
	public IUser getUserByName(String userName);

	/**
	 * 分页搜索符合指定关键字的所有用户信息
	 * @param key
	 * @param start
	 * @param limit
	 * @return
	 */
	public List<? extends IUser> searchUsers(String key, int start, int limit);

	/**
	 * 创建部门
	 * 
	 * @param name
	 * @param alias
	 * @param parentName
	 * @param desc
	 * @param code
	 * @return id of the created department
	 */
	public String createDepartment(String name, String alias,
			String parentName, String desc, String code);
	
	/**
	 * Differs from createDepartment in two ways: the caller supplies the id, and the parent is
	 * given by id rather than by name.
	 */
	public String createDepartmentById(String id, String name, String alias,
			String parentId, String desc, String code);

	/**
	 * Name and parent cannot be changed here. Use moveDepartment to change the parent.
	 */
	public boolean updateDepartment(String id, String alias, String desc,
			String code);

	/**
	 * 删除组，若存在子节点则不允许删除
	 * 
	 * @param departmentId
	 * @return
	 */
	public boolean deleteDepartment(String departmentId);

	/**
	 * 获取所有根部门
	 * 
	 * @return
	 */
	public List<? extends IDepartment> getRootDepartments();

	/**
	 * 根据部门id获取部门信息
	 * @param departmentId
	 * @return
	 */
	public IDepartment getDepartmentById(String departmentId);
	
	/**
	 * 根据部门name获取部门信息
	 * @param departmentName
	 * @return
	 */
	public IDepartment getDepartmentByName(String departmentName);
	
	/**
	 * 根据部门code获取部门信息
	 * @param code
	 * @return
	 */
	public IDepartment getDepartmentByCode(String code);

	/**
	 * 移动部门到其他位置
	 * @param sourceDepartmentId
	 * @param desDepartmentId
	 * @return
	 */
	public boolean moveDepartment(String sourceDepartmentId,String desDepartmentId);
	
	/**
	 * The role is tied to a creator group id. componentDefine is a free-form text definition
	 * stored with the role.
	 */
	public String createRole(String name, String alias, String creatorGroupId,
			String desc, String componentDefine);

	public boolean updateRole(String roleId, String alias, String desc, String componentDefine);

	public boolean deleteRole(String roleId);

	public IRole getRoleById(String roleId);

	public IRole getRoleByName(String roleName);

	public IFunction getFunctionById(String functionId);

	/**
	 * The parent is passed as a string, and the result reports success as a boolean rather than
	 * returning an id.
	 */
	public boolean createFunction(String funcName, String funcTitleKey,
			String parent, String type, String domain);

	public boolean updateFunction(String functionId, String titleKey,
			String domain);

	public boolean deleteFunction(String functionId);

	public List<? extends IFunction> getRootFunctions();

	public IFunction getParentFunction(String functionId);

	public List<? extends IFunction> getSubFunctions(String functionId);

	public List<? extends IFunction> getAllFunctions();

	public List<? extends IFunction> getFunctionsOfRole(String roleId);

	public List<? extends IUser> getUsersOfDepartment(String departmentId);

	public List<? extends IDepartment> getDepartmentsOfUser(String userId);

	/**
	 * Broader counterpart of getDepartmentsOfUser, named for all departments rather than the
	 * directly assigned ones.
	 */
	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	public boolean assignDepartmentsToUser(String userId, List<String> departmentIds);
	
	/**
	 * Takes a list of department ids, while getDefaultDepartment returns a single department.
	 */
	public boolean setDefaultDepartments(String userId, List<String> departmentIds);
	
	public IDepartment getDefaultDepartment(String userId);
	
	public List<? extends IDepartment> getRootGrantableDepartmentsOfCurrentUser();

	/**
	 * Roles reached through the user's departments, as distinct from getAllRolesOfUser.
	 */
	public List<? extends IRole> getInheritedRolesOfUser(String userId);

	public List<? extends IRole> getAllRolesOfUser(String userId);
	
	public List<? extends IRole> getAllRolesOfCurrentUser();
	
	public boolean assignRolesToUser(String userId, List<String> roleIds);

	public boolean assignUsersToRole(String roleId, List<String> userIds);

	public List<? extends IUser> getUsersOfRole(String roleId);

	/**
	 * Returns a HashSet, unlike getUsersOfRole's List. Users reached through more than one path
	 * are therefore held once, by their equals/hashCode.
	 */
	public HashSet<? extends IUser> getAllUsersOfRole(String roleId);

	public List<? extends IDepartment> getSubDepartments(String departmentId);

	public IDepartment getParentDepartment(String departmentId);

	/**
	 * Despite the parameter name, each element is an IRoleForGroup carrying both the role and its
	 * descend flag, not a bare id.
	 */
	public boolean assignRolesToDepartment(String groupId,
			List<IRoleForGroup> roleIds);

	public List<? extends IRoleForGroup> getAssignedRolesOfDepartment(
			String groupId);

	public List<? extends IRole> getInheritedRolesOfDepartment(String groupId);

	public List<? extends IFunction> getFunctionsByRoleId(String roleId);

	public boolean setFunctionsOfRole(String roleId, List<String> funcIds);

	/**
	 * 判定指定的id是否为系统内置用户、部门、用户组、角色、权限等
	 * @param id
	 * @return
	 */
	public boolean isBuiltIn(String id);
	
	/**
	 * 判定指定的id是否为系统管理员
	 * @param id
	 * @return
	 */
	public boolean isAdmin(String id);
	
	/**
	 * 判定指定的id是否为用户组管理员
	 * @param id
	 * @return
	 */
	public boolean isGroupAdmin(String id);
	
	
	public boolean isCurrentUserAdmin();

	/**
	 * Returns a raw List that mixes two element types, so callers must check each element's type.
	 */
	public List getSubGroupsAndUsers(String groupId);

	public List getSubGroupsAndRoles(String departmentId);

	public boolean addUserAttribute(String userId, String attrName,
			String alias, String attrVal);

	public boolean removeUserAttribute(String userId, String attrName);

	public boolean updateUserAttribute(String userId, String attrName,
			String alias, String attrVal);

	public List<? extends IExtensionAttribute> getAllUserAttributes(String userId);

	public IExtensionAttribute getUserAttribute(String userId,
			String attrName);

	public boolean addGroupAttribute(String groupId, String attrName,
			String alias, String attrVal);

	public boolean removeGroupAttribute(String groupId, String attrName);

	public boolean updateGroupAttribute(String groupId, String attrName,
			String alias, String attrVal);

	public List<? extends IExtensionAttribute> getAllGroupAttributes(String groupId);

	public IExtensionAttribute getGroupAttribute(String groupId,
			String attrName);

	public List<? extends IRole> getAllRoles();

	public List<? extends IGroup> getAllGroups();

	public List<? extends IDepartment> getAllDepartments();

	public List<? extends IUser> getAllUsers();

	/**
	 * License codes as strings. hasLicense tests one code.
	 */
	public List<String> getLicenses();

	public boolean hasLicense(String code);
}
