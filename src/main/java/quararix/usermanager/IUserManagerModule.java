package quararix.usermanager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import quararix.framework.IModule;
import quararix.framework.RemoteInterface;
import quararix.user.IDepartment;
import quararix.user.IExtensionAttribute;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IGroupExp;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.UserLevel;

@RemoteInterface
public interface IUserManagerModule extends IModule {
	/**
	 * 登陆
	 * @param userName 用户登录名
	 * @param password 用户密码
	 * @return 是否登录成功  true-登录成功，false-登录失败
	 */
	public boolean login(String userName, String password);
	
	/**
	 * 登陆并执行跳转
	 * @param userName 用户登录名
	 * @param password 用户密码
	 * @param clientID 自定义页面跳转标识
	 * @return 是否登录成功  true-登录成功，false-登录失败
	 */
	public boolean loginFor(String userName, String password, String clientID);
	
	/**
	 * 退出
	 * @return 是否退出成功  true-退出成功，false-退出失败
	 */
	public boolean logout();
	
	/**
	 * 判断是否已经登录
	 * @return 是否已经登录  true-已经登录，false-没有登录
	 */
	public boolean isLogged();
	
	/**
	 * 获取系统编码Id
	 * @return 系统编码Id
	 */
	public String getSystemId();
	
	/**
	 * Looks up a user by name together with a system id, as returned by getSystemId().
	 */
	public IUserInfo getLocalUserInfo(String userName, String systemId);
	
	/**
	 * 验证用户名和密码, 检查用户名是否存在，密码是否匹配，用户是否被禁用，权限级别是否符合要求
	 * @param userName 用户名
	 * @param password 密码
	 * @return true-成功，false-失败
	 */
	public boolean checkUserNamePassword(String userName, String password);
	
	/**
	 * 获取当前登录用户的账户信息
	 * @return 账户信息
	 */
	public Map getMyAccountInfo();

	/**
	 * 获取当前用户
	 * @return 当前用户对象
	 */
	public IUser getCurrentUser();
	
	/**
	 * 获取当前的管理级别
	 * @return 当前的管理级别
	 */
	public UserLevel getCurUserLevel();

	/**
	 * 判断功能对于成员是可访问
	 * @param funcName 功能名称
	 */
	public void assertCurFunctionAccessible(String funcName);
	
	/**
	 * 判断功能类型对于当前用户是否可访问
	 * @param funcName 功能名称
	 * @return true-可访问 false-不可访问
	 */
	public boolean isCurUserFuncTypeAccessible(String funcName);

	/**
	 * 返回当前用户的所有可访问的功能列表
	 * @return 功能列表
	 */
	public List<? extends IFunction > getAllFunctionsOfCurrentUser();

	/**
	 * 修改密码
	 * @param oldPwd 旧密码
	 * @param newPwd 新密码
	 */
	public void changePassword(String oldPwd,  String newPwd);

	/**
	 * 创建用户
	 * @param userName 用户名
	 * @param password 密码
	 * @param alias 昵称
	 * @param email 电子邮箱
	 * @param desc 描述
	 * @param enabled 是否是启用
	 * @return 用户ID
	 */
	public String createUser(String userName, String password,  String alias, String email, String desc, boolean enabled);

	/**
	 * 创建用户
	 *
	 * @param userName 用户名
	 * @param password 密码
	 * @param alias 昵称
	 * @param email 电子邮箱
	 * @param desc 描述
	 * @param enabled 是否是启用
	 * @param attributes 用户属性列表
	 * @return 用户ID
	 */
	public String createUserEx(String userName, String password, String alias, String email, String desc, boolean enabled, List<? extends IExtensionAttribute> attributes);

	/**
	 * 创建用户,指定用户ID
	 * @param userId 用户ID
	 * @param userName 用户名
	 * @param password 密码
	 * @param alias 昵称
	 * @param email 电子邮箱
	 * @param desc 描述
	 * @param enabled 是否是启用
	 */
	public void createUserById(String userId, String userName, String password,  String alias, String email, String desc, boolean enabled);

	/**
	 * 修改用户信息
	 * @param userId 用户ID
	 * @param userName 用户名称
	 * @param alias 昵称
	 * @param desc 描述
	 * @param enabled 是否是启用
	 * @return 成功true 失败false
	 */
	public boolean updateUser(String userId, String userName,  String alias, String desc, boolean enabled);

	/**
	 * 修改用户名称
	 * @param userId 用户ID
	 * @param userName 用户名称
	 * @return 成功true 失败false
	 */
	public boolean updateUserName(String userId, String userName);

