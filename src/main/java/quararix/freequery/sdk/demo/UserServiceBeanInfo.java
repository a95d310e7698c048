/*
 * Exposes a UserService to the shell. The constructor registers fifteen method names with their
 * prompt labels and makes the service the reflective target. Labels only name the prompts, and
 * value types come from UserService's signatures, so roleList is split on commas when its
 * parameter is a String array.
 */
package quararix.freequery.sdk.demo;

import quararix.freequery.sdk.user.UserService;

/**
 * 用户管理
 * 
 *  
 */
class UserServiceBeanInfo extends BeanInfo
{
    public UserServiceBeanInfo(UserService userService)
    {
        // Label order must follow the service method's parameter order, since values are bound by
        // position.
        methodInfoList.add(new MethodInfo("createUser", new String[] { "name", "alias", "desc", "password", "groupId" }));
        methodInfoList.add(new MethodInfo("deleteUser", new String[] { "userId" }));
        methodInfoList.add(new MethodInfo("updateUser", new String[] { "userId", "alias", "desc", "password" }));
        methodInfoList.add(new MethodInfo("getUserByName", new String[] { "userName" }));
        methodInfoList.add(new MethodInfo("searchUserLikeName", new String[] { "userName"}));
        methodInfoList.add(new MethodInfo("createRole", new String[] { "roleName", "roleAlias","roleDesc" }));
        methodInfoList.add(new MethodInfo("updateRole", new String[] { "roleId", "roleAlias","roleDesc" }));
        methodInfoList.add(new MethodInfo("deleteRole", new String[] { "roleId" }));
        methodInfoList.add(new MethodInfo("getRoleById", new String[] { "roleId" }));
        methodInfoList.add(new MethodInfo("createGroup", new String[] { "groupName", "groupAlias", "groupDesc","parentGroupId" }));
        methodInfoList.add(new MethodInfo("updateGroup", new String[] { "groupId", "alias", "desc" }));
        methodInfoList.add(new MethodInfo("deleteGroup", new String[] { "groupId" }));
        methodInfoList.add(new MethodInfo("getGroupByName", new String[] { "groupName" }));
        methodInfoList.add(new MethodInfo("addRolesToUser", new String[] { "userId","roleList"}));
        methodInfoList.add(new MethodInfo("addRolesToGroup", new String[] { "groupId","roleList"}));
        
        // Every registered command is invoked on this service instance.
        this.bean = userService;
    }
}
