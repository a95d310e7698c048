/*
 * Implements the security service: login, admin user switching, function-access checks and
 * role-to-function assignment. Each of these acts on the current session through the
 * UserManagerModule singleton's state module. login chooses between an external IAuthentication
 * class and the local user store, based on the configured default encrypt type. Every successful
 * login path sets the current user and then picks the current department from the user's
 * departments in the current hierarchy. For externally validated users, loginAuth first copies the
 * user, groups and roles reported by the authentication into the local store under the ADMIN
 * identity, then commits.
 */
package quararix.usermanager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.net.sf.json.JSONObject;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IUser;
import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IAuthentication;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;
import quararix.usermanager.auth.UserNotExistException;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValidationType;

public class SecurityServiceImpl implements SecurityService {

	private final static Logger log = Logger.getLogger(SecurityServiceImpl.class);

	/**
	 * Created by the first getAuth call and reused by every later call on this instance.
	 */
	private IAuthentication auth;
	
	/**
	 * Module singleton taken when the instance is created; supplies the state module (session,
	 * request, current user), configuration, DAO commit/rollback and user/group lookups.
	 */
	private UserManagerModule userManagerModule = UserManagerModule.getInstance();

	@Override
	public List<Function> getAllFunctions() {
		return FunctionDAO.getInstance().findAll();
	}

	@Override
	public List<Function> getFunctionsByRoleId(String roleId) {
		// An unknown role id raises NOT_EXIST_ROLE instead of yielding an empty list.
		Role role = RoleDAO.getInstance().load(roleId);
		if (role == null)
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
		return role.getAssignedFunctions();
	}

	@Override
	public boolean isFuncTypeAccessible(String type) {
		// Checked before the request is read, so a caller with no logged-in user gets
		// USER_NOT_LOGIN and nothing is cached.
		IUser user = userManagerModule.getStateModule().getCurrentUser();
		if(user == null)
			throw new QuararixException(UserManagerErrorCode.USER_NOT_LOGIN);
		String userId = user.getId();
		HttpServletRequest req = userManagerModule.getStateModule().getRequest();
		// result is cached per request, user and function type
		String key = "REQ_ATTR_FUNCTYPEACCESSIBLE_" + userId + "_" + type;
		boolean flag = false;
		// Example: user "u1" asking for type "report" uses key
		// REQ_ATTR_FUNCTYPEACCESSIBLE_u1_report; a second call in the same request reads the
		// stored Boolean instead of recomputing it.
		Boolean reqAttr = (Boolean) req.getAttribute(key);
		if (reqAttr == null) {
			flag = isFuncTypeAccessibleInner(type);
			req.setAttribute(key, new Boolean(flag));
		} else {
			flag = reqAttr.booleanValue();
		}
		return flag;
	}
	
	@Override
	public boolean isFunctionInV8Mode() {
		String key = "FUNCTION_IN_V8_MODE";
		String funcInV8 = userManagerModule.getSystemConfigService().getValue(key);
		// Only the exact string "true" enables the mode; a missing value or "TRUE" gives false.
		return "true".equals(funcInV8);
	}
	
	/**
	 * Decides in a fixed order: an installed function-auth plugin answers alone, otherwise admins
	 * get true, otherwise the user's functions are matched against the type or its compat ids.
	 */
	public boolean isFuncTypeAccessibleInner(String type){

		if(userManagerModule.getStateModule().getCurrentUser() == null)
			throw new QuararixException(UserManagerErrorCode.USER_NOT_LOGIN);
			// When a function auth is configured, its answer is final and the local admin and
			// function checks are skipped.
			if(userManagerModule.getFunctionAuth() != null)
				return userManagerModule.getFunctionAuth().isFuncTypeAccessible(userManagerModule.getCurrentUser().getId(),type);
			UserBO userBO = new UserBO(((User)userManagerModule.getStateModule().getCurrentUser()));
			if(userBO.isAdmin())
				return true;
			Collection<Function> funcList = userBO.getFuncList();
			if(funcList == null)
				return false;
			// By default the function type is itself the only function id to look for.
			List<String> funcIds = Arrays.asList( type);
			// outside V8 mode a function type may map to several '|'-separated function ids
			if(!isFunctionInV8Mode() && userManagerModule.getCompatV8FuncIds().containsKey(type)){
				String funcId = userManagerModule.getCompatV8FuncIds().get(type);
				// Example: a compat entry "report" -> "f1|f2" gives ids [f1, f2], and access is
				// granted if any of the user's functions has id f1 or f2; the pipe is escaped
				// because split takes a regular expression.
				funcIds = Arrays.asList( funcId.split("\\|")  );
			}
			for (Function func : funcList) {
				if(funcIds.contains(func.getId()))
					return true;
			}
			return false;
	}
	
