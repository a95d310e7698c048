/*
 * Client-side wrapper that forwards user, group and role operations to the remote "UserService"
 * through one shared ClientConnector. Each method makes one remoteInvoke call, except updateUser,
 * which makes two. Lookups turn the returned JSON object into a Group, User or Role bean by
 * copying its id, name, alias and desc. Create calls return the server's string result as a cast,
 * and the other calls ignore the result. Argument arrays follow the server's parameter order,
 * which in several methods differs from the Java parameter order.
 */
package quararix.freequery.sdk.user;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class UserService {
    /**
     * Set only by the constructor and used by every method, so it must be non-null before any
     * call.
     */
    private ClientConnector connect = null;


    public UserService(ClientConnector connect) {
        this.connect = connect;
    }

    public Group getGroupByName(String groupName) {
        InvokeResult iret = connect.remoteInvoke("UserService",
                "getGroupByName", new String[] { groupName });

        // The result is cast straight to JSONObject, and only the four string keys copied below
        // reach the Group, so any other server fields are dropped.
        JSONObject jObj = (JSONObject)iret.getResult();
        Group group = new Group();
        group.setId(jObj.getString("id"));
        group.setName(jObj.getString("name"));
        group.setAlias(jObj.getString("alias"));
        group.setDesc(jObj.getString("desc"));
        return group;

    }

    /**
     * The server's "createUser" takes the parent group first and whether the user is enabled last;
     * the returned string is passed on as given.
     */
    public String createUser(String name, String alias, String desc,
            String password, String parentId) {
        // parentId is moved to the front of the array, and Boolean.TRUE is fixed in last place, so
        // every user created here starts enabled.
        InvokeResult iret = connect.remoteInvoke("UserService", "createUser",
                new Object[] { parentId, name, alias, desc, password, Boolean.TRUE });
        return (String)iret.getResult();
    }

    public void deleteUser(String id) {
        connect.remoteInvoke("UserService", "deleteUser", new String[] { id });
    }

    /**
     * The server's "updateUser" takes whether the user is enabled last: the user's own state is
     * read and sent back unchanged.
     */
    public void updateUser(String id, String alias, String desc, String password) {
        // This read costs one extra remote round-trip per update. The "enabled" value is taken as
        // the read returns it, so the caller cannot change it through this method.
        JSONObject user = (JSONObject)connect.remoteInvoke("UserService", "getUserById",
                new String[] { id }).getResult();
        connect.remoteInvoke("UserService", "updateUser", new Object[] { id,
                alias, desc, password, user.get("enabled") });
    }

    public User getUserByName(String name) {
        InvokeResult iret = connect.remoteInvoke("UserService",
                "getUserByName", new String[] { name });

        JSONObject jObj = (JSONObject)iret.getResult();
        // Mapped the same way as getGroupByName, so User carries only id, name, alias and desc.
        User user = new User();
        user.setId(jObj.getString("id"));
        user.setName(jObj.getString("name"));
        user.setAlias(jObj.getString("alias"));
        user.setDesc(jObj.getString("desc"));
        return user;
    }

    public void addRolesToUser(String id, String[] roleIdList) {
        // The Java name differs from the server method "assignRolesToUser". The whole roleIdList
        // array is sent as one argument element, not spread out.
        connect.remoteInvoke("UserService", "assignRolesToUser", new Object[] {
                id, roleIdList });
    }

    /**
     * Returns a raw List of User beans.
     */
    public List searchUserLikeName(String name) {
        List list = new ArrayList();
        // The name goes to the server's "searchAllUsers", and any matching on the name happens on
        // the server.
        InvokeResult iret = connect.remoteInvoke("UserService",
                "searchAllUsers", new String[] { name });
        JSONArray jArray = (JSONArray)iret.getResult();
        // A null result gives null, not an empty list. An empty array gives an empty list: the
        // loop runs zero times.
        if (jArray == null) return null;
        for (int i = 0; i < jArray.length(); i++) {
            // Each element is cast to JSONObject and mapped like getUserByName.
            JSONObject jObj = (JSONObject)jArray.get(i);
            User u = new User();
            u.setId(jObj.getString("id"));
            u.setName(jObj.getString("name"));
            u.setAlias(jObj.getString("alias"));
            u.setDesc(jObj.getString("desc"));
            list.add(u);
        }
        return list;
    }

    /**
     * The server's "createRole" takes the group that creates the role (the root group, DEPARTMENT)
     * and a component definition (none) last.
     */
    public String createRole(String roleName, String roleAlias, String roleDesc) {
        // The owning group is always "DEPARTMENT" and the component definition is always null, so
        // callers cannot choose either.
        InvokeResult result = connect.remoteInvoke("UserService", "createRole",
                new Object[] { roleName, roleAlias, roleDesc, "DEPARTMENT", null });
        return (String)result.getResult();
    }

    /**
     * The server's "updateRole" takes a component definition last: none keeps the role's own.
     */
    public void updateRole(String roleId, String roleAlias, String roleDesc) {
        connect.remoteInvoke("UserService", "updateRole", new Object[] { roleId,
                roleAlias, roleDesc, null });
    }

    public void deleteRole(String roleId) {
        // Only the id is sent, and the server's result is ignored.
        connect.remoteInvoke("UserService", "deleteRole",
                new Object[] { roleId });
    }

    public Role getRoleById(String roleId) {
        InvokeResult result = connect.remoteInvoke("UserService", "getRoleById",
                new Object[] { roleId });
        // Mapped like the other lookups. Only id, name, alias and desc reach the Role.
        JSONObject jsonObject = (JSONObject)result.getResult();
        Role role = new Role();
        role.setId(jsonObject.getString("id"));
        role.setName(jsonObject.getString("name"));
        role.setAlias(jsonObject.getString("alias"));
        role.setDesc(jsonObject.getString("desc"));
        return role;
    }

    /**
     * The server's "createGroup" takes the parent group first.
     */
    public String createGroup(String groupName, String groupAlias,
            String groupDesc, String parentId) {
        // parentId is moved from last place in the Java signature to first place in the server
        // call.
        InvokeResult result = connect.remoteInvoke("UserService",
                "createGroup", new Object[] {parentId,groupName,groupAlias,groupDesc});
        return (String)result.getResult();
    }

    public void updateGroup(String groupId, String alias, String desc) {
        // Only alias and desc can be changed. The group's name is not sent.
        connect.remoteInvoke("UserService",
                "updateGroup", new Object[] {groupId,alias,desc});
    }

    public void deleteGroup(String groupId) {
        connect.remoteInvoke("UserService", "deleteGroup", new Object[] {
                groupId });
    }

    /**
     * Each role of roleList is given as the server's IRoleForGroup takes it: its roleId and
     * whether it descends to the sub-groups (descend).
     */
    public void addRolesToGroup(String groupId, List roleList) {
        // roleList is sent as one argument element, as given, without conversion here.
        connect.remoteInvoke("UserService", "assignRolesToGroup", new Object[] {
                groupId, roleList });
    }
}