	/**
	 * 不检查密码强度下修改用户信息
	 * @param userId 用户ID
	 * @param userName 用户名称
	 * @param password 用户密码，已加密
	 * @param alias 昵称
	 * @param enabled 是否是启用
	 * @return 是否修改成功 true-修改成功，false-修改失败
	 */
	public boolean updateUserByEncryptedPassword(String userId, String userName, String password, String alias, boolean enabled);

	/**
	 * 修改用户信息,包括属性
	 * @param userId 用户ID
	 * @param userName 用户名称
	 * @param alias 昵称
	 * @param desc 描述
	 * @param enabled 是否是启用
	 * @param attributes 用户属性
	 * @return 成功true 失败false
	 */
	public boolean updateUserEx(String userId, String userName, String alias, String desc, boolean enabled, List<? extends IExtensionAttribute> attributes);

	/**
	 * 删除用户
	 * @param userId 用户ID
	 * @return 成功true 失败false
	 */
	public boolean deleteUser(String userId);

	/**
	 * 从用户组移出用户
	 * @param userId 用户ID
	 * @param groupId 用户组ID
	 * @return 成功true 失败false
	 */
	public boolean moveUserFromGroup(String userId,  String groupId);

	/**
	 * 根据用户ID获取用户
	 * @param userId 用户ID
	 * @return 用户对象
	 */
	public IUser getUserById(String userId);

	/**
	 * 根据用户名称获取用户
	 * @param userName 用户名称
	 * @return 用户对象
	 */
	public IUser getUserByName(String userName);

	/**
	 * 搜索用户
	 * @param key 查找条件
	 * @param startIndex 开始数
	 * @param maxCount 最大记录数
	 * @return 用户列表
	 */
	public List<? extends IUser> searchUsers(String key, int startIndex, int maxCount);

	/**
	 * 模糊搜索用户，支持模糊查询用户编号和用户名称
	 * @param key 查找条件
	 * @param startIndex 起始数
	 * @param maxCount 最大返回数
	 * @return 用户列表
	 */
	public List<? extends IUser> searchUsersInCurUser(String key, int startIndex, int maxCount);

	/**
	 * 获取用户数
	 * @param key 用户名关键字
	 * @return 满足查询关键字的用户数量
	 */
	public int getMatchUsersNumber(String key);

	/**
	 * 获取用户数
	 * @param key 用户名关键字
	 * @return 满足查询关键字的用户数量
	 */
	public int getMatchUsersNumberInCurUser(String key);

	/**
	 * 判断用户是否可被当前用户操作（用户管理员）
	 * @param userId 用户Id
	 * @return true-可以被当前用户操作，false-不可被当前用户操作
	 */
	public boolean assertCurrentUserCanOperateUser(String userId);

	/**
	 * 获取用户密码的密文
	 * @param userId 用户ID
	 * @return 用户密码的密文
	 */
	public String getPassword(String userId);

	/**
	 * 根据扩展属性获取用户
	 *
	 * @param attrName 扩展属性名称
	 * @param attrValue 扩展属性值
	 * @return 用户列表
	 */
	public List<? extends IUser> getUserByAttribute(String attrName, String attrValue);

	/**
	 * 创建用户组
	 * @param groupName 用户组名称
	 * @param parentId 父用户组ID
	 * @param desc 描述
	 * @param code 编码
	 * @return 用户组ID
	 */
	public String createGroup(String groupName, String parentId, String desc,String code);

	/**
	 * 修改用户组
	 * @param groupId 用户组ID
	 * @param groupName 用户组名称
	 * @param desc 描述
	 * @return 是否修改成功 true-修改成功，false-修改失败
	 */
	public boolean updateGroup(String groupId, String groupName, String desc);

	/**
	 * 删除用户组
	 * @param groupId 用户组ID
	 * @return 是否删除成功 true-删除成功，false-删除失败
	 */
	public boolean deleteGroup(String groupId);

	/**
	 * 获取最上层用户组
	 * @return 最上层用户组对象
	 */
	public IGroup getRootGroup();

	/**
	 * 根据ID获取用户组
	 * @param groupId 用户组ID
	 * @return 用户组对象
	 */
	public IGroup getGroupById(String groupId);

	/**
	 * 根据用户组 名称获取用户组
	 * @param groupName 用户组名称
	 * @return 用户组对象
	 */
	public IGroup getGroupByName(String groupName);

	/**
	 * 创建部门信息
	 * @param Name 部门名称
	 * @param parentId 父部门ID
	 * @param description 部门描述
	 * @param code  编码
	 * @param level 等级
	 * @return  返回部门ID
	 */
	public String createDepartment(String Name, String parentId, String description, String code, String level);