	@Override
	public boolean login(String username, String password) {
		// Locking on the session makes concurrent logins from one session run one at a time; a
		// later one finds isLogged true and returns true without checking its credentials.
		synchronized (userManagerModule.getStateModule().getSession()) {
			if (userManagerModule.isLogged())
				return true;	
			boolean loginSucceed = false;		
			// Exactly CLASS (case-sensitive) routes to the external authentication class; any
			// other value uses the local user table.
			if (userManagerModule.getUserManagerConfig().getDefaultEncryptType()
					.equals(ValidationType.CLASS.toString()))			
				loginSucceed = loginAuth(username, password);
			else
				loginSucceed = loginDB(username, password);
	
			// 登录成功后,记录登录信息至日志
			if (loginSucceed) {
				IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
				String remoteAddr = stateModule.getRemoteAddr();
				stateModule.setRemoteAddr(remoteAddr);
				// Name and password are stored twice, under capitalized and lower-case keys.
				stateModule.setSessionAttribute("User", username);
				stateModule.setSessionAttribute("Password", password);
				
				stateModule.setSessionAttribute("user", username);
				stateModule.setSessionAttribute("password", password);
				
				JSONObject jObj = new JSONObject();
				String userAgent = stateModule.getRequest().getHeader("User-Agent") ;
				userAgent = userAgent == null?"":userAgent.toLowerCase();
				String client = "unknown";
				// The first matching substring wins, in this order, on the lower-cased agent: an
				// Android agent containing "linux; android" yields ANDROID because android is
				// tested before linux, and an iPad agent containing "mac os x" yields IPAD.
				if(userAgent.contains("window"))
					client = "PC";
				else if(userAgent.contains("darwin"))
					client = "IPAD";
				else if(userAgent.contains("ipad"))
					client = "IPAD";
				else if(userAgent.contains("ipod"))
					client = "IPOD";
				else if(userAgent.contains("iphone"))
					client = "IPHONE";
				else if(userAgent.contains("excel"))
					client = "EXCEL";
				else if(userAgent.contains("word"))
					client = "WORD";
				else if(userAgent.contains("android") || userAgent.contains("okhttp"))		
					client = "ANDROID";
				else if(userAgent.contains("mac os x"))		
					client = "MAC";
				else if(userAgent.toLowerCase().contains("linux"))		
					client = "LINUX";
				jObj.put("client", client); 
	
				jObj.put("useragent", userAgent); 
				jObj.put("remoteAddr",remoteAddr);
				// The login log entry is a JSON text with client, lower-cased user agent and
				// remote address.
				OperationLog.getInstance().addOperationLog(OperationType.LOGIN, jObj.toString());
			}
			return loginSucceed;
		}
	}

