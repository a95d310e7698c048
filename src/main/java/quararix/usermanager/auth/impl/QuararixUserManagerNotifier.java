/*
 * Mirrors user, group and role changes made in the local user manager onto a remote permission
 * service reached through a SOAP client. config must run first. It reads the server address,
 * credentials and service name from an XML resource, opens the SOAP connection and logs the admin
 * account in, which sets sc and manager for every later call. Each notification method checks the
 * remote state through manager, looks up local users, groups and roles in the shared
 * UserManagerModule singleton, and then issues the matching remote add, delete or update calls.
 * The local role name "Admins" is sent to the remote side as "FBISysAdmin", and the reverse
 * mapping is applied when remote role lists are read back, so the role diffs compare local names.
 */
package quararix.usermanager.auth.impl;

import com.fenet.serverapi.manager.UserManager;
import com.fenet.serverapi.soapclient.SoapClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.UserManagerModule;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.usermanager.auth.RoleInfo;

public class QuararixUserManagerNotifier implements IUserManagerNotifier {

	private final static Logger log = Logger.getLogger(QuararixUserManagerNotifier.class);

	/**
	 * Both stay null until config runs, and every notification method dereferences manager, so
	 * calling one before config throws NullPointerException.
	 */
	private SoapClientManager sc = null;
	private UserManager manager = null;
	/**
	 * Captured once at construction; all local lookups of users, groups, roles and departments go
	 * through this one instance.
	 */
	private UserManagerModule userManagerModule = UserManagerModule.getInstance();
	
	public QuararixUserManagerNotifier(){
	}

	@Override
	public void config(ServletContext ctx) throws IOException {
		InputStream is = ctx.getResourceAsStream("/WEB-INF/bi3-notifier-config.xml");
		// init both parses the settings and connects and logs in, so once config returns normally
		// manager is ready for use.
		init(is);
		is.close();
	}
	
	private void init(InputStream is) throws IOException{
		// These defaults stay in effect for any setting whose element has no text child: empty
		// strings, and port 0.
		String server = "", name = "", password = "", serviceName = "", encoding = "";
		int port = 0;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			
			// Each setting takes the node value of the first child of the first element with that
			// tag name; for example, <port>8080</port> gives port 8080, and an empty element keeps
			// the default.
			NodeList nl = doc.getElementsByTagName("server");
			Node node0 = nl.item(0);
			if (node0.getFirstChild() != null) {
				server = node0.getFirstChild().getNodeValue();
			}
			
			nl = doc.getElementsByTagName("port");
			Node node1 = nl.item(0);
			if (node1.getFirstChild() != null) {
				// Non-numeric text makes parseInt throw NumberFormatException, which neither catch
				// below handles, so it propagates out of config.
				port = Integer.parseInt(node1.getFirstChild().getNodeValue());
			}
			
			nl = doc.getElementsByTagName("name");
			Node node2 = nl.item(0);
			if (node2.getFirstChild() != null) {
				name = node2.getFirstChild().getNodeValue();
			}
			
			nl = doc.getElementsByTagName("password");
			Node node3 = nl.item(0);
			if (node3.getFirstChild() != null) {
				password = node3.getFirstChild().getNodeValue();
			}
			
			nl = doc.getElementsByTagName("serviceName");
			Node node4 = nl.item(0);
			if (node4.getFirstChild() != null) {
				serviceName = node4.getFirstChild().getNodeValue();
			}
			
			nl = doc.getElementsByTagName("encoding");
		} catch (ParserConfigurationException e) {
			// Parse failures are only logged, and execution still goes on to the connection step
			// with whatever values were read so far, possibly all defaults.
			log.error(e.getMessage());
		} catch (SAXException e) {
			log.error(e.getMessage());
		}
		