	/**
	 * 修改部门信息
	 * @param departmentId 部门ID
	 * @param departmentName 部门名称
	 * @param description 部门描述
	 * @param code 部门编码
	 * @return 修改成功 true ,修改失败false
	 */
	public boolean updateDepartment(String departmentId, String departmentName, String description, String code);

	/**
	 * 删除部门
	 * @param departmentId 部门Id
	 * @return 删除成功 true ,删除失败false
	 */
	public boolean deleteDepartment(String departmentId);

	/**
	 * 获取顶层部门
	 * @return 返回部门集合
	 */
	public List<? extends IDepartment> getRootDepartments();


	/**
	 * 查询部门对象
	 * @param departmentId 部门id
	 * @return  返回部门对象
	 */
	public IDepartment getDepartmentById(String departmentId);

	/**
	 * 根据部门名称查询部门对象
	 * @param departmentName 部门名称
	 * @return  返回部门对象
	 */
	public IDepartment getDepartmentByName(String departmentName);

	/**
	 * 根据部门编码查询部门对象
	 * @param code 部门编码
	 * @return 返回部门对象
	 */
	public IDepartment getDepartmentByCode(String code);

	/**
	 * 返回在范围内的部门结果
	 * @param condition 搜索条件
	 * @param startIndex 开始搜索条件
	 * @param count 需要返回得搜索结果数
	 * @return 搜索的部门
	 */
	public List<? extends IDepartment> searchDepartmentsInCurUser(String condition, int startIndex, int count);

	/**
	 * 返回所有的部门结果
	 * @return 搜索的部门
	 */
	public List<? extends IDepartment> searchAllDepartments(String condition);

	/**
	 *  查询部门id匹配个数
	 * @param condition 匹配条件
	 * @return 匹配个数
	 */
	public int getMatchDepartmentsNumber(String condition);

	/**
	 * 查询部门id匹配个数
	 * @param condition 匹配条件
	 * @return 部门个数
	 */
	public int getMatchDepartmentsNumberInCurUser(String condition);

	/**
	 * 查询部门的路径
	 * @param departmentId 部门id
	 * @param maxCount 最大记录
	 * @return 该部门的所有父部门包括自身
	 */
	public List<? extends IDepartment> getPathOfDepartment(String departmentId, int maxCount);

	/**
	 * 移动部门
	 * @param departmentId 部门id
	 * @param parentId 父部门id
	 * @return 移动成功 true, 移动失败false
	 */
	public boolean moveDepartment(String departmentId, String parentId);


	/**
	 * 创建角色
	 * @param roleName 角色名
	 * @param parentId 父角色ID
	 * @param desc 描述
	 * @param attributeSQL 属性 SQL
	 * @param roleFlag 角色标识
	 * @return 创建的角色ID
	 */
	public String createRole(String roleName, String parentId, String desc, String attributeSQL, String roleFlag);

	/**
	 * 更新角色
	 * @param roleId 角色ID
	 * @param roleName 角色名
	 * @param desc 描述
	 * @param alias 角色显示名称
	 * @return 是否更新结果，true：更新成功
	 */
	public boolean updateRole(String roleId, String roleName, String desc, String alias);

	/**
	 *更新角色
	 * @param roleId 角色ID
	 * @param roleName 角色名
	 * @param desc 描述
	 * @param attributeSQL 属性 SQL
	 * @param roleFlag 角色标识
	 * @param alias 角色显示名称
	 * @return 是否更新结果，true：更新成功
	 */
	public boolean updateRoleEx(String roleId, String roleName, String desc, String attributeSQL, String roleFlag,String alias);
	/**
	 * 删除角色
	 * @param roleId 角色ID
	 * @return true-成功，false-失败
	 */
	public boolean deleteRole(String roleId);

	/**
	 * 根据角色ID获取角色信息
	 * @param roleId 角色ID
	 * @return 角色对象
	 */
	public IRole getRoleById(String roleId);

	/**
	 * 根据角色名称获取角色信息
	 * @param roleName 角色名称
	 * @return 角色对象
	 */
	public IRole getRoleByName(String roleName);

	/**
	 * Looks up a role by name, separate from getRoleByName.
	 */
	public IRole getRoleByName2(String roleName);

	/**
	 * 根据条件搜索角色
	 * @param condition 条件
	 * @param startIndex 开始搜索条件
	 * @param count 需要返回得搜索结果数
	 * @return 符合条件的角色列表
	 */
	public List<? extends IRole> searchRoles(String condition, int startIndex, int count);

	/**
	 * 根据条件搜索角色
	 * @param condition 条件
	 * @param startIndex 开始搜索条件
	 * @param count 需要返回得搜索结果数
	 * @return 符合条件的角色列表
	 */
	public List<? extends IRole> searchRolesInCurUser(String condition, int startIndex, int count);