	/**
	 * Synchronized on this instance; replaces the role's whole function list, so a null or empty
	 * list clears it; a null, empty or unknown id aborts with NOT_EXIST_FUNCTION before the role
	 * is updated.
	 */
	@Override
	public synchronized void setFunctionsOfRole(String roleId
			, List<String> functionList) {
		  Role role = RoleDAO.getInstance().load(roleId);
		  if(role == null)
		   throw new QuararixException(UserManagerErrorCode.NOT_EXIST_ROLE);
		  List<Function> funcList = new ArrayList<Function>();
		  String rightString = "";
		  if(functionList != null && functionList.size() > 0){
		   for (String funcId : functionList) {
		  		if(funcId != null && !funcId.equals("")){
			    Function func = FunctionDAO.getInstance().load(funcId);
					if(func == null)
						throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION);
				    funcList.add(func);
				    if(rightString == ""){
				     rightString = func.getAlias()+"("+func.getName()+")";
				    }else{
				     rightString += ("," + func.getAlias()+"("+func.getName()+")");
				    }
		  		} else {
					throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION);
				}
			}
		  }	
		  role.setAssignedFunctions(funcList);
		  RoleDAO.getInstance().update(role);
		  
		  String detail = StringUtil.getLanguageValue("Role") + "ID:" +  role.getId() + ";" +  StringUtil.getLanguageValue("Alias") + ":" + role.getAlias();
		  OperationLog.getInstance().addOperationLog(OperationType.SETROLERIGHT, detail);

		  // Commits the role update and its operation log together.
		  userManagerModule.getDaoModule().doCommit();
		 }
	/**
	 * Returns false for an unknown user or wrong password; a disabled user throws before the
	 * password is tested, and a correct password with no roles throws NO_ROLE_GRANT before the
	 * current user is set.
	 */
	private  boolean loginDB(String username, String password) {
		UserBO user = UserManager.getInstance().getUserByName( username);
		if (user != null) {	
			if (!user.isEnabled()){
				throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ENABLED);	
			}	
			if (user.isPasswordValidate(password)) {
				userManagerModule.setSystemId ("DEFAULT_SYS");			
				if(user.getAllRoles().size() == 0)
				{
					throw new QuararixException(UserManagerErrorCode.NO_ROLE_GRANT);	
				}
				userManagerModule.getStateModule().setCurrentUser(user.toUser());
				List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
				if (departList != null && departList.size() > 0) {
					departList.get(0);
					// The current user has already been set above, which setCurrentDepartment
					// needs for its default-department lookup.
					setCurrentDepartment(departList);
				}
				return true;
			} 
		} 
		return false;
	}

	@Override
	public boolean switchUser(String username) {
		// Only an admin current user may switch; the target needs no password, and the session's
		// current user and department are replaced as in a login.
		UserBO userBO = new UserBO((User) userManagerModule.getStateModule().getCurrentUser());
		if (userBO.isAdmin()) {
			UserBO user = UserManager.getInstance().getUserByName(
					username);
			if (user == null)
				return false;

			userManagerModule.setSystemId ("DEFAULT_SYS");

			if (user.getAllRoles().size() == 0) {
				throw new QuararixException(UserManagerErrorCode.NO_ROLE_GRANT);
			}
			userManagerModule.getStateModule().setCurrentUser(user.toUser());
			List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user
					.getId());
			if (departList != null && departList.size() > 0) {
				departList.get(0);
				setCurrentDepartment(departList);
			}
			return true;
		}
		return false;
	}

	/**
	 * Picks the list entry whose id equals the current user's default department; if none matches,
	 * the state's department is left as it was, and only a null or empty list clears it. Entries
	 * must be Group instances, and a current user must already be set.
	 */
	private void setCurrentDepartment(List<? extends IDepartment> departList) {
		if (departList != null && departList.size() > 0) {
			for (int i = 0; i < departList.size(); i++) {
				Group depart = (Group) departList.get(i);
				if (userManagerModule.getDefaultDepartment(userManagerModule.getCurrentUser().getId())!= null&&
						depart.getId().equals(
						    userManagerModule.getDefaultDepartment(userManagerModule.getCurrentUser().getId())
									.getId())) {
					userManagerModule.getStateModule().setCurrentDepartment(depart);
				}
			}
		} else
			userManagerModule.getStateModule().setCurrentDepartment(null);
	}

	/**
	 * if loginAuth() return true
	 * means presentation user can continue the execution
	 * 
	 * This method does two things:
	 * 1.call func in auth to validate if param username and param password are true
	 * 2.fetch user info from auth and add them to Quararix
	 * 
	 * @param username
	 * @param password
	 */
	private boolean loginAuth(String username, String password) {
		// System id is set before any check, so it is set even when the login then fails.
		userManagerModule.setSystemId ("DEFAULT_SYS");	
		UserManager userMgr = UserManager.getInstance();		
		IAuthentication auth = getAuth();	
		
		// param username't style is null, login suspended here
		if(username == null)
			return false;

		// users not validated by auth log in through the Quararix database
		try {			
			// Users the authentication declines to validate fall back to the local loginDB path.
			if( !auth.shallUserValidateInAuthentication(username)) {
				return loginDB(username, password);
			} 
			
			UserInfo userInfo = null;
			
			try {
				userInfo = auth.getUser(username);
			} catch(UserNotExistException e) {
				// The authentication says the user is gone: the local copy is deleted unless built
				// in, and the login fails.
				UserBO user = userMgr.getUserByName(username);
				if(user != null) {
					// BUILTIN user will not delete
					if(!userMgr.isBuiltIn(user.getId())) {
						log.info("Auth throw UserNotExistException, try to delete user:"+username);
						userMgr.deleteUser(user.getId(), false);
					}
				}
				return false;
			}
	
			// user is found and current presentation user can log in
			if (!auth.isPasswordValidate(username, password))
				return false;
			// login success
			UserBO user = null;
			// call func in auth to get user info and add them to Quararix
			// add user in auth to Quararix or update Quararix user with this user
			if(userInfo != null) {
				user = userMgr.getUserByName(userInfo.getName());
				if(user != null) {
					String alias = null;
					String desc = null;
					alias = userInfo.getAlias();
					if (alias == null)
						alias = user.getAlias();
					desc = userInfo.getDesc();
					if (desc == null)
						desc = user.getDesc();
					// Null alias or description from the authentication fall back to the local
					// values; the local user is rewritten only when updating is enabled.
					if(userManagerModule.isEnableUpdateUser()){
						// update Quararix user
						user.update(alias, desc, userInfo.getPassword(), true);
					}
				} else{
					// Quararix does not have this user, add it
					user = userMgr.doCreateUser(userInfo.getName(), userInfo.getAlias()
							, userInfo.getDesc(), userInfo.getPassword(), "DEPARTMENT", true);
					// Each notifier receives the new user as JSON; any failure rolls back the DAO
					// work and throws NOTIFY_USER_CREATE.
					List<IUserManagerNotifier> notiflyList = UserManagerModule.getInstance().getNotiflyList();
					if(notiflyList != null) {
						try{
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("groupId", "DEPARTMENT");
							jsonObj.put("id", user.getId());
							jsonObj.put("name", user.getName());
							jsonObj.put("alias", user.getAlias());
							jsonObj.put("desc", user.getDesc());
							// The password sent to notifiers is the one typed at login, not the
							// one from UserInfo.
							jsonObj.put("password", password);
							jsonObj.put("enabled", user.isEnabled());
							JSONObject jsonAttrs = new JSONObject();
							jsonObj.put("attrs", jsonAttrs);
							String jsonObjStr = jsonObj.toString();
							for(int i=0;i<notiflyList.size();i++) {
								IUserManagerNotifier notifier = notiflyList.get(i);
								notifier.createUser(jsonObjStr);
							}
						} catch(Exception e) {
							userManagerModule.getDaoModule().doRollback();
							throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
						}		
					}
				}
	
				// login - use ADMIN to call updateUserGroupRole to create groups and roles told by Auth
				userManagerModule.getStateModule().setCurrentUser(userManagerModule.getUserById("ADMIN"));
				// On failure the current user is cleared so the session is not left acting as
				// ADMIN.
				try {
					updateUserGroupRole(user, userInfo);
				} catch (RuntimeException e) {
					userManagerModule.getStateModule().setCurrentUser(null);
					throw e;
				}
			} else {	// if userInfo is not in auth but it's really in Quararix, then it can log in
				user = userMgr.getUserByName(username);
				if(user == null) {	// userInfo is null both in auth and Quararix, it's a patent problem
					log.info("Auth getUserByName("+username+") return null.");
					return false;
				} else {	// userInfo is null in auth but it's really in Quararix, can log in
					log.warn("Auth getUserByName("+username+") return null and user exist in Quararix.");
				}
			}
			
			// Commit happens before the role check, so created or updated records persist even
			// when NO_ROLE_GRANT follows.
			userManagerModule.getDaoModule().doCommit();
			
			if(user.getAllRoles().size() == 0) {
				userManagerModule.getStateModule().setCurrentUser(null);
				throw new QuararixException(UserManagerErrorCode.NO_ROLE_GRANT);
			}
			userManagerModule.getStateModule().setCurrentUser(user.toUser());
			// Keeps the name as typed, which may differ from the name stored for the local user.
			userManagerModule.getStateModule().setOriginalNameOfCurrentUser(username);
			List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
			if (departList != null && departList.size() > 0) {
				departList.get(0);
				setCurrentDepartment(departList);
			}
		} catch (IOException e) {
			// IOException from the authentication becomes AUTH_FAIL with the original message as
			// detail.
			QuararixException e1 = new QuararixException(UserManagerErrorCode.AUTH_FAIL, e);
			e1.setDetail(e.getMessage());
			throw e1;
		}
		return true;
	}

	/**
	 * new Authentication instance by using Authentication Class Name in config,
	 * call func config() of Authentication instance.
	 */
	private IAuthentication getAuth() {
		// Loads the class named by the validation-class setting once; any failure, including a
		// missing DAOModule classLoader field, becomes AUTH_INIT_FAIL naming that class.
		if (auth == null) {
			try {
				Class dalClass = Class.forName("quararix.repository.DAOModule");
				Field field = dalClass.getDeclaredField("classLoader");
				// Static field, hence get(null).
				ClassLoader classloader = (ClassLoader) field.get(null);
				if (classloader == null) // none is set: the class path of the server, as its other readers do
					classloader = SecurityServiceImpl.class.getClassLoader();

				// The class must implement IAuthentication and have an accessible no-argument
				// constructor; config receives the servlet context before the instance is
				// returned.
				auth = (IAuthentication) classloader.loadClass(
						userManagerModule.getUserManagerConfig().getValidationClass())
						.newInstance();
				auth.config(
						(ServletContext) userManagerModule.getUserManagerConfig()
								.getServletContext());
			} catch (Exception e) {
				throw new QuararixException(
						UserManagerErrorCode.AUTH_INIT_FAIL, e)
						.setDetail(userManagerModule.getUserManagerConfig().getValidationClass());
			}
		}
		return auth;
	}

	
	/**
	 * This method does three things:
	 * 1.use ADMIN to call Quararix func to create groups and roles told by Auth
	 * 2.set user's groups to the groups told by auth
	 * 3.set user's roles to the roles told by auth
	 * 
	 * @param user
	 * @param userInfo
	 */
	private void updateUserGroupRole(UserBO user, UserInfo userInfo) {
		// A null group list leaves the user's groups unchanged, while a non-null one replaces
		// them; the default group is applied only if it is among the assigned ids, and an unknown
		// default group name throws NOT_GROUP_GRANT.
		if (userInfo.getGroups() != null) {
			// ID of groups
			List<String> groupIDList = new ArrayList<String>();
			for (GroupInfo group : userInfo.getGroups())
				groupIDList.add(mkGroups(group));
			user.doSetAssignedGroups(groupIDList);
			String defaultGroupName = userInfo.getDefaultGroupName();
			if (defaultGroupName != null) {
				IGroup group = this.userManagerModule.getGroupByName(defaultGroupName);
				if (group == null)
					throw new QuararixException(UserManagerErrorCode.NOT_GROUP_GRANT);
				if (groupIDList.contains(group.getId())) {
					List<String> defaultGroupsId = new ArrayList<String>();
					defaultGroupsId.add(group.getId());
					user.setDefaultGroups(defaultGroupsId);
				}
			}
		}
		// A null role list leaves roles unchanged; otherwise known roles are refreshed, unknown
		// ones are created, and the result replaces the user's roles.
		if (userInfo.getRoles() != null) {
			List<String> roleIDList = new ArrayList<String>();
			UserManager userMgr = UserManager.getInstance();
			for (RoleInfo role : userInfo.getRoles()) {
				RoleBO roleBO = userMgr.getRoleByName(role.getName());
				if (roleBO != null) {
					String alias = role.getAlias(), desc = role.getDesc();
					if (alias == null)
						alias = roleBO.getAlias();
					if (desc == null)
						desc = roleBO.getDesc();
					roleBO.update(alias, desc, null);
					roleIDList.add(roleBO.getId());
				} else {
					String name = role.getName();
					String alias = role.getAlias();
					String desc = role.getDesc();
					
					// role in dimension 'Group'
					String groupName = role.getGroupName();
					String groupId = "DEPARTMENT";
					// Roles without a group name, or whose group is not found, are created under
					// DEPARTMENT.
					if (!StringUtil.isNullOrEmpty(groupName)) {
						GroupBO groupBO = userMgr.getGroupByName(groupName);
						if (groupBO != null) {
							groupId = groupBO.getId();
						} else {
							// if there's a role in a group not exist in Quararix told by Auth, create the role in the root group
							log.warn("Auth return a group " + groupName + " not exist in Quararix. Create the Role " + name + " in " + StringUtil.getLanguageValue("Therootgroup"));
						}
					}
					RoleBO newRole = userMgr.createRole(name, alias, desc, groupId, null);
					// A role that createRole does not return is left out of the assigned list.
					if (newRole != null)
						roleIDList.add(newRole.getId());
				}
			}
			user.setAssignedRoles(roleIDList);
		}
	}

	/**
	 * make the specified dimension_group a Tree,
	 * create or update nodes of the tree,
	 * return the id of the newest node
	 * 
	 * @param group
	 */
	private String mkGroups(GroupInfo group) {
		// Example: info C with parent B, whose parent is A, gives list [A, B, C]; missing groups
		// are created with A under DEPARTMENT, B under A and C under B, and C's id is returned.
		// Groups are matched by name only, so an existing group keeps its current parent.
		LinkedList<GroupInfo> groupList = new LinkedList<GroupInfo>();
		while (group != null) {
			groupList.addFirst(group);
			group = group.getParentGroup();
		}
		UserManager userMgr = UserManager.getInstance();
		GroupBO groupBO;
		String parentGroupID = "DEPARTMENT";
		for(GroupInfo newGroup : groupList){
			groupBO = userMgr.getGroupByName(newGroup.getName());
			if (groupBO == null)
				parentGroupID = userMgr.doCreateGroup(newGroup.getName(),
						newGroup.getAlias(), newGroup.getDesc(), parentGroupID,
						newGroup.getOrgId()).getId();
			else {
				parentGroupID = groupBO.getId();
				String alias = newGroup.getAlias(), desc = newGroup.getDesc();
				String orgId = newGroup.getOrgId();
				if (alias == null)
					alias = groupBO.getAlias();
				if (desc == null)
					desc = groupBO.getDesc();
				if (orgId == null)
					orgId = groupBO.getOrgId();
				groupBO.update(alias, desc, orgId);
			}
		}
		return parentGroupID;
	}

	@Override
	public UserInfo getLocalUserInfo(String user, String password) {
		// Returns the given name and password unless the encrypt type is CLASS (any case) and the
		// authentication validates this user, in which case its UserInfo is returned; lookup
		// errors are logged and the local info is returned.
		UserInfo localInfo = new UserInfo();
		localInfo.setName(user);
		localInfo.setPassword(password);
		if (userManagerModule.getUserManagerConfig().getDefaultEncryptType().equalsIgnoreCase(
				ValidationType.CLASS.toString())) {
			IAuthentication auth = getAuth();
			try {
				if (auth.shallUserValidateInAuthentication(user)) {
					localInfo = auth.getUser(user);
				}
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (UserNotExistException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			}
		}
		return localInfo;
	}

	@Override
	public boolean loginFromDB(String username, String password) {
		boolean loginSucceed = false;
		
		IConnectionInfo info = this.userManagerModule.getDaoModule().getRepository().getConnectionInfo();
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			conn =  ConnectionPool.getInstance().getConnection(info);
			// The stored c_userpwd is compared by exact string equality; no row or a null column
			// means failure.
			String sql = "select c_userpwd from t_user where c_username=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, username);
			rs = prep.executeQuery();
			if(rs.next()) {
				String pass = rs.getString("c_userpwd");
				if( pass!=null ) {
					loginSucceed = pass.equals(password);
				}
			}
			rs.close();
			prep.close();
		} catch(Exception e) {
			log.error(StringUtil.getLanguageValue("Unabletoaccessdata")+ ": ", e);
		} finally {
			closeDBObject(rs, prep, conn);
		}
				
		if(loginSucceed){
			// Assumes UserManager knows any user found in t_user; disabled users and users without
			// roles throw, as in loginDB.
			UserBO user = UserManager.getInstance().getUserByName(username);
			if (!user.isEnabled()) {
				throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ENABLED);
			}
			this.userManagerModule.setSystemId("DEFAULT_SYS");
			if (user.getAllRoles().size() == 0) {
				throw new QuararixException(UserManagerErrorCode.NO_ROLE_GRANT);
			}
			this.userManagerModule.getStateModule().setCurrentUser(user.toUser());
			List<? extends IDepartment> departList = this.userManagerModule.getDepartmentsOfUserInCurHier(user
					.getId());
			if (departList != null && departList.size() > 0) {
				setCurrentDepartment(departList);
			}			
		}
		return loginSucceed;
	}
	/**
	 * Closes each object on its own, ignoring SQLException; a connection in manual-commit mode is
	 * committed and returned to auto-commit before closing.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
	     try {
	         if( rs != null ) { rs.close(); }
	     } catch(SQLException ignore) {}

	     try {
	         if( stat != null ) { stat.close(); }
	     } catch(SQLException ignore) {}
	     
	     try {
	    	if( dbConn != null && DbUtil.supportsTransactions( dbConn )
	    		&& (false == dbConn.getAutoCommit()) ) {
	    			dbConn.commit();
	    			dbConn.setAutoCommit( true );
	    		}
	     } catch(SQLException ignore) {
	     } finally {
	    	 try {
	    		 if( dbConn != null ) { dbConn.close(); }
	    	 } catch(SQLException ignore) {}
	     }
	}		
	
}
