package quararix.usermanager;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.transform.sax.TransformerHandler;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.IFrameworkAware;
import quararix.repository.IDAOModule;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService,
		IUserManagerModule, IFrameworkAware {

	private IDAOModule daoModule;

	/**
	 * 导出用户管理相关信息至XML文件
	 * 
	 * @param handler
	 */
	public void exportUserManagerInfo(TransformerHandler handler)
			throws SAXException {
		// 功能
		exportFunctions(handler);

		// 组
		exportGroups(handler);

		// 角色
		List<? extends IRole> roles = getAllRoles();
		// The section order here, functions, groups, roles, users, then the rest, matches the
		// order the import needs.
		handler.startElement("", "", "roles", new AttributesImpl());

		for (IRole role : roles) {
			AttributesImpl atts = new AttributesImpl();
			XmlUtility.addAttribute(atts, "id", role.getId());
			XmlUtility.addAttribute(atts, "name", role.getName());
			XmlUtility.addAttribute(atts, "alias",
					StringUtil.nullToEmpty(role.getAlias()));
			XmlUtility.addAttribute(atts, "desc",
					StringUtil.nullToEmpty(role.getDesc()));
			XmlUtility.addAttribute(atts, "sysid",
					StringUtil.nullToEmpty(role.getSystemId()));
			XmlUtility.addAttribute(atts, "compdefine",
					StringUtil.nullToEmpty(role.getComponentDefine()));
			// Creator group comes from the Role loaded by id, not from the IRole in the list; a
			// role without a creator group will throw here and abort the whole export.
			XmlUtility.addAttribute(atts,"groupid",getRoleById(role.getId()).getCreatorGroup().getId());
			handler.startElement("", "", "role", atts);

			List<? extends IFunction> funcs = role.getAssignedFunctions();
			handler.startElement("", "", "funcs", new AttributesImpl());
			if (funcs != null) {
				for (IFunction func : funcs) {
					AttributesImpl ats = new AttributesImpl();
					XmlUtility.addAttribute(ats, "id", func.getId());
					handler.startElement("", "", "func", ats);
					handler.endElement("", "", "func");
				}
			}
			handler.endElement("", "", "funcs");

			handler.endElement("", "", "role");
		}
		handler.endElement("", "", "roles");

		// 用户
		List<? extends IUser> users = getAllUsers();
		handler.startElement("", "", "users", new AttributesImpl());
		for (IUser user : users) {
			AttributesImpl atts = new AttributesImpl();
			XmlUtility.addAttribute(atts, "id", user.getId());
			XmlUtility.addAttribute(atts, "name", user.getName());
			XmlUtility.addAttribute(atts, "alias",
					StringUtil.nullToEmpty(user.getAlias()));
			XmlUtility.addAttribute(atts, "desc",
					StringUtil.nullToEmpty(user.getDesc()));
			XmlUtility.addAttribute(atts, "isenabled", user.isEnabled() ? "1" : "0");
			// The stored password value is read through getUserById rather than from the listed
			// IUser, and is written as-is; a null password becomes an empty attribute.
			XmlUtility.addAttribute(atts, "pwd",StringUtil.nullToEmpty(getUserById(user.getId()).getPassword()));
			handler.startElement("", "", "user", atts);
			
			//导出用户和角色分配的记录
			User usr = getUserById(user.getId());
			List<Role> assignedRoles = usr.getAssignedRoles();
			handler.startElement("", "", "assignedroles", new AttributesImpl());
			if(assignedRoles != null){
				for(Role assignedRole : assignedRoles){
					AttributesImpl ats = new AttributesImpl();
					XmlUtility.addAttribute(ats, "id", assignedRole.getId());
					handler.startElement("", "", "role", ats);
					handler.endElement("", "", "role");
				}
			}
			handler.endElement("", "", "assignedroles");
			
			handler.endElement("", "", "user");
		}
		handler.endElement("", "", "users");

		// GroupExp
		List<GroupExp> groupExps = GroupExpDAO.getInstance().findAll();
		handler.startElement("", "", "groupexps", new AttributesImpl());
		if(groupExps != null){
			for(GroupExp gexp : groupExps){
				AttributesImpl atts = new AttributesImpl();
				XmlUtility.addAttribute(atts, "id", gexp.getId());
				XmlUtility.addAttribute(atts, "type", gexp.getType());
				XmlUtility.addAttribute(atts, "groupid", gexp.getGroupid());
				XmlUtility.addAttribute(atts, "userid", gexp.getUserid());
				XmlUtility.addAttribute(atts, "operate", gexp.getOperate());
				handler.startElement("", "", "gexp", atts);
				handler.endElement("", "", "gexp");
			}
		}
		handler.endElement("", "", "groupexps");

		List<GroupAttribute> groupAttrs = GroupAttributeDAO.getInstance().findAll();
		handler.startElement("", "", "groupattrs", new AttributesImpl());
		if (groupAttrs != null) {
			for (GroupAttribute attr : groupAttrs) {
				AttributesImpl attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "groupid", attr.getGroupId());
				XmlUtility.addAttribute(attrs, "key", attr.getKey());
				XmlUtility.addAttribute(attrs, "value", attr.getValue());
				XmlUtility.addAttribute(attrs, "longvalue", attr.getLongValue());
				handler.startElement("", "", "gattr", attrs);
				handler.endElement("", "", "gattr");
			}
		}
		handler.endElement("", "", "groupattrs");

		List<UserAttribute> userAttrs = UserAttributeDAO.getInstance().findAll();
		handler.startElement("", "", "userattrs", new AttributesImpl());
		if (userAttrs != null) {
			for (UserAttribute attr : userAttrs) {
				AttributesImpl attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "userid", attr.getUserId());
				XmlUtility.addAttribute(attrs, "key", attr.getKey());
				XmlUtility.addAttribute(attrs, "value", attr.getValue());
				XmlUtility.addAttribute(attrs, "longvalue", attr.getLongValue());
				handler.startElement("", "", "uattr", attrs);
				handler.endElement("", "", "uattr");
			}
		}
		handler.endElement("", "", "userattrs");
	}

	/**
	 * 导出功能点
	 * 
	 * @param handler
	 * @throws SAXException
	 */
	private void exportFunctions(TransformerHandler handler)
			throws SAXException {
		// Only root functions are listed here; exportFunction recurses into the children, so each
		// function appears once with its parent id.
		List<? extends IFunction> functions = getRootFunctions();
		handler.startElement("", "", "functions", new AttributesImpl());
		if (functions != null) {
			for (IFunction func : functions) {
				exportFunction(handler, func, null);
			}
		}
		handler.endElement("", "", "functions");
	}

	/**
	 * Writes func as an empty element followed by its subtree as flat siblings; the hierarchy
	 * lives only in pfuncid. Example: root A with child B gives A (pfuncid "") then B (pfuncid A).
	 */
	private void exportFunction(TransformerHandler handler, IFunction func,
			String pid) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		XmlUtility.addAttribute(atts, "id", func.getId());
		XmlUtility.addAttribute(atts, "name", func.getName());
		XmlUtility.addAttribute(atts, "alias",
				StringUtil.nullToEmpty(func.getAlias()));
		XmlUtility.addAttribute(atts, "desc",
				StringUtil.nullToEmpty(func.getDesc()));
		XmlUtility.addAttribute(atts, "sysid",
				StringUtil.nullToEmpty(func.getSystemId()));
		XmlUtility.addAttribute(atts, "isbuiltin",
				StringUtil.nullToEmpty(func.isBuiltIn()));
		XmlUtility.addAttribute(atts, "pfuncid", StringUtil.nullToEmpty(pid));
		handler.startElement("", "", "func", atts);
		handler.endElement("", "", "func");

		List<? extends IFunction> subFuncs = func.getSubFunctions();
		if (subFuncs != null) {
			for (IFunction subFunc : subFuncs) {
				exportFunction(handler, subFunc, func.getId());
			}
		}
	}

	/**
	 * 导出组
	 * 
	 * @param handler
	 * @throws SAXException
	 */
	private void exportGroups(TransformerHandler handler) throws SAXException {
		List<? extends IGroup> groups = getRootGroupsIntern();
		handler.startElement("", "", "groups", new AttributesImpl());
		if (groups != null) {
			for (IGroup group : groups) {
				exportGroup(handler, group, null);
			}
		}
		handler.endElement("", "", "groups");
	}

	/**
	 * Unlike functions, group elements carry their role and user links as children, while
	 * subgroups are written flat after the closing tag with pid set to groupId. The tree itself is
	 * not guarded against cycles, so a group that is its own ancestor recurses without end.
	 */
	private void exportGroup(TransformerHandler handler, IGroup group,
			String pid) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		String groupId = group.getId();
		XmlUtility.addAttribute(atts, "id", groupId);
		XmlUtility.addAttribute(atts, "name", group.getName());
		XmlUtility.addAttribute(atts, "alias",
				StringUtil.nullToEmpty(group.getAlias()));
		XmlUtility.addAttribute(atts, "desc",
				StringUtil.nullToEmpty(group.getDesc()));
		XmlUtility.addAttribute(atts, "orgid",
				StringUtil.nullToEmpty(group.getDepartmentCode()));
		XmlUtility.addAttribute(atts, "pid", StringUtil.nullToEmpty(pid));
		
		handler.startElement("", "", "group", atts);
		
		Group grp = getGroupById(groupId);
		
		//角色和组的关联关系
		List<GroupToRole> groupToRoles = grp.getGroupToRole();
		handler.startElement("", "", "grouptoroles", new AttributesImpl());
		if(groupToRoles != null){
			for(GroupToRole gtr : groupToRoles){
				AttributesImpl ats = new AttributesImpl();
				XmlUtility.addAttribute(ats, "id", gtr.getId());
				// A link with no role is exported with an empty roleid; on import getRoleById is
				// then called with "".
				String roleId = gtr.getRole() == null ? "" : gtr.getRole().getId();
				XmlUtility.addAttribute(ats, "roleid", roleId);
				XmlUtility.addAttribute(ats, "isdescend", gtr.isDescend()? "1" : "0");
				handler.startElement("", "", "gtr", ats);
				handler.endElement("", "", "gtr");
			}
		}
		handler.endElement("", "", "grouptoroles");
		
		//用户和组的关联关系
		List<GroupToUser> groupToUsers = grp.getGroupToUserList(); 
		handler.startElement("", "", "grouptousers", new AttributesImpl());
		if(groupToUsers != null){
			for(GroupToUser gtu : groupToUsers){
				AttributesImpl ats = new AttributesImpl();
				XmlUtility.addAttribute(ats, "id", gtu.getId());
				String userId = gtu.getUser() == null ? "" : gtu.getUser().getId();
				XmlUtility.addAttribute(ats, "userid", userId);
				XmlUtility.addAttribute(ats, "isdefault", gtu.isDefault() ? "1" : "0");
				handler.startElement("", "", "gtu", ats);
				handler.endElement("", "", "gtu");
			}
		}
		handler.endElement("", "", "grouptousers");
		
		handler.endElement("", "", "group");

		List<? extends IGroup> subGroups = group.getSubGroups();
		if (subGroups != null) {
			for (IGroup subGroup : subGroups) {
				exportGroup(handler, subGroup, groupId);
			}
		}
	}

	/**
	 * 导入用户管理相关信息
	 * @param element
	 */
	public void importUserManagerInfo(Element element) {
		// 获取用户管理信息元数据
		if (element == null){
			return;
		}
		Element parentElem = element;
		
		// 清除缓存
		clearCache();

		// The return value is discarded; only the call itself is kept.
		daoModule.getRepository().getDatabaseType();
		Connection conn = null;
		Statement stat = null;

		try {
			// 清空表
			conn = ConnectionPool.getInstance().getConnection("res");
			stat = conn.createStatement();
			String sql = "";
			// Every row in these tables is deleted before anything is read from the element, so an
			// import that fails part way leaves the tables emptied or half filled. Users are not
			// in this list; they are removed later through UserDAO.deleteAll.
			String[] tableNames = { "t_group", "t_role", "t_role_func",
					"t_groupexp",  "t_group_role","t_group_user", "t_groupattr", "t_userattr" };
			for (String tableName : tableNames) {
				sql = "delete from " + tableName;
				stat.executeUpdate(sql);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
		} finally {
			try {
				if (stat != null)
					stat.close();
			} catch (SQLException e) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
		}
		
		// 导入功能
		Element elemFunctions = XmlUtility.getChildElementByTagName(
				parentElem, "functions");
		if (elemFunctions != null) {
			// getElementsByTagName searches all descendants in document order, and exportFunction
			// writes each parent before its children, so a parent is saved before any child that
			// loads it by pfuncid.
			NodeList funcList = elemFunctions.getElementsByTagName("func");
			if (funcList != null && funcList.getLength() > 0) {
				for (int i = 0; i < funcList.getLength(); i++) {
					Element elemFunc = (Element) funcList.item(i);
					Function func = new Function();
					String id = elemFunc.getAttribute("id");
					// Functions are not cleared above, so an id that already exists is skipped and
					// keeps its current name, alias and parent rather than taking the values in
					// the file.
					if (getFunctionById(id) != null) {
						continue;
					}

					func.setId(id);
					func.setName(elemFunc.getAttribute("name"));
					func.setAlias(elemFunc.getAttribute("alias"));
					func.setDesc(elemFunc.getAttribute("desc"));
					func.setSystemId(elemFunc.getAttribute("sysid"));
					func.setBuiltIn(elemFunc.getAttribute("isbuiltin"));
					String pid = elemFunc.getAttribute("pfuncid");

					Function pfunc = null;
					if (!StringUtil.isNullOrEmpty(pid)) {
						pfunc = (Function) FunctionDAO.getInstance().load(pid);
					}
					func.setParentFunction(pfunc);
					FunctionDAO.getInstance().save(func);
				}
			}
		}
		
		//组与角色、用户的关联关系要等角色和用户导入之后才能处理，所以先记下组元素
		Map<String,Element> groupElems = new HashMap<String,Element>();

		// 导入组
		Element elemGroups = XmlUtility.getChildElementByTagName(parentElem,
				"groups");
		if (elemGroups != null) {
			// Groups come back in document order; exportGroup writes a group before recursing into
			// its subgroups, so the parent named by pid is already saved when the child is loaded.
			NodeList groupList = elemGroups.getElementsByTagName("group");
			if (groupList != null && groupList.getLength() > 0) {
				for (int i = 0; i < groupList.getLength(); i++) {
					Element elemGroup = (Element) groupList.item(i);

					String groupId = elemGroup.getAttribute("id");
					String pid = elemGroup.getAttribute("pid");
					// Only the element is kept here; the gtr and gtu children are read in the last
					// step, after roles and users exist. If the file repeats a group id, the later
					// element replaces the earlier one in this map.
					groupElems.put(groupId, elemGroup);
					

					Group group = new Group();
					group.setId(groupId);
					group.setName(elemGroup.getAttribute("name"));
					group.setAlias(elemGroup.getAttribute("alias"));
					group.setDesc(elemGroup.getAttribute("desc"));
					group.setOrgId(elemGroup.getAttribute("orgid"));
					
					Group pgroup = null;
					if (!StringUtil.isNullOrEmpty(pid)) {
						pgroup = (Group) GroupDAO.getInstance().load(pid);
					}
					group.setParentGroup(pgroup);
					GroupDAO.getInstance().save(group);
				}
			}
		}

		// 导入角色
		Element elemRoles = XmlUtility.getChildElementByTagName(parentElem,
				"roles");
		if (elemRoles != null) {
			// This also matches the role elements nested under users/assignedroles if the roles
			// element encloses them; in the exported layout they are siblings, so only role
			// definitions are matched.
			NodeList roleList = elemRoles.getElementsByTagName("role");
			if (roleList != null && roleList.getLength() > 0) {
				for (int i = 0; i < roleList.getLength(); i++) {
					Element elemRole = (Element) roleList.item(i);

					Role role = new Role();
					role.setId(elemRole.getAttribute("id"));
					role.setName(elemRole.getAttribute("name"));
					role.setAlias(elemRole.getAttribute("alias"));
					role.setDesc(elemRole.getAttribute("desc"));
					role.setSystemId(elemRole.getAttribute("sysid"));
					role.setComponentDefine(elemRole
							.getAttribute("compdefine"));
					
					String gid = elemRole.getAttribute("groupid");
					// Groups are imported before roles, so the creator group can be found by id.
					// An empty groupid leaves the role with no creator group.
					Group group = StringUtil.isNullOrEmpty(gid)? null : getGroupById(gid);
					role.setCreatorGroup(group);
					
					// 角色-功能关联处理
					List<Function> assignedFunctions = new ArrayList<Function>();
					// Function ids that do not exist after the function import are dropped
					// silently instead of failing the role.
					NodeList roleFuncs = elemRole.getElementsByTagName("func");
					if (roleFuncs != null) {
						for (int j = 0; j < roleFuncs.getLength(); j++) {
							Element elemRoleFunc = (Element) roleFuncs.item(j);
							String roleFuncId = elemRoleFunc.getAttribute("id");
							Function func = getFunctionById(roleFuncId);
							if (func != null) {
								assignedFunctions.add(func);
							}
						}
					}
					// A role named exactly "Admins" ignores the func list in the file and is given
					// every function now stored, including ones that existed before the import.
					if (!"Admins".equals(role.getName())) {
						role.setAssignedFunctions(assignedFunctions);
					} else {
						List<Function> allFunc = FunctionDAO.getInstance().findAll();
						role.setAssignedFunctions(allFunc);
					}
					RoleDAO.getInstance().save(role);
				}
			}
		}

		// 删除所有现有用户
		List<? extends IUser> users = getAllUsers();
		// Existing users are removed only at this point, after groups, functions and roles have
		// been rewritten.
		UserDAO.getInstance().deleteAll(users);
		// 导入用户
		Element elemUsers = XmlUtility.getChildElementByTagName(parentElem, "users");
		if (elemUsers != null) {
			NodeList userList = elemUsers.getElementsByTagName("user");
			if (userList != null && userList.getLength() > 0) {
				for (int i = 0; i < userList.getLength(); i++) {
					Element elemUser = (Element) userList.item(i);

					User user = new User();
					user.setId(elemUser.getAttribute("id"));
					user.setName(elemUser.getAttribute("name"));
					user.setAlias(elemUser.getAttribute("alias"));
					user.setDesc(elemUser.getAttribute("desc"));
					user.setEnabled(elemUser.getAttribute("isenabled"));
					user.setPassword(elemUser.getAttribute("pwd"));
					
					
					//获取分配的角色
					List<Role> assignedRoles = new ArrayList<Role>();
					// Role ids that no longer resolve are dropped, so a user may end up with fewer
					// roles than were exported.
					NodeList roleList = elemUser.getElementsByTagName("role");
					if(roleList != null){
						for(int j=0; j<roleList.getLength(); j++){
							Element elemRole = (Element)roleList.item(j);
							String assignedRoleId = elemRole.getAttribute("id");
							Role role = getRoleById(assignedRoleId);
							
							if(role != null){
								assignedRoles.add(role);
							}
						}
					}
					user.setAssignedRoles(assignedRoles);
					
					UserDAO.getInstance().save(user);
				}
			}
		}

		//导入GroupExp
		Element elemGroupExps = XmlUtility.getChildElementByTagName(parentElem, "groupexps");
		if(elemGroupExps != null){
			NodeList groupExpList = elemGroupExps.getElementsByTagName("gexp");
			if(groupExpList != null && groupExpList.getLength() > 0 ){
				for(int i=0; i<groupExpList.getLength(); i++){
					Element elemGroupExp = (Element)groupExpList.item(i);
					
					GroupExp groupExp = new GroupExp();
					groupExp.setId(elemGroupExp.getAttribute("id"));
					groupExp.setType(elemGroupExp.getAttribute("type"));
					groupExp.setGroupid(elemGroupExp.getAttribute("groupid"));
					groupExp.setUserid(elemGroupExp.getAttribute("userid"));
					groupExp.setOperate(elemGroupExp.getAttribute("operate"));
					
					GroupExpDAO.getInstance().save(groupExp);
				}
			}			
		}
		// 导入组属性
		Element elemGroupAttrs = XmlUtility.getChildElementByTagName(parentElem, "groupattrs");
		if (elemGroupAttrs != null) {
			NodeList groupAttrList = elemGroupAttrs
					.getElementsByTagName("gattr");
			if (groupAttrList != null && groupAttrList.getLength() > 0) {
				for (int i = 0; i < groupAttrList.getLength(); i++) {
					Element elemGroupAttr = (Element) groupAttrList.item(i);

					GroupAttribute groupAttr = new GroupAttribute();
					groupAttr.setGroupId(elemGroupAttr
							.getAttribute("groupid"));
					groupAttr.setKey(elemGroupAttr.getAttribute("key"));
					groupAttr.setValue(elemGroupAttr.getAttribute("value"));
					groupAttr.setLongValue(elemGroupAttr
							.getAttribute("longvalue"));
					GroupAttributeDAO.getInstance().save(groupAttr);
				}
			}
		}

		//导入用户属性
		Element elemUserAttrs = XmlUtility.getChildElementByTagName(parentElem, "userattrs");
		if(elemUserAttrs != null){
			NodeList userAttrList = elemUserAttrs.getElementsByTagName("uattr");
			if(userAttrList != null && userAttrList.getLength() > 0){
				for(int i=0; i<userAttrList.getLength(); i++){
					Element elemUserAttr = (Element)userAttrList.item(i);
					
					UserAttribute userAttr = new UserAttribute();
					userAttr.setUserId(elemUserAttr.getAttribute("userid"));
					userAttr.setKey(elemUserAttr.getAttribute("key"));
					userAttr.setValue(elemUserAttr.getAttribute("value"));
					userAttr.setLongValue(elemUserAttr.getAttribute("longvalue"));
					
					UserAttributeDAO.getInstance().save(userAttr);
				}
			}
		}
		
		//导入用户和组的关联关系、角色和组的关联关系
		for(String groupId : groupElems.keySet()){
			Element elemGroup = groupElems.get(groupId);
			Group group = getGroupById(groupId);
			
			//角色和组的关联关系
			NodeList groupToRoleList = elemGroup.getElementsByTagName("gtr");
			if(groupToRoleList != null){
				for(int i=0; i<groupToRoleList.getLength(); i++){
					Element elemGroupToRole = (Element)groupToRoleList.item(i);
					
					GroupToRole gtRole = new GroupToRole();
					gtRole.setId(elemGroupToRole.getAttribute("id"));
					// Only the exact string "1" counts as true; any other value, including an
					// empty one, is stored as false.
					gtRole.setDescend("1".equals(elemGroupToRole.getAttribute("isdescend")));
					
					String roleId = elemGroupToRole.getAttribute("roleid");
					Role role = getRoleById(roleId);
					gtRole.setRole(role);
					gtRole.setGroup(group);
					
					GroupToRoleDAO.getInstance().save(gtRole);
				}
			}
			
			//用户和组的关联关系
			NodeList groupToUserList = elemGroup.getElementsByTagName("gtu");
			if(groupToUserList != null){
				for(int i=0; i<groupToUserList.getLength(); i++){
					Element elemGroupToUser = (Element)groupToUserList.item(i);
					
					GroupToUser gtUser = new GroupToUser();
					gtUser.setId(elemGroupToUser.getAttribute("id"));
					gtUser.setDefault(("1".equals(elemGroupToUser.getAttribute("isdefault"))));
					
					String userId = elemGroupToUser.getAttribute("userid");
					User user = getUserById(userId);
					gtUser.setUser(user);
					gtUser.setGroup(group);
					
					GroupToUserDAO.getInstance().save(gtUser);
				}
			}
			
			
		}

		// 清除缓存
		clearCache();
	}

	/**
	 * 通过反射获取CompositeModule单例
	 */
	public static Object getCompositeModule() throws Exception {
		// Loaded by name, so a missing class shows up as ClassNotFoundException at call time
		// rather than at compile time.
		Class cls = Class.forName("quararix.composite.CompositeModule");
		Method getInstanceMethod = cls.getMethod("getInstance");
		// getInstance is called as a static method, with null as the target.
		Object module = getInstanceMethod.invoke(null, new Class[0]);
		return module;
	}
}