	/**
	 * 根据条件统计角色
	 * @param condition 条件
	 * @return 符合条件的角色数量
	 */
	public int getMatchRolesNumber(String condition);


	/**
	 * 根据条件统计角色
	 * @param condition 条件
	 * @return 符合条件的角色数量
	 */
	public int getMatchRolesNumberInCurUser(String condition);

	/**
	 * 根据功能ID获取功能
	 * @param funcId 功能ID
	 * @return 功能对象
	 */
	public IFunction getFunctionById(String funcId);

	/**
	 * 创建功能
	 * @param functionName 功能名称
	 * @param funcName 功能对应的Javascript函数名
	 * @param parentId 父功能ID
	 * @param param 功能对应参数信息的XML描述
	 * @param desc 描述
	 * @return 是否创建成功 true-成功，false-失败
	 */
	public boolean createFunction(String functionName, String funcName, String parentId, String param, String desc);

	/**
	 * 更新功能
	 * @param funcId 功能ID
	 * @param funcName 功能名称
	 * @param desc 描述
	 * @return 是否更改成功 true-成功，false-失败
	 */
	public boolean updateFunction(String funcId, String funcName, String desc);

	/**
	 * 删除功能
	 * @param funcId 功能id
	 * @return 是否删除成功 true-成功，false-失败
	 */
	public boolean deleteFunction(String funcId);

	/**
	 * 获取顶层功能列表
	 * @return 功能列表
	 */
	public List<? extends IFunction> getRootFunctions();

	/**
	 * 获取当前用户的顶层功能
	 * @return 功能列表
	 */
	public List<? extends IFunction> getRootFunctionsOfCurrentUser();

	/**
	 * 获取父功能
	 * @param funcId 功能ID
	 * @return 对应的父功能对象
	 */
	public IFunction getParentFunction(String funcId);

	/**
	 * 获取子功能列表
	 * @param funcId 功能ID
	 * @return 子功能列表
	 */
	public List<? extends IFunction> getSubFunctions(String funcId);

	/**
	 * 获取子功能列表
	 * @param funcId 功能ID
	 * @return 子功能列表
	 */
	public List<? extends IFunction> getSubFunctionsOfCurrentUser(String funcId);

	/**
	 * 功能列表
	 * @return 获取全部功能列表
	 */
	public List<? extends IFunction> getAllFunctions();

	/**
	 * 功能列表
	 * @param roleId 角色ID
	 * @return 获取指定角色的功能列表
	 */
	public List<? extends IFunction> getFunctionsOfRole(String roleId);

	/**
	 * 获取指定用户组的用户列表
	 * @param groupId 用户组ID
	 * @return 用户列表
	 */
	public List<? extends IUser> getUsersOfGroup(String groupId);

	/**
	 * 获取指定用户的用户组列表
	 * @param userId 用户id
	 * @return 用户组列表
	 */
	public List<? extends IGroup> getGroupsOfUser(String userId);


	/**
	 * 为用户指定用户组
	 * @param userId 用户ID
	 * @param groupIds 用户组Id
	 * @return 是否指定成功 true-成功，false-失败
	 */
	public boolean assignGroupsToUser(String userId, List<String> groupIds);

	/**
	 * 设置默认用户组
	 *
	 * @param userId 用户ID
	 * @param groupIds 用户组Id列表
	 * @return 设置是否成功(true/false)
	 */
	public boolean setDefaultGroups(String userId, List<String> groupIds);

	/**
	 * 获取默认用户组
	 *
	 * @param userId 用户ID
	 * @return 获取的用户组Id列表
	 */
	public List<String> getDefaultGroups(String userId);

	/**
	 * 检查有权限可分配的用户组列表
	 * @return 用户组列表
	 */
	public List<? extends IGroup> getGrantableGroupsOfCurrentUser();

	/**
	 * 获取当前用户有授权管理权限的部门
	 * @return 部门列表
	 */
	public List<? extends IDepartment> getGrantableDepartmentsOfCurrentUser();

	/**
	 * 将用户添加到指定用户组
	 *
	 * @param groupId 用户组Id
	 * @param userIds 需要分配的用户Id列表
	 * @return 分配是否成功(true/false)
	 */
	public boolean assignUsersToGroup(String groupId, List<String> userIds);

	/**
	 * 获取部门下满足授权的用户
	 *
	 * @param departmentId 部门Id
	 * @return List 用户的集合
	 */
	public List<? extends IUser> getGrantableUsersOfDepartment(String departmentId);

	/**
	 * 返回当前用户可分配的用户组的根节点
	 *
	 * @return List 用户组的集合
	 */
	public List<? extends IGroup> getRootGrantableGroupsOfCurrentUser();

