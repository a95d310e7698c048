package quararix.usermanager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import quararix.QuararixException;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IExtensionAttribute;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService,
        IUserManagerModule, IFrameworkAware {
    private IFramework framework;
    private IMetadataModule metadataModule;

    private List<String> notifierClassList = new ArrayList<String>();
    private List<IUserManagerNotifier> notiflyList = null;


    @Override
    public List<? extends IGroup> getAllGroups() {
        return UserManager.getInstance().getAllGroups();
    }

    @Override
    public List<? extends IRole> getAllRoles() {
        return UserManager.getInstance().getAllRoles();
    }

    @Override
    public List<? extends IUser> getAllUsers() {
        return UserManager.getInstance().getAllUsers();
    }

    @Override
    public boolean updateUserAttribute(String userId, String key, String value,
            String longValue) {
        UserAttributeKey id = new UserAttributeKey();
        id.setUserId(userId);
        id.setKey(key);
        UserAttribute userAttr = (UserAttribute) UserAttributeDAO.getInstance()
                .load(id);
        userAttr.setValue(value);
        userAttr.setLongValue(longValue);
        UserAttributeDAO.getInstance().update(userAttr);
        return true;
    }

    @Override
    public List<? extends IExtensionAttribute> getAllUserAttributes(
            String userId) {
        List<? extends IExtensionAttribute> result = UserAttributeDAO
                .getInstance().getByUser(userId);
        return result;
    }

    @Override
    public IExtensionAttribute getUserAttribute(String userId, String key) {
        UserAttributeKey id = new UserAttributeKey();
        id.setUserId(userId);
        id.setKey(key);
        UserAttribute userAttr = (UserAttribute) UserAttributeDAO.getInstance()
                .load(id);
        return userAttr;
    }

    @Override
    public boolean addGroupAttribute(String groupId, String key, String value,
            String longValue) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttribute dbGroupAttr = (GroupAttribute) GroupAttributeDAO
                .getInstance().load(id);
        if (dbGroupAttr != null) {
            dbGroupAttr.setValue(value);
            dbGroupAttr.setLongValue(longValue);
            GroupAttributeDAO.getInstance().update(dbGroupAttr);
            return true;
        }

        GroupAttribute groupAttr = new GroupAttribute();
        groupAttr.setGroupId(groupId);
        groupAttr.setKey(key);
        groupAttr.setValue(value);
        groupAttr.setLongValue(longValue);
        GroupAttributeDAO.getInstance().save(groupAttr);
        return true;
    }

    @Override
    public boolean removeGroupAttribute(String groupId, String key) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttributeDAO.getInstance().deleteById(id);
        return true;
    }

    @Override
    public boolean updateGroupAttribute(String groupId, String key,
            String value, String longValue) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttribute groupAttr = (GroupAttribute) GroupAttributeDAO
                .getInstance().load(id);
        groupAttr.setValue(value);
        groupAttr.setLongValue(longValue);
        GroupAttributeDAO.getInstance().update(groupAttr);
        return true;
    }

    @Override
    public List<? extends IExtensionAttribute> getAllGroupAttributes(
            String groupId) {
        List<? extends IExtensionAttribute> result = GroupAttributeDAO
                .getInstance().getByGroup(groupId);
        return result;
    }

    @Override
    public IExtensionAttribute getGroupAttribute(String groupId, String key) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttribute groupAttr = (GroupAttribute) GroupAttributeDAO
                .getInstance().load(id);
        return groupAttr;
    }

    public boolean addDepartmentAttribute(String departmentId, String key,
            String value, String longValue) {
        return addGroupAttribute(departmentId, key, value, longValue);
    }

    public boolean removeDepartmentAttribute(String departmentId, String key) {
        return removeGroupAttribute(departmentId, key);
    }

    public boolean updateDepartmentAttribute(String departmentId, String key,
            String value, String longValue) {
        return updateGroupAttribute(departmentId, key, value, longValue);
    }

    public List<? extends IExtensionAttribute> getAllDepartmentAttributes(
            String departmentId) {
        return getAllGroupAttributes(departmentId);
    }

    public IExtensionAttribute getDepartmentAttribute(String departmentId,
            String key) {
        return getGroupAttribute(departmentId, key);
    }

    public void setSystemId(String systemId) {
        stateModule.setSystemId(systemId);
    }

    private IStateModule stateModule;

    private UserManagerConfig userManagerConfig;

    public List<IUserManagerNotifier> getNotiflyList() {
        if (notiflyList != null)
            return notiflyList;
        // 读取framework中的notifierClass配置
        try {
            if (framework != null) {
                Element userMgrElem = XmlUtility.getChildElementByTagName(
                        framework.getFrameworkConfiguraion().getDocument()
                                .getDocumentElement(), "usermanager");
                Element notifierClassesElem = XmlUtility
                        .getChildElementByTagName(userMgrElem,
                                "usermanagerNotifier-class");
                if (notifierClassesElem != null) {
                    NodeList nodeList = notifierClassesElem.getChildNodes();
                    if (nodeList.getLength() > 0) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node child = nodeList.item(i);
                            if (Node.ELEMENT_NODE == child.getNodeType()) {
                                String className = child.getFirstChild()
                                        .getNodeValue();
                                this.addNotifierClass(className);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        notiflyList = new ArrayList<IUserManagerNotifier>();
        ServletContext context = (ServletContext) userManagerConfig
                .getServletContext();
        try {
            // notifier classes are loaded through the repository module's class loader
            java.lang.reflect.Field f = Class.forName(
                    "quararix.repository.DAOModule").getDeclaredField(
                    "classLoader");
            ClassLoader classloader = (ClassLoader) f.get(null);
            Set<String> classNames = new HashSet<String>();
            for (int i = 0; i < notifierClassList.size(); i++) {
                String className = notifierClassList.get(i);
                if (classNames.add(className)) {
                    IUserManagerNotifier notifly = (IUserManagerNotifier) classloader
                            .loadClass(className).newInstance();
                    notifly.config(context);
                    notiflyList.add(notifly);
                }
            }

        } catch (Exception e) {
            throw new QuararixException(UserManagerErrorCode.NOTIFY_INIT_FAIL);
        }

        return notiflyList;
    }


    private void removeFunctionFromRole(String roleId, String funcId) {
        List<String> funcs = new ArrayList<String>();
        List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
        for (IFunction f : funcList) {
            if (f.getId().equals(funcId)) {
                continue;
            }
            funcs.add(f.getId());
        }
        setFunctionsOfRole(roleId, funcs);
    }

    private void removeFunctionFromRoleIntern(String roleId, String funcId) {
        List<String> funcs = new ArrayList<String>();
        List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
        for (IFunction f : funcList) {
            if (f.getId().equals(funcId)) {
                continue;
            }
            funcs.add(f.getId());
        }
        setFunctionsOfRoleIntern(roleId, funcs);
    }

    private boolean isCode(String value) {
        if (value == null)
            return false;

        if (value.length() == 0) {
            return true;
        }

        String regEx = "^[A-Za-z0-9\\-_]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    private void addFunctionToRole(String roleId, String funcId) {
        List<String> funcs = new ArrayList<String>();
        List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
        for (IFunction f : funcList) {
            funcs.add(f.getId());
        }
        funcs.add(funcId);
        setFunctionsOfRole(roleId, funcs);
    }

    private void addFunctionToRoleIntern(String roleId, String funcId) {
        List<String> funcs = new ArrayList<String>();
        List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
        for (IFunction f : funcList) {
            funcs.add(f.getId());
        }
        funcs.add(funcId);
        setFunctionsOfRoleIntern(roleId, funcs);
    }

    private boolean assignDepartmentsToBuiltInUser(String userId,
            List<String> groupId) {
        List<? extends IGroup> groups = getGroupsOfUser(userId);
        for (IGroup group : groups) {
            groupId.add(group.getId());
        }
        return assignGroupsToUserIntern(userId, groupId, true);
    }

   private Set<User> getUsersOfGroupRecursively(
            IGroup group) {
        GroupBO groupBO = new GroupBO((Group) group);
        Set<User> result = new HashSet<User>();
        result.addAll(groupBO.getAssignedUsers());
        List<Group> subGroups = groupBO.getSubGroups();
        for (Group subGroup : subGroups) {
            result.addAll(getUsersOfGroupRecursively(subGroup));
        }
        return result;
    }

    private String createGroupIntern(String parentGroupId, String groupId,
            String groupName, String groupAlias, String desc, String depCode,
            boolean isRoot) {
        GroupBO groupBO = UserManager.getInstance().createGroupById(groupId,
                groupName, groupAlias, desc, parentGroupId, depCode, isRoot);
        if (metadataModule != null) {
            CategoryResource res = new CategoryResource(groupBO.getId(),
                    groupName, groupAlias, desc, "GROUP");
            metadataModule.addCategoryResource(res);
        }

        OperationLog.getInstance().addOperationLog(OperationType.ADDGROUP,
                groupBO.getId(), groupName, groupAlias);
        List<IUserManagerNotifier> notiflyList = this.getNotiflyList();
        if (notiflyList != null) {
            try {
                for (int i = 0; i < notiflyList.size(); i++) {
                    notiflyList.get(i).createGroup(parentGroupId, groupName,
                            groupAlias, desc, depCode);
                }
            } catch (Exception e) {
                throw new QuararixException(
                        UserManagerErrorCode.NOTIFY_GROUP_CREATE, e);
            }
        }

        return groupBO.getId();
    }


    private boolean updateGroupIntern(String groupId, String groupAlias,
            String desc, String depCode) {
        if (groupId == null || groupId.equals("")) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
        }

        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO == null) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
        }

        boolean isDep = !StringUtil.isNullOrEmpty(groupBO.getOrgId());
        Group pGroup = groupBO.getParentGroup();
        String pGroupId = "";
        if(pGroup != null){
            pGroupId = pGroup.getId();
        }else{
            pGroupId = "";
        }
        UserManager.getInstance().assertCanOperateGroup(pGroupId, true);
        groupBO.update(groupAlias, desc, depCode);
        if (metadataModule != null) {
            CategoryResource res = new CategoryResource(groupBO.getId(),
                    groupBO.getName(), groupAlias, desc, "GROUP");
            metadataModule.addCategoryResource(res);
        }

        OperationLog.getInstance().addOperationLog(
                OperationType.UPDATEGROUP,
                StringUtil.getLanguageValue("Usergroup") + "ID:" + groupId
                        + ";" + StringUtil.getLanguageValue("Alias") + ":"
                        + groupAlias);
        List<IUserManagerNotifier> notiflyList = this.getNotiflyList();
        if (notiflyList != null) {
            try {
                for (int i = 0; i < notiflyList.size(); i++) {
                    notiflyList.get(i).updateGroup(groupId, groupBO.getName(),
                            groupAlias, desc, depCode);
                }
            } catch (Exception e) {
                throw new QuararixException(
                        UserManagerErrorCode.NOTIFY_GROUP_UPDATE, e);
            }
        }

        return true;
    }

    private boolean deleteGroupIntern(String groupId) {
        if (groupId == null || groupId.equals("")) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
        }

        Group group = getGroupById(groupId);
        if (group == null) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
        }

        UserManager.getInstance().deleteGroup(groupId);
        
        if (metadataModule != null) {
            metadataModule.deleteDocument(groupId);
        }
        OperationLog.getInstance().addOperationLog(
                OperationType.DELETEGROUP,
                groupId, group.getName(), group.getAlias());

        List<IUserManagerNotifier> notiflyList = this.getNotiflyList();
        if (notiflyList != null) {
            try {
                for (int i = 0; i < notiflyList.size(); i++) {
                    notiflyList.get(i).deleteGroup(group.getName());
                }
            } catch (Exception e) {
                throw new QuararixException(
                        UserManagerErrorCode.NOTIFY_GROUP_DELETE, e);
            }
        }
        return true;
    }

    private List<Group> getRootGroupsIntern() {
        List<Group> groups = GroupDAO
                .getInstance().getRoot();
        return groups;
    }

    private Group getGroupByIdIntern(String id) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(id);
        if (null == groupBO) {
            return null;
        }
        return groupBO.toGroup();

    }

    private IGroup getGroupByNameIntern(String name) {
        GroupBO groupBO = UserManager.getInstance().getGroupByName(name);
        if (null == groupBO) {
            return null;
        }
        return groupBO.toGroup();

    }

    private List<? extends IUser> getUsersOfGroupIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO == null) {
            return null;
        }

        return groupBO.getAssignedUsers();
    }

    private List<Group> getGroupsOfUserIntern(String userId,
            boolean inCurHierarchy) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);

        if (inCurHierarchy) {
            return userBO.getParentGroupInCurHierarchy();
        }
        return userBO.getParentGroup();
    }

    private boolean assignGroupsToUserIntern(String userId,
            List<String> groupIdList, boolean force) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        if (userBO != null) {
            userBO.setAssignedGroups(groupIdList, force);
            if (metadataModule != null) {
                CategoryResource res = new CategoryResource(userBO.getId(),
                        userBO.getName(), userBO.getAlias(), userBO.getDesc(),
                        "USER");
                metadataModule.addCategoryResource(res);
            }
            return true;

        }
        return false;
    }

    private boolean assignGroupsToUserIntern(String userId,
            List<String> groupIdList) {
        return assignGroupsToUserIntern(userId, groupIdList, false);
    }

    private List<Group> getSubGroupsIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);

        return groupBO.getSubGroups();
    }

    private Group getParentGroupIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        Group pGroup = groupBO.getParentGroup();
        return pGroup;
    }

    private boolean assignRolesToGroupIntern(String groupId,
            List<IRoleForGroup> groupToRoleList) {
        if (groupToRoleList == null) {
            return false;
        }
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO == null) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP);
        }
        List<List<String>> roleList = new ArrayList<List<String>>();
        for (IRoleForGroup roleForGroup : groupToRoleList) {
            List<String> role = new ArrayList<String>();
            role.add(roleForGroup.getRoleId());
            role.add(roleForGroup.isDescend() ? "true" : "false");
            roleList.add(role);
        }
        groupBO.setAssignedRoles(roleList);
        if (metadataModule != null) {
            CategoryResource res = new CategoryResource(groupBO.getId(),
                    groupBO.getName(), groupBO.getAlias(), groupBO.getDesc(),
                    "GROUP");
            metadataModule.addCategoryResource(res);
        }

        List<IUserManagerNotifier> notiflyList = this.getNotiflyList();
        if (notiflyList != null) {
            try {
                for (int i = 0; i < notiflyList.size(); i++) {
                    notiflyList.get(i).assignRolesToGroup(groupBO.getName(),
                            roleList);
                }
            } catch (Exception e) {
                throw new QuararixException(
                        UserManagerErrorCode.NOTIFY_USER_UPDATE, e);
            }
        }
        return true;
    }

    private boolean assignGroupsToRoleIntern(String roleId, List<String> groupIdList) {
        return false;
    }

    private List<RoleForGroup> getAssignedRolesOfGroupIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);

        return groupBO.getDirectRoles();
    }

    private List<Role> getInheritedRolesOfGroupIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);

        return groupBO.getInheritedRoles();
    }

    private boolean isExistFunctionName(String parentId, String funcName) {
        if (funcName == null || "".equals(funcName))
            return false;

        List<? extends IFunction> funcs = getFunctionsByParentId(parentId);
        if (funcs == null || funcs.size() == 0)
            return false;
        Set<String> names = new HashSet<String>();
        for (IFunction func : funcs) {
            names.add(func.getName());
        }
        return names.contains(funcName);

    }

    private boolean isExistFunctionAlias(String parentId, String funcAlias) {
        List<? extends IFunction> funcs = getFunctionsByParentId(parentId);
        if (funcs == null || funcs.size() == 0)
            return false;
        Set<String> aliases = new HashSet<String>();
        for (IFunction func : funcs) {
            aliases.add(func.getAlias());
        }
        return aliases.contains(funcAlias);
    }

    private List<? extends IFunction> getFunctionsByParentId(String parentId) {

        if ("".equals((parentId))) {
            parentId = null;
        }

        List<? extends IFunction> result = null;
        if (parentId == null) {
            result = getRootFunctions();
        } else {
            Function parentFunc = (Function) FunctionDAO.getInstance().load(
                    parentId);
            if (parentFunc != null) {
                result = parentFunc.getSubFunctions();
            }
        }

        return result;
    }

    private boolean isExistFunction(String functionId) {
        if (functionId == null || functionId.equals(""))
            return false;

        if (FunctionDAO.getInstance().load(functionId) == null)
            return false;
        return true;
    }

    private List<? extends IGroup> getSubGroupsRecursively(String groupId) {
        List<IGroup> result = new ArrayList<IGroup>();
        List<? extends IGroup> subGroups = getSubGroups(groupId);
        result.addAll(subGroups);
        for (IGroup subGroup : subGroups) {
            result.addAll(getSubGroupsRecursively(subGroup.getId()));
        }
        return result;
    }

    private List<? extends IDepartment> getSubDepartmentsRecursively(
            String departmentId) {
        List<IDepartment> result = new ArrayList<IDepartment>();
        List<? extends IDepartment> subDepartments = getSubDepartments(departmentId);
        result.addAll(subDepartments);
        for (IDepartment subDepartment : subDepartments) {
            result.addAll(getSubDepartmentsRecursively(subDepartment.getId()));
        }
        return result;
    }
    public void deleteGroupExpByUserId(String userid) {
      if (!StringUtil.isNullOrEmpty(userid)) {
        GroupExpDAO.getInstance().deleteByUserid(userid);
      }
    }

    public boolean addGroupExpByList(String userid, List<List<String>> list) {
      deleteGroupExpByUserId(userid);
      for (List<String> ls : list) {
        if (ls.size() > 1) {
          GroupExp groupExp = new GroupExp();
          groupExp.setId(UUIDGenerator.generate());
          groupExp.setGroupid(ls.get(0));
          groupExp.setUserid(userid);
          groupExp.setType("DATALIMIT");
          groupExp.setOperate(ls.get(1));
          GroupExpDAO.getInstance().save(groupExp);
        }
      }
      if (metadataModule != null) {
          UserBO userBO = UserManager.getInstance().getUserById(userid);
          if (userBO != null) {
            CategoryResource res = new CategoryResource(userBO.getId(),
                userBO.getName(), userBO.getAlias(), userBO.getDesc(), "USER");
            metadataModule.addCategoryResource(res);
          }
      }
      return true;
    }

    @Override
    public GroupExp getDataLimitGroupExp(String userid, String groupid) {
        return GroupExpDAO.getInstance().getInfoByUserid(userid, groupid);
    }

    public boolean getFunctionConfig() {
        boolean result = userManagerConfig.getShowFunctionManager();
        return result;
    }

    public boolean isUserOfGroupRecursively(String userId, String groupId) {
        List<? extends IDepartment> groups = getAllDepartmentsOfUser(userId);
        if (groups != null) {
            for (IDepartment group : groups) {
                if (group.getId().equals(groupId)) {
                    return true;
                }
                group = getParentDepartment(group.getId());
                while(group != null) {
                    if (group.getId().equals(groupId)) {
                        return true;
                    }
                    group = getParentDepartment(group.getId());
                }
            }
        }
        return false;
    }

    public boolean hasRoleByUserId(String userId,String roleId) {
        List<? extends IRole> roles = getAllRolesOfUser(userId);
        for (IRole role : roles) {
            if (role.getId().equals(roleId)) return true;
        }
        return false;
    }

    public boolean hasGroupByUserId(String userId, String groupId) {
        List<? extends IDepartment> groups = getAllDepartmentsOfUser(userId);
        for (IDepartment iDepartment : groups) {
            if(iDepartment.getId().equals(groupId)) return true;
        }
        return false;
    }
}