		try {
			// 创建一个SoapClientManager,连接到Web Service服务器
			sc = new SoapClientManager();
			// The connection is opened before UserManager is built around it, and login comes last
			// because the later remote calls rely on the stored admin account.
			sc.webServiceConInit(server, port, serviceName, encoding);

			// 创建一个权限管理对象
			manager = new UserManager(sc);
			// 在权限管理对象中写入权限管理员帐号与密码
			manager.login(name, password);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// any other connection or login failure reaches the caller too, as an IOException
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * 递归获取组本身及其在权限系统中尚不存在的上级用户组
	 * @param groupId 组ID
	 * @return 组名列表，从当前组开始逐级向上
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	public List<String> getParentGroupsRecursively(String groupId) throws IOException, UnsupportedOperationException {		
		// The result starts with this group's own name and is followed by ancestor names for as
		// long as the parent is missing remotely. Recursion stops at the first parent that already
		// exists remotely, at the "DEPARTMENT" id, or when no parent is found. Example: for a
		// local chain DEPARTMENT > A > B in which only the top group exists remotely, calling with
		// B yields [B, A].
		String groupName = userManagerModule.getGroupById(groupId).getName();
		List<String> result = new ArrayList<String>();
		result.add(groupName);
		
		String parentGroupId = "";
		String parentGroupName = "";
		// The group with id "DEPARTMENT" is treated as the top, so its parent is not looked up,
		// parentGroupName stays empty and the recursion ends.
		if (!groupId.equals("DEPARTMENT"))
		{
			IGroup parentGroup = userManagerModule.getParentGroup(groupId);
			if (parentGroup != null)
			{
				parentGroupId = parentGroup.getId();
				parentGroupName = parentGroup.getName();
			}
		}
		try {
			// isUserGroupExist runs first, even for an empty name; the empty-name test only
			// decides whether to recurse.
			if (!manager.isUserGroupExist(parentGroupName) && !parentGroupName.equals("")) {
				result.addAll(getParentGroupsRecursively(parentGroupId));
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other failure, whether in the existence check or in deeper recursion, is logged,
			// and the list built at this level is returned as it is.
			log.error(e.getMessage());
		}		
		return result;
	}
	
	/**
	 * 创建用户组列表中的各个组
	 * @param groupNameList 组名列表，从列表末尾开始创建
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	public void createGroups(List<String> groupNameList) throws IOException, UnsupportedOperationException {
		try {
			// The walk goes from the end because getParentGroupsRecursively lists the child first.
			// Creating the topmost missing group first lets each later addUserGroup name a parent
			// that already exists remotely. Names with no local group, and non-top groups whose
			// local parent is not found, are skipped.
			for (int i = groupNameList.size() - 1; i >= 0; i--) {
				IGroup group = userManagerModule.getGroupByName(groupNameList.get(i));
				if (group != null)
				{
					// The top-level group is created with an empty parent name, and every other
					// group is attached under its local parent's name.
					if (group.getId().equals("DEPARTMENT"))
					{
						manager.addUserGroup(groupNameList.get(i), "");
					}
					else
					{
						IGroup pgroup = userManagerModule.getParentGroup(group.getId());
						if (pgroup != null)
						{
							manager.addUserGroup(groupNameList.get(i), pgroup.getName());
						}
					}
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// A non-IO failure is logged and ends the loop, so the groups after the failing one
			// are not created.
			log.error(e.getMessage());
		}
		return;
	}
	
	/**
	 * 删除指定用户，不管用户名是否存在
	 * @param name 用户名
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void deleteUser(String name) throws IOException, UnsupportedOperationException {
		try {
			// The existence check makes deleting an unknown name a no-op; an IOException reaches
			// the caller, and other failures are only logged.
			if (manager.isUserExist(name)) {
				manager.delUser(name);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		return;
	}

	/**
	 * 修改指定用户的密码
	 * @param userName 用户名
	 * @param password 密码
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void passwordChanged(String userName, String password) throws IOException, UnsupportedOperationException {
		try {
			// Users the remote service does not know are skipped, so the new password is not sent
			// for them.
			if (manager.isUserExist(userName)) {
				manager.changePassword(userName, password);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * 为指定用户分配指定角色列表
	 * @param name 用户名
	 * @param beforeRoles 分配前的角色列表
	 * @param afterRoles 分配后的角色列表
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void assignRolesToUser(String name, List<IRole> beforeRoles, List<IRole> afterRoles) throws Exception {
		// Returns without doing anything for users the remote service does not know. Otherwise the
		// user's current remote roles are diffed against afterRoles: matched names are removed
		// from lst, unmatched roles go into roles to be added, and whatever stays in lst is
		// revoked. Example: remote {Users, Admins} with afterRoles {Admins, Editors} gives roles
		// [Editors] and leaves lst [Users] to be removed.
		if (!manager.isUserExist(name)) return;
		
		List<RoleInfo> lst = getRoleListByUser(name);
		List<IRole> roles = new ArrayList<IRole>();
		String roleName = "";		
		for (IRole role : afterRoles) {
			boolean finded = false;
			for (RoleInfo inf : lst) {
				roleName = role.getName();
				// The match ignores case. Breaking right after lst.remove ends the for-each over
				// lst, so the iteration never resumes on the changed list, which would throw
				// ConcurrentModificationException.
				if (roleName.equalsIgnoreCase(inf.getName())) {
					lst.remove(inf);
					finded = true;
					break;
				}
			}
			if (!finded) {
				// Here the alias is passed both as the alias and as the description of the new
				// role.
				if (!manager.isRoleExist(role.getName())) {
					//如果改角色不存在，则创建
					createRole(role.getName(), role.getAlias(), role.getAlias());
				}
				roles.add(role);
			}
		}
		
		try {
			// 为指定用户添加新的角色
			for (IRole role : roles) {
				if (role != null)
				{
					roleName = role.getName();
					// The Admins-to-FBISysAdmin mapping happens before both the remote add and the
					// GroupAdmins test below.
					if (roleName.equals("Admins") ) {
						roleName = "FBISysAdmin";
					}
					manager.addUserToRole(name, roleName);
					//org admins
					if (roleName.equals("GroupAdmins"))
					{
						// Granting "GroupAdmins" also puts the user into their default department
						// group remotely with the flag true, and revoking it below passes false;
						// with no local user or no default department, only the role itself
						// changes.
						IUser user = userManagerModule.getUserByName(name);
						IDepartment defaultGroup = null;
						if (user != null)
						{
							 defaultGroup = userManagerModule.getDefaultDepartment(user.getId());
						}
						if (defaultGroup != null)
						{
							manager.setUserInGroup(name, defaultGroup.getName(), true);
						}
					}
				}
			}
			// 删除已经取消的角色
			for (RoleInfo inf : lst) {
				roleName = inf.getName();
				if (roleName.equals("Admins") ) {
					roleName = "FBISysAdmin";
				}
				//org admins
				if (roleName.equals("GroupAdmins"))
				{
					IUser user = userManagerModule.getUserByName(name);
					IDepartment defaultGroup = null;
					if (user != null)
					{
						 defaultGroup = userManagerModule.getDefaultDepartment(user.getId());
					}
					if (defaultGroup != null)
					{
						manager.setUserInGroup(name, defaultGroup.getName(), false);
					}
				}
				// Each revoke runs after the same name mapping and after the GroupAdmins group
				// change.
				manager.delUserFromRole(name, roleName);
			}
		} catch (Exception e) {
			// Any failure while adding or revoking is logged and skips the rest of both loops;
			// failures in the diff phase above propagate to the caller instead.
			log.error(e.getMessage());
		}
	}

	/**
	 * Applies the same diff as assignRolesToUser, but it resolves role ids through the local
	 * module and revokes nothing. Roles the user already holds remotely are skipped, and the rest
	 * are created remotely if missing and then added. assignUsersToRole calls it with a
	 * single-element list.
	 */
	public void addRolesToUser(String name, List<String> roleList) throws Exception {
		if (!manager.isUserExist(name)) return;
		
		List<RoleInfo> lst = getRoleListByUser(name);
		List<IRole> roles = new ArrayList<IRole>();
		String roleName = "";		
		for (String id : roleList) {
			IRole role = userManagerModule.getRoleById(id);
			boolean finded = false;
			for (RoleInfo inf : lst) {
				roleName = role.getName();
				if (roleName.equalsIgnoreCase(inf.getName())) {
					lst.remove(inf);
					finded = true;
					break;
				}
			}
			if (!finded) {
				if (!manager.isRoleExist(role.getName())) {
					//如果改角色不存在，则创建
					createRole(role.getName(), role.getAlias(), role.getAlias());
				}
				roles.add(role);
			}
		}
		
		try {
			// 为指定用户添加新的角色
			for (IRole role : roles) {
				if (role != null)
				{
					roleName = role.getName();
					if (roleName.equals("Admins") ) {
						roleName = "FBISysAdmin";
					}
					manager.addUserToRole(name, roleName);
					//org admins
					if (roleName.equals("GroupAdmins"))
					{
						IUser user = userManagerModule.getUserByName(name);
						IDepartment defaultGroup = null;
						if (user != null)
						{
							 defaultGroup = userManagerModule.getDefaultDepartment(user.getId());
						}
						if (defaultGroup != null)
						{
							manager.setUserInGroup(name, defaultGroup.getName(), true);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	@Override
	public void assignUsersToRole(String name, List<String> userIdList) throws Exception {
		// Brings the remote holders of this role into line with userIdList. It first adds the role
		// to each listed user known remotely, then reads every remote holder of the role and
		// removes those whose local id is not in the list. If the role is missing remotely and
		// unknown locally, nothing is done.
		IRole role = userManagerModule.getRoleByName(name);
		if (!manager.isRoleExist(name)) {
			if (role == null) return;
			createRole(name, role.getAlias(), role.getDesc());
		}
		List<String> rolesList = new ArrayList<String>();
		rolesList.add(role.getId());
		for (String userId : userIdList) {
			IUser user = userManagerModule.getUserById(userId);
			if (manager.isUserExist(user.getName())) {
				// The rename sits inside the loop, so it takes effect only once a listed user
				// exists remotely; from then on name stays "FBISysAdmin" for getUsersByRole and
				// delUserFromRole below.
				if (name.equals("Admins") ) {
					name = "FBISysAdmin";
				}
				//org admins
				if (name.equals("GroupAdmins"))
				{
					IDepartment defaultGroup = null;
					if (user != null)
					{
						 defaultGroup = userManagerModule.getDefaultDepartment(userId);
					}
					if (defaultGroup != null)
					{
						manager.setUserInGroup(user.getName(), defaultGroup.getName(), true);
					}
				}
				// addRolesToUser reads the user's remote roles again and skips the add when the
				// role is already held.
				addRolesToUser(user.getName(), rolesList);
			}
		}
		// The values are read as arrays of user ids, and each element that parses as an int is
		// looked up in turn.
		Hashtable userList = manager.getUsersByRole(name);
		Set<Map.Entry<String, String[]>> set = userList.entrySet();
		for (Map.Entry<String, String[]> entry : set) {
			String[] value = entry.getValue();
			for (int i = 0; i<value.length; i++) {
				boolean flag = true;
				int id = 0;
				try {
				   // Non-numeric elements set flag to false and are skipped without a remote
				   // lookup.
				   id = Integer.parseInt(value[i]);
				}  catch (Exception e) {
					flag = false;
				}
				if (flag) {
					// u[0] serves as the user name for both the local lookup and the remote
					// removal.
					String[] u = manager.getUserInfo(id);  
					IUser delU = userManagerModule.getUserByName(u[0]);
					// The "system" account and users unknown locally are never removed from the
					// role.
					if (delU != null && !u[0].equals("system")) {
						if (!userIdList.contains(delU.getId())) {
							manager.delUserFromRole(u[0], name);
							if (name.equals("GroupAdmins"))
							{
								IDepartment defaultGroup = null;
								defaultGroup = userManagerModule.getDefaultDepartment(delU.getId());
								if (defaultGroup != null)
								{
									manager.setUserInGroup(u[0], defaultGroup.getName(), false);
								}
							}
						}
					}
				}
			}  
		}
	}
	/**
	 * 为指定用户分配到指定组列表中的第一个组
	 * @param name 用户名
	 * @param groupNameList 指定组列表
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void assignGroupsToUser(String name, List<String> groupNameList) throws Exception {
		// Only the first name in groupNameList is used, and an empty list makes get(0) throw
		// IndexOutOfBoundsException. A group missing remotely is created directly under its local
		// parent, without the ancestor chain that createGroup builds.
		if (!manager.isUserExist(name)) return;
		
		String groupName = groupNameList.get(0);
		if (!manager.isUserGroupExist(groupName)) {
			IGroup group = userManagerModule.getGroupByName(groupName);
			if (group != null)
			{
				if (group.getId().equals("DEPARTMENT"))
				{
					manager.addUserGroup(groupName, "");
				}
				else
				{
					IGroup pgroup = userManagerModule.getParentGroup(group.getId());
					if (pgroup != null)
					{
						manager.addUserGroup(groupName, pgroup.getName());
					}
				}
			}
		}
		try {
			// Membership errors are only logged, while errors from the existence checks and group
			// creation above propagate.
			manager.setUserInGroup(name, groupName, false);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 创建用户组
	 * @param parentGroupId 上级组ID
	 * @param name 用户组名
	 * @param desc 描述
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void createGroup(String parentGroupId, String name, String alias, String desc, String depCode
	) throws IOException, UnsupportedOperationException {
		try {
			// When the parent is missing remotely, the parent and every missing ancestor are
			// created top-down first, so the new group can be attached under the parent's name.
			IGroup parentGroup = userManagerModule.getGroupById(parentGroupId);
			if (parentGroup != null && !manager.isUserGroupExist(parentGroup.getName())) {
				//中间逐层级建立用户组
				List<String> pgroupNameList = getParentGroupsRecursively(parentGroupId);
				createGroups(pgroupNameList);
			}
			// With no local parent found, getName throws a NullPointerException that the generic
			// catch logs, and no group is created.
			manager.addUserGroup(name, parentGroup.getName());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * 删除组，不管组名是否存在
	 * @param name 组名
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void deleteGroup(String name) throws IOException, UnsupportedOperationException {
		try {
			// There is no existence check: the remote delete is sent for any name, and non-IO
			// errors are only logged.
			manager.delUserGroup(name);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * 修改指定组的信息，此处不做处理
	 * @param groupId 用户组ID
	 * @param groupName 用户组名
	 * @param groupAlias 用户组代号
	 * @param desc 描述
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void updateGroup(String groupId, String groupName, String groupAlias, String desc, String depCode
	) throws IOException, UnsupportedOperationException {
		
	}
	
	/**
	 * 为指定用户组分配指定角色列表
	 * @param name 用户组名
	 * @param roleList 角色列表，每项的第一个元素为角色ID
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void assignRolesToGroup(String name, List<List<String>> roleList) throws Exception {
		// Applies the same diff as assignRolesToUser to a group's remote roles, with the first
		// element of each roleList entry taken as a local role id. Roles with no match are created
		// if needed and granted, and leftovers are revoked. No department membership changes here.
		if (!manager.isUserGroupExist(name)) return;
		
		List<RoleInfo> lst = getRoleListByGroup(name);
		List<IRole> roles = new ArrayList<IRole>();
		String roleName = "";
		for (List vlst : roleList) {
			IRole role = userManagerModule.getRoleById(vlst.get(0).toString());
			roleName=role.getName();
			boolean finded = false;
			for (RoleInfo inf : lst) {
				if (roleName.equalsIgnoreCase(inf.getName())) {
					lst.remove(inf);
					finded = true;
					break;
				}
			}
			if (!finded) {
				if (!manager.isRoleExist(roleName)) {
					//如果改角色不存在，则创建
					createRole(roleName, role.getAlias(), role.getDesc());
				}
				roles.add(role);
			}
		}
		
		try {
			// 为指定用户组添加新的角色
			for (IRole role : roles) {
				if (role != null) {
					roleName = role.getName();
					if (roleName.equals("Admins") ) {
						roleName = "FBISysAdmin";
					}
					manager.addUserGroupToRole(name, roleName);
				}
			}
			// 删除已经取消的角色
			for (RoleInfo inf : lst) {
				roleName = inf.getName();
				if (roleName.equals("Admins") ) {
					roleName = "FBISysAdmin";
				}

				manager.delUserGroupFromRole(name, roleName);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 创建角色
	 * @param name 角色名
	 * @param alias 角色代号
	 * @param desc 描述
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void createRole(String name, String alias, String desc
	) throws IOException, UnsupportedOperationException {
		try {
			 // IOException reaches the caller, and any other exception is only logged, as in the
			 // other notification methods.
			 manager.addRole(name, desc);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	@Override
	public void deleteRole(String name) throws IOException, UnsupportedOperationException {
		try {
			 manager.delRole(name);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	/**
	 * 修改角色
	 * @param name 角色名
	 * @param alias 角色代号
	 * @param desc 描述
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void updateRole(String name, String alias, String desc
	) throws IOException, UnsupportedOperationException {
		try {
			 manager.updateRoleInfo(name, name, alias);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 根据组名获得组所拥有的角色列表
	 * @param groupName 组名
	 * @return 角色列表
	 */
	private List<RoleInfo> getRoleListByGroup(String groupName) {
		// Converts the remote role table into RoleInfo entries, using elements 1 and 2 of each
		// value array as name and description. "FBISysAdmin" is mapped back to "Admins" so the
		// diff methods compare local names. The order follows Hashtable key enumeration, and on
		// any failure the entries built so far are returned, possibly none.
		List<RoleInfo> l = new ArrayList<RoleInfo>();
		try {
			Hashtable<String, String[]> h = manager.getAllRolesByGroup(groupName);
			Enumeration<String> enumModigy = h.keys();
			while (enumModigy.hasMoreElements()) {
				String key = enumModigy.nextElement();
				String obj[] = h.get(key);// 角色信息
				String name = obj[1];
				String desc = obj[2];
				if (name.equals("FBISysAdmin") ) {
					name = "Admins";
				}
				RoleInfo roleInfo = new RoleInfo(name, name, desc);
				l.add(roleInfo);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return l;
	}

	/**
	 * 根据用户名获得用户所拥有的角色列表
	 * @param userName 用户名
	 * @return 角色列表
	 */
	private List<RoleInfo> getRoleListByUser(String userName) {
		// Does the same conversion as getRoleListByGroup for one user's remote roles; callers
		// remove matched entries from the returned list while diffing.
		List<RoleInfo> l = new ArrayList<RoleInfo>();
		try {
			Hashtable<String, String[]> h = manager.getRolesByUser(userName);
			Enumeration<String> enumModigy = h.keys();
			while (enumModigy.hasMoreElements()) {
				String key = enumModigy.nextElement();
				String obj[] = h.get(key);// 角色信息
				String name = obj[1];
				String desc = obj[2];
				if (name.equals("FBISysAdmin") ) {
					name = "Admins";
				}
				RoleInfo roleInfo = new RoleInfo(name, name, desc);
				l.add(roleInfo);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return l;
	}

	/**
	 * 添加用户
	 * @param jsonObjStr 用户信息的JSON字符串
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void createUser(String jsonObjStr) throws IOException, UnsupportedOperationException {
		JSONObject jsonObj = null;
        try{
        	jsonObj = JSONObject.fromString(jsonObjStr);
        }catch(Exception e){
        	// Malformed JSON makes the method return without contacting the service.
        	return;
        }
        
        String groupId = jsonObj.optString("groupId");//用户组ID
        String userName = jsonObj.optString("name");
        String desc = jsonObj.optString("desc");
        String password = jsonObj.optString("password");
		try {
			// A user who already exists remotely is left untouched. Otherwise the user's group
			// chain is created top-down if missing, then the user is created and placed in that
			// group.
			if (!manager.isUserExist(userName)) {
				//创建用户组
				String groupName = "";
				IGroup group = userManagerModule.getGroupById(groupId);
				if (group != null)
				{
					groupName = group.getName();
					
				}
				if (!manager.isUserGroupExist(groupName))
				{
					//中间逐层级建立用户组
					List<String> pgroupNameList = getParentGroupsRecursively(groupId);
					createGroups(pgroupNameList);
				}
				// 创建用户
				manager.newUser(userName, password, desc);
				//为用户添加组
				manager.setUserInGroup(userName, groupName, false);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return;
	}

	/**
	 * 更新用户
	 * @param jsonObjStr 用户信息的JSON字符串
	 * @throws IOException 连接配置有误
	 * @throws UnsupportedOperationException 不支持此操作
	 */
	@Override
	public void updateUser(String jsonObjStr) throws IOException, UnsupportedOperationException {
		JSONObject jsonObj = null;
        try{
        	jsonObj = JSONObject.fromString(jsonObjStr);
        }catch(Exception e){
        	return;
        }
        
        String userName = jsonObj.optString("name");
        String desc = jsonObj.optString("desc");
        // A missing or JSON null password (not changed) keeps the password stored by the service.
        String password = JSONNull.getInstance().equals(jsonObj.opt("password")) ? null : jsonObj.optString("password");
		try {
			if (manager.isUserExist(userName)) {
				if (password == null)
				{
					// With no new password given, the stored one is read back from element 1 of
					// the user info and sent again, because updateUserInfo takes a password along
					// with the description; a null info ends the update.
					String[] userInfo = manager.getUserInfo(userName);
					if (userInfo == null) return;
					password = userInfo[1];
				}
				manager.updateUserInfo(userName, userName, password, desc);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return;
	}

	//改变用户组层级，此处不做处理
	@Override
	public void moveGroup(String groupId, String groupName,
			String toGroupId, String toGroupName) {
		
	}
	
}