	/**
	 * 获取角色的用户组列表
	 * @param roleId 角色Id
	 * @return 用户组列表
	 */
	public List<? extends IGroup> getGroupsOfRole(String roleId);

	/**
	 * 获取当前部门下的用户
	 *
	 * @param departmentId 部门Id
	 * @return List 返回用户的集合
	 */

	public List<? extends IUser> getUsersOfDepartment(String departmentId);

	/**
	 *返回用户的直接部门
	 *
	 * @param userId
	 * @return List 用户的直接部门的集合
	 */
	public List<? extends IDepartment> getDepartmentsOfUserInCurUser(String userId);

	/**
	 * 获取当前用户的所有部门结果
	 * @return 返回该用户在所有部门的结果
	 */
	public List<? extends IDepartment> getDepartmentsOfCurrentUser();

	/**
	 * 获取当前指定用户的所有部门
	 * @return 返回该用户在所有部门的结果
	 */
	public List<? extends IDepartment> getDepartmentsOfUser(String userId);

	/**
	 * 获取当前指定用户 直接和间接所属部门
	 *
	 * @param userId 用户id
	 * @return 返回直接和间接所属该用户的所有部门
	 */

	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId);


	/**
	 *为用户指定部门
	 * @param userId 用户Id
	 * @param departmentIds 部门Id
	 * @return 是否指派成功true-成功，false-失败
	 */
	public boolean assignDepartmentsToUser(String userId, List<String> departmentIds);

	/**
	 *为用户设置默认部门
	 * @param userId
	 * @param departmentIds
	 * @return
	 */
	public boolean setDefaultDepartments(String userId, List<String> departmentIds);

	/**
	 * Returns the ids of the user's default departments, matching what setDefaultDepartments
	 * stores.
	 */
	public List<String> getDefaultDepartments(String userId);

	/**
	 * Returns a single default department object for the user.
	 */
	public IDepartment getDefaultDepartment(String userId);


	/**
	 * 返回当前用户可以分配部门列表的根部门
	 *
	 * @return 根部门列表
	 */

	public List<? extends IDepartment> getRootGrantableDepartmentsOfCurrentUser();

	/**
	 * Returns the roles the current user may grant to others.
	 */
	public List<? extends IRole> getGrantableRolesOfCurUser();

	/**
	 * 获取指定用户的角色列表
	 * @param userId 用户ID
	 * @return 角色列表
	 */
	public List<? extends IRole> getAssignedRolesOfUser(String userId);

	/**
	 * 获取指定用户所有角色分配情况
	 * @param userId 用户Id
	 * @return 用户的角色信息
	 */
	public List<? extends IRolesOfGroup> getAllRolesOfUserForClient(String userId);

	/**
	 * 获取指定用户的角色授权列表,包括继承角色
	 * @param userId
	 * @return
	 */
	public List<? extends IRole> getUnionRolesOfUser(String userId);

	/**
	 * 获取指定用户的继承角色列表
	 * @param userId 用户ID
	 * @return 继承角色列表
	 */
	public List<? extends IRole> getInheritedRolesOfUser(String userId);

	/**
	 * 获取指定用户的所有角色列表（包括直接赋予的角色，经过用户组继承的角色）
	 * @param userId 用户ID
	 * @return
	 */
	public List<? extends IRole> getAllRolesOfUser(String userId);

	/**
	 * 为用户指定角色
	 * @param userId 用户ID
	 * @param roleIds 角色IDs
	 * @return  是否为用户指定角色成功 true-成功，false-失败
	 */
	public boolean assignRolesToUser(String userId, List<String> roleIds);

	/**
	 * 为用户指定角色
	 * @param userId 用户ID
	 * @param roleIds 角色IDs
	 * @return  是否为用户指定角色成功 true-成功，false-失败
	 */
	public boolean assignRolesToUserInner(String userId, List<String> roleIds, boolean supportGuest);

	/**
	 * 该角色下新增用户列表
	 * @param roleId 角色Id
	 * @param userIds 用户的集合
	 * @return 授权是否成功，true is 成功
	 */
	public boolean assignUsersToRole(String roleId, List<String> userIds);

	/**
	 * 获取角色的直接授权列表
	 * @param roleId 角色Id
	 * @return  返回用户的列表
	 */
	public List<? extends IUser> getCurUsersOfRole(String roleId);

	/**
	 * 获取指定角色的授权列表，非递归
	 * @param roleId 角色id
	 * @return 授权列表
	 */
	public List<? extends IUser> getUsersOfRole(String roleId);

	/**
	 * 获取当前角色授权的所有用户
	 * @param roleId 角色Id
	 * @return 用户的结果集
	 */
	public HashSet<? extends IUser> getAllUsersOfRole(String roleId);

	/**
	 * 返回当前用户创建的角色列表
	 * @return 用户创建的所有角色
	 */
	public List<? extends IRole> getCreatedRolesOfCurrentUser();

	/**
	 * 获取子用户组列表
	 * @param groupId 用户组ID
	 * @return 子用户组列表
	 */
	public List<? extends IGroup> getSubGroups(String groupId);

	/**
	 * 获取上级用户组
	 * @param groupId 用户组ID
	 * @return 上级用户组
	 */
	public IGroup getParentGroup(String groupId);

	/**
	 * 为用户组指定角色
	 * @param groupId 用户组ID
	 * @param roles 分配的角色及角色是否开启级联修改权限列表
	 * @return 是否指定成功 true-成功，false-失败
	 */
	public boolean assignRolesToGroup(String groupId, List<IRoleForGroup> roles);

	/**
	 * 为角色分配用户组
	 * @param roleId 角色ID
	 * @param groupIds 用户组IDs
	 * @return 是否指定成功 true-成功，false-失败
	 */
	public boolean assignGroupsToRole(String roleId, List<String> groupIds);

	/**
	 * 获取指定用户组的角色列表（非继承）
	 * @param groupId 用户组ID
	 * @return 角色列表
	 */
	public List<? extends IRoleForGroup> getAssignedRolesOfGroup(String groupId);

	/**
	 * 获取指定用户组的继承角色列表
	 * @param groupId 用户组ID
	 * @return 继承角色列表
	 */
	public List<? extends IRole> getInheritedRolesOfGroup(String groupId);

	/**
	 * 获取指定用户组的角色列表,包括继承角色
	 * @param groupId 用户组ID
	 * @return 角色列表
	 */
	public List<? extends IRole> getUnionRolesOfGroup(String groupId);

	/**
	 * 获取指定用户组创建人的角色列表
	 * @param groupId 用户组Id
	 * @return 用户组创建人的角色
	 */
	public List<? extends IRole> getCreatedRolesOfGroup(String groupId);

	/**
	 * 获取子部门
	 *
	 * @param departmentId 父部门Id
	 * @return 获取的子部门对象集合
	 */
	public List<? extends IDepartment> getSubDepartments(String departmentId);

	/**
	 * 获取指定部门的父部门
	 * @param departmentId
	 * @return
	 */
	public IDepartment getParentDepartment(String departmentId);

	/**
	 * 为部门指定角色
	 * @param departmentId 部门Id
	 * @param roles 角色列表
	 * @return
	 */
	public boolean assignRolesToDepartment(String departmentId, List<IRoleForGroup> roles);

	/**
	 * 为该角色添加部门
	 *
	 * @param roleId  角色Id
	 * @param departmentIds 部门列表
	 * @return 是否成功
	 */
	public boolean assignDepartmentsToRole(String roleId, List<String> departmentIds);

	/**
	 * 已经分配给部门的角色
	 *
	 * @param departmentId 部门Id
	 * @return 返回已经分配的角色列表
	 */
	public List<? extends IRoleForGroup> getAssignedRolesOfDepartment(String departmentId);

	/**
	 * 继承的角色
	 *
	 * @param departmentId
	 * @return
	 */
	public List<? extends IRole> getInheritedRolesOfDepartment(String departmentId);

	/**
	 * 获取角色列表
	 *
	 * @param departmentId
	 * @return
	 */
	public List<? extends IRole> getUnionRolesOfDepartment(String departmentId);

	/**
	 * 获取角色的功能列表
	 * @param roleId 角色ID
	 * @return 功能列表
	 */
	public List<? extends IFunction> getFunctionsByRoleId(String roleId);

	/**
	 * 设置角色的功能列表
	 * @param roleId 角色ID
	 * @param funcIds 功能ID列表
	 * @return 是否成功 true-成功，false-失败
	 */
	public boolean setFunctionsOfRole(String roleId, List<String> funcIds);

	/**
	 * 判断角色是否内置角色
	 * @param roleId 角色ID
	 * @return 是否内置角色 true-内置角色，false-非内置角色
	 */
	public boolean isBuiltIn(String roleId);

	/**
	 * 判断是否是内置管理员（系统管理员 系统管理员角色）
	 * @param userId 用户ID
	 * @return 是否是内置的系统管理员 true-系统管理员，false-不是系统管理员
	 */
	public boolean isAdmin(String userId);

	/**
	 * 是否是权限属性管理员 权限属性管理员角色
	 *
	 * @param userId 用户ID
	 * @return 是否是权限属性管理员 true-权限属性管理员，false-不是权限属性管理员
	 */
	public boolean isGroupAdmin(String userId);

	/**
	 * 判断用户是否是普通权限属性管理员
	 *
	 * @param userName 用户名
	 * @return 是否是权限属性管理员 true-权限属性管理员，false-不是权限属性管理员
	 */
	public boolean isGroupAdminOfRootGroup(String userName);

	/**
	 * 判断当前用户是否是系统管理员
	 *
	 * @return 是否是系统管理员 true-系统管理员，false-不是系统管理员
	 */
	public boolean isCurrentUserAdmin();

	/**
	 *
	 * 判断指定用户是否角色管理员
	 *
	 * @param userId 用户Id
	 * @return  是否角色管理员 true-是 false-不是
	 */
	public boolean assertCurrentUserCanUpdateRole(String userId);

	/**
	 * 判断当前用户是否有用户管理功能
	 *
	 * @return 是否有功能权限
	 */
	public boolean canCurrentUserOperateUserManager();

	/**
	 * 获取用户组的级联标识
	 *
	 * @param groupId 用户组id
	 * @return 级联标识列表
	 */
	public List<Boolean> groupIsDescend(String groupId);

	/**
	 * 获取用户组下的子用户组和用户
	 *
	 * @param groupId 用户组id
	 * @return 子用户组和用户列表
	 */
	public List getSubGroupsAndUsers(String groupId);

	/**
	 * 校验license是否有效
	 * @param license 企业版的license
	 * @return 是否有效 true-有效，false-无效
	 */
	public boolean checkVersion(String license);


	/**
	 * 通过名称获取用户属性
	 * @param name 用户属性名称
	 * @return 用户属性对象
	 */
	public IUserProperty getUserPropertyByName(String name);


	/**
	 * 获取用户属性值
	 * @param name 用户属性名称
	 * @return 用户属性值
	 */
	public String getUserPropertyValue(String name);

	/**
	 * 添加用户属性
	 * @param userId 用户ID
	 * @param attributeName 属性名
	 * @param attributeType 数据类型
	 * @param value 属性值
	 * @return 是否添加成功 true-添加成功，false-添加失败
	 */
	public boolean addUserAttribute(String userId, String attributeName, String attributeType, String value);

	/**
	 * 删除用户属性
	 * @param userId 用户id
	 * @param name 属性名
	 * @return 是否删除成功 true-删除成功，false-删除失败
	 */
	public boolean removeUserAttribute(String userId, String name);

	/**
	 * 修改用户属性值
	 * @param userId 用户id
	 * @param attributeName 属性名称
	 * @param attributeType 属性类型
	 * @param value 属性值
	 * @return 是否修改成功 true-修改成功，false-修改失败
	 */
	public boolean updateUserAttribute(String userId, String attributeName, String attributeType, String value);

	/**
	 * 获取用户所有的属性
	 * @param userId 用户id
	 * @return 属性列表
	 */
	public List<? extends IExtensionAttribute> getAllUserAttributes(String userId);

	/**
	 * 获取用户属性值
	 * @param userId 用户id
	 * @param attributeName 属性名
	 * @return 属性对象
	 */
	public IExtensionAttribute getUserAttribute(String userId, String attributeName);

	/**
	 * 添加组属性
	 * @param groupId 组id
	 * @param attributeName 属性名
	 * @param attributeType 数据类型
	 * @param attributeLength 属性长度
	 * @return 是否添加成功 true-添加成功，false-添加失败
	 */
	public boolean addGroupAttribute(String groupId, String attributeName, String attributeType, String attributeLength);

	/**
	 * 删除组属性
	 * @param groupId 组id
	 * @param attributeName 属性名
	 * @return 是否删除成功 true-删除成功，false-删除失败
	 */
	public boolean removeGroupAttribute(String groupId, String attributeName);

	/**
	 * 修改组属性
	 * @param groupId 组id
	 * @param attributeName 属性名称
	 * @param attributeType 属性类型
	 * @param attributeLength 属性长度
	 * @return 是否修改成功 true-修改成功，false-修改失败
	 */
	public boolean updateGroupAttribute(String groupId, String attributeName, String attributeType, String attributeLength);

	/**
	 * Returns all extension attributes of the group, matching addGroupAttribute.
	 */
	public List<? extends IExtensionAttribute> getAllGroupAttributes(String groupId);

	/**
	 * 获取组属性值
	 * @param groupId 组id
	 * @param attributeName 属性名称
	 * @return 组属性值
	 */
	public IExtensionAttribute getGroupAttribute(String groupId, String attributeName);

	/**
	 * 添加部门属性
	 * @param departmentId 部门id
	 * @param attributeName 属性名
	 * @param attributeType 数据类型
	 * @param attributeLength 属性长度
	 * @return 是否添加成功 true-添加成功，false-添加失败
	 */
	public boolean addDepartmentAttribute(String departmentId, String attributeName, String attributeType, String attributeLength);

	/**
	 * 删除部门属性
	 * @param departmentId 部门id
	 * @param name
	 * @return 是否删除成功 true-删除成功，false-删除失败
	 */
	public boolean removeDepartmentAttribute(String departmentId, String name);

	/**
	 * 更新部门属性
	 * @param departmentId 部门Id
	 * @param name
	 * @param attributeType
	 * @param value
	 * @return 是否修改成功 true-修改成功，false-修改失败
	 */
	public boolean updateDepartmentAttribute(String departmentId, String name, String attributeType, String value);

	/**
	 * 获取部门所有的属性
	 * @param departmentId 部门id
	 * @return 属性列表
	 */
	public List<? extends IExtensionAttribute> getAllDepartmentAttributes(String departmentId);

	/**
	 * 获取指定的部门属性
	 * @param departmentId 部门ID
	 * @param name 属性名
	 * @return 属性对象
	 */
	public IExtensionAttribute getDepartmentAttribute(String departmentId, String name);

	/**
	 * 添加表达式
	 * @param groupId
	 * @param expList
	 * @return 是否添加成功 true-添加成功，false-添加失败
	 */
	public boolean addGroupExpByList(String groupId, List<List<String>> expList);

	/**
	 * 获取字段权限表达式
	 * @param groupId
	 * @param userId
	 * @return
	 */
	public IGroupExp getDataLimitGroupExp(String groupId, String userId);

	/**
	 * 是否开启功能分配推送信息
	 * @return true-开启了，false-未开启
	 */
	public boolean getFunctionConfig();

	/**
	 * Checks whether the user holds the given role.
	 */
	public boolean hasRoleByUserId(String userId, String roleId);

	/**
	 * Checks membership recursively, so the user may sit in a subgroup of groupId.
	 */
	public boolean isUserOfGroupRecursively(String userId, String groupId);

	public List<? extends IRole> getAllRolesOfGroup(String groupId);

	public List<? extends IGroup> getAllGroups();

	public List<? extends IDepartment> getAllDepartments();

	public List<? extends IRole> getAllRoles();

	public List<? extends IUser> getAllUsers();
	/**
	 * Returns the maximum number of query rows allowed for the current user.
	 */
	public int getCurrentUserQueryMaxRow();
	
	/**
	 * Export writes SAX events to hd and import reads from a DOM element. The two are meant to be
	 * used as a pair for moving user manager data.
	 */
	public void exportUserManagerInfo(TransformerHandler hd) throws SAXException;
	public void importUserManagerInfo(Element elm);

	/**
	 * Takes an uploaded file item from commons-fileupload as the source of users.
	 */
	public void importUserFromExcel(FileItem fileItem);
	/**
	 * Registers a notifier by its class name.
	 */
	public void addNotifierClass(String className);

	/**
	 * getLicenses lists licenses, and hasLicense checks a single feature.
	 */
	public List<String> getLicenses();

	public boolean hasLicense(String feature);

	/**
	 * 是否需要强制修改密码
	 * @param userName 用户名
	 * @return
	 */
	public boolean isNeedEnforceChangePassword(String userName);

	/**
	 * 用户和组是否递归包含关系
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public boolean hasGroupByUserId(String userId, String groupId);

	/**
	 * 获取部门对象下所有的子部门
	 * @param departmentId 部门ID
	 * @return 部门对象列表
	 */
	public List<? extends IDepartment> getDescendDepartment(String departmentId);

	/**
	 * 统计符合查询条件的角色结果（不区分租户获取）
	 * @return 搜索的角色
	 */
	public List searchAllRolesByCondition(String condition);
	/**
	 * 获取兼容V8时待删除的功能(子功能需指向父功能)
	 * @return key为待删除的功能ID,value为对应的父功能ID
	 */
	public Map<String, String> getCompatV8FuncIds();
	
	/**
	 * Returns function ids that are hidden automatically.
	 */
	public List<String> getAutoHiddenFuncIds();
	
	/**
	 * includeExt controls whether extension functions are added to the current user's function
	 * ids.
	 */
	public List<String> getAllFuncIdsOfCurrentUser(boolean includeExt);
	
	/**
	 * 获取灰度发布验证的菜单模块id列表（只有验证完成的，才返回）
	 * @return 模块id列表,如果传入id为空还是返回空
	 */
	public List<String> getGrayCheckFunctionIdsByRoleId(String roleId);
}
