/*
 * Provides one shared user-management service for the web service interface and for other modules.
 * It logs sessions in and out, manages users, groups, departments, roles, functions and their
 * extended attributes, and answers permission questions about the session's user. Most write
 * operations go through the UserManager business layer or a DAO singleton, then refresh the
 * metadata catalogue entry, write an operation log and pass a summary to each configured notifier;
 * a notifier failure becomes a module error after the local change is already stored. Per-session
 * data lives in the state module: the current user, the system id and the login password. The
 * instance itself is one static object shared by every session. Further flows synchronise users,
 * groups and roles from a pluggable third-party source, export and import the whole user store as
 * XML, and import users from an .xls workbook.
 */
package quararix.usermanager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IModule;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.state.IStateModule;
import quararix.user.IExtensionAttribute;
import quararix.user.IFunction;
import quararix.user.IUser;
import quararix.usermanager.auth.IUserManagerNotifier;
import quararix.usermanager.auth.UserInfo;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UserLevel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.transform.sax.TransformerHandler;
import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import quararix.GbkJsp;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.config.ISystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.debug.Tools;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFFont;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.repository.IDAOModule;
import quararix.repository.IOperationLogModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IUserSynchronization;
import quararix.usermanager.auth.RoleInfo;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * UserManagerService
 * <p/>
 * userManager module Webservice.
 */

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware {

    /**
     * The one instance, created by the static initialiser and returned by getInstance. Several
     * methods call through this field rather than through this, so they reach the same object only
     * when the caller is that instance.
     */
    private static UserManagerModule userManagerModule;
    /**
     * Holds per-session state: the current user, session attributes, the request and the system
     * id. Nearly every method reads it, so the framework must set it before any call.
     */
    private IStateModule stateModule;
    /**
     * Gives access to the framework configuration document and license maps. Login, the license
     * checks and activate dereference it.
     */
    private IFramework framework;
    /**
     * When null, the catalogue steps after create, update, assign and delete are skipped and
     * nothing else changes.
     */
    private IMetadataModule metadataModule;
    /**
     * Created in activate. It performs the actual login, the function permission checks and the
     * role-function storage.
     */
    private SecurityService securityService;
    /** The session attribute of the password the session's user logged in with: one module serves every session. */
    private static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
    /**
     * Built lazily by getNotiflyList on its first call and reused after that. It is null until
     * then.
     */
    private List<IUserManagerNotifier> notiflyList = null;
    /**
     * Used in activate to register persistent classes, and during role synchronisation to commit
     * each deleted role.
     */
    private IDAOModule daoModule;
    /**
     * Loaded in activate from the usermanager element of the framework configuration. It carries
     * the servlet context that notifiers and the synchronisation class are configured with.
     */
    private UserManagerConfig userManagerConfig;
    private IOperationLogModule logModule;
    private ICatalogTreeModule catalogTreeModule;
    private ISystemConfigService systemConfigService;
    /**
     * Class names read from configuration or added through addNotifierClass. getNotiflyList
     * instantiates them once and then caches the result.
     */
    private List<String> notifierClassList = new ArrayList<String>();
    /**
     * The cached third-party synchronisation implementation, created on first use by
     * getSynchronizationUserClass.
     */
    private IUserSynchronization userSynchronizationClass = null;
    /**
     * Optional function authorisation hook. When set, it decides access to each function for a
     * user id, and the per-request function cache is bypassed.
     */
    private IFunctionAuth functionAuth = null;
    private static final Logger LOG =  Logger.getLogger(UserManagerModule.class);

    static {
        // Runs when the class loads, so getInstance never returns null.
        userManagerModule = new UserManagerModule();
    }

    /**
     * Refuses every login when the framework reports a failed startup, and throws with an empty
     * stack trace. Next it checks the user-count license, short-circuits when the session already
     * holds the same name and stored password, and otherwise logs out the previous user before
     * storing the new password and locale. The final result comes from the security service.
     */
    @Override
    public boolean login(String user, String password) {
        /**
         * system information: server startup failed
        */
        if (!framework.isServerStartupSucceed())
        {
        	QuararixException e = new QuararixException(CommonErrorCode.SERVER_STARTUP_FAIL);
        	// An empty stack trace array is set before throwing, so the exception carries no
        	// frames.
        	e.setStackTrace( new StackTraceElement[0] );
        	throw e ;
        }
        
        try{
        	assertAuthorizedUsersValid();
        }catch (QuararixException e) {
        	// When both arguments are null the configuration code is thrown, and in every other
        	// case the login code. The license exception itself is not chained to either one.
        	if(user==null&&password==null)
            	throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED_CONFIG);
	        else
	            throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED_LOGIN);
		}

        IUser currentUser = getCurrentUser();
        // if currentUser exists and user name to login is same with current user.
        if (currentUser != null) {
            // Objects.equals lets a null stored password match a null argument. A second login
            // with the same name and the same password therefore returns true without contacting
            // the security service or writing a log.
            if (
                    (currentUser.getName().equals(user)) &&
                            Objects.equals(stateModule.getSessionAttribute(LOGIN_PASSWORD), password)
                    ) {
                return true;
            }
            // write end log
            OperationLog.getInstance().addOperationLog(OperationType.LOGOUT, OperationType.LOGOUT.getMsg());
            // The previous user's department and identity are cleared before the new attempt. A
            // failed login therefore leaves the session with no current user rather than the old
            // one.
            stateModule.removeCurrentDepartment();
            stateModule.setCurrentUser(null);
        }

        // The password is stored before the security check, so it stays in the session even when
        // authentication fails.
        stateModule.setSessionAttribute(LOGIN_PASSWORD, password);

        // A cookie named currentUsingLanguage is copied into the BOF_Locale session attribute;
        // only the first matching cookie is used. A request with no cookies skips this step.
        Cookie[] cookies = stateModule.getRequest().getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals("currentUsingLanguage")) {
                    String currentUsingLanguage = cookies[i].getValue();
                    stateModule.getRequest().getSession().setAttribute("BOF_Locale", currentUsingLanguage);
                    break;
                }
            }
        }

        return securityService.login(user, password);
    }

    /**
     * Stores the password and authenticates through the security service's database path. Unlike
     * login, it makes no startup, license or current-user checks and writes no logout log.
     */
    public boolean loginFromDB(String user, String password) {
        stateModule.setSessionAttribute(LOGIN_PASSWORD, password);
        return securityService.loginFromDB(user, password);
    }

    public boolean switchUser(String user) {
        // Clears the stored password to the empty string, so getCurrentUserPassword returns ""
        // after a switch rather than the earlier password.
        stateModule.setSessionAttribute(LOGIN_PASSWORD, "");
        return securityService.switchUser(user);
    }

    @Override
    public boolean loginFor(String user, String password, String systemId) {
        // The password is stored first and the system id is set after authentication whatever the
        // outcome. A failed attempt still changes the session's system id.
        stateModule.setSessionAttribute(LOGIN_PASSWORD, password);
        boolean passed = securityService.login(user, password);
        setSystemId(systemId);
        return passed;
    }

    @Override
    public boolean logout() {
        return logoutMsg("");
    }

    /**
     * A logout log entry, with msg appended to the standard text, is written only when a user is
     * present. isLogged is captured before the session is invalidated, so the return value reports
     * whether someone was logged in beforehand.
     */
    public boolean logoutMsg(String msg) {
        if (getCurrentUser() != null) {
            // write end log
            OperationLog.getInstance().addOperationLog(OperationType.LOGOUT, OperationType.LOGOUT.getMsg()+msg);
        }

        boolean isLogged = isLogged();
        stateModule.invalidate();

        return isLogged;
    }


    @Override
    public boolean isLogged() {
        try {
            // Any exception raised while reading the current user counts as not logged in, not
            // only the module's own exception type.
            return stateModule.getCurrentUser() != null;
        }catch (QuararixException e) {
            return false;
        }
        catch(Exception e){
            return false;
        }
    }

    public boolean isLoginAs(String userName) {
        return isUserLogged(userName);
    }

    /**
     * A null, empty or literal "null" name only asks whether anyone is logged in. For any other
     * name, both names are compared after trimEnd, so "bob " matches "bob". A failure while
     * reading the current user gives false.
     */
    public boolean isUserLogged(String userName) {
        IUser currentUser = null;
        try {
        	currentUser = getCurrentUser();
		} catch (QuararixException e) {
			return false;
		}

        if ((userName == null) || (userName.equals("")) || (userName.equals("null"))) {
            return (currentUser != null);
        } else {
            if (currentUser == null)
                return false;
            else {
                if (!StringUtil.trimEnd(currentUser.getName()).equals(StringUtil.trimEnd(userName)))
                    return false;
                else
                    return true;
            }
        }
    }

    public String getSystemId() {
        return stateModule.getSystemId();
    }

    @Override
    public UserInfo getLocalUserInfo(String user, String password) {
        return securityService.getLocalUserInfo(user, password);
    }

    /**
     * Success is always reported as true. Every failure is an exception instead: empty name,
     * unknown user, or a password the business object rejects.
     */
    public boolean checkUserNamePassword(String user, String password) {
        boolean isSucess = false;
        if (StringUtil.isNullOrEmpty(user))
       	 throw new QuararixException(UserManagerErrorCode.USERNAME_IS_NULL);
        UserBO userBO = UserManager.getInstance().getUserByName(user);
        if (userBO != null) {
        	if (userBO.isPasswordValidate(password))
        		isSucess = true;
        	else
        		throw new QuararixException(UserManagerErrorCode.WRONG_PASSWORD);
        	
        }
        else
        	throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        
        return isSucess;
    }

    /**
     * Returns null when nobody is logged in. Otherwise it builds one map for the client from the
     * other lookups in this class, so a single call runs several group, department, role and
     * function queries for the same user.
     */
    public Map getMyAccountInfo() {
        Map ret = new HashMap();
        
        IUser user = stateModule.getCurrentUser();
        if (user == null)
            return null;

        ret.put("userId", user.getId());

        ret.put("userName", user.getName());

        ret.put("userAlias", user.getAlias());

        // groupsOfUser holds every parent group, departments included. groupsToUser below keeps
        // only the groups with no department code.
        ret.put("groupsOfUser", getGroupsOfUserIntern(user.getId(), false));

        ret.put("groupsToUser", getGroupsOfUser(user.getId()));

        ret.put("departmentsToUser", getAllDepartmentsOfUser(user.getId()));

        ret.put("allRolesOfUser", getAllRolesOfUserForClient(user.getId()));

        ret.put("allFunctionsOfCurrentUser", getAllFunctionsOfCurrentUser());
        
        // These ids include each ancestor of the user's functions, not only the functions granted
        // directly.
        ret.put("allFuncIdsIncludeParentOfCurrentUser", getAllFuncIdsOfCurrentUser(true));

        List<String> licenses = getLicenses();
        ret.put("licenses", licenses);
        return ret;
    }

    /**
     * Returns null when no framework is set and an empty list when no module named rmi exists.
     * Otherwise it returns the key names of the configured license map. Any error while reading
     * the map is swallowed and the list is returned as it stands.
     */
    @Override
    public List<String> getLicenses() {
        List<String> licenses = new ArrayList<String>();
        if (framework == null) return null;

        IModule rmi = framework.getModule("rmi");
        if (rmi != null) {
            try{
                Map<String, Integer> licenseKeyMap =framework.getFrameworkConfiguraion().getLicenseKeyMap();
                if (licenseKeyMap != null)
                    licenses.addAll(licenseKeyMap.keySet());
            }catch (Throwable t) {
            }
        }
        return licenses;
    }
    
	/**
	 * @return map
	 * [license name, license num]
	 */
    public Map<String, Integer> getLicenseKeyMap(){
       // Reads the map straight from configuration, with no null check on the framework or on its
       // configuration.
       return framework.getFrameworkConfiguraion().getLicenseKeyMap();
    }

    @Override
    public boolean hasLicense(String name) {
        // getLicenses returns null only when no framework is set; this method then answers false.
        List<String> licenses = getLicenses();
        if (licenses != null)
            return licenses.contains(name);

        return false;
    }

    @Override
    public IUser getCurrentUser() {
        return stateModule.getCurrentUser();
    }

    public UserLevel getCurUserLevel() {
        UserBO userBO = new UserBO((User)stateModule.getCurrentUser());
        if (userBO != null)
            return userBO.getUserLevel();
        else
            return null;
    }

    /**
     * Unlike isCurUserFuncTypeAccessible, a denied function throws NO_PERMISSION with the function
     * name as detail rather than returning false.
     */
    public void assertCurFunctionAccessible(String name) {
        if (!securityService.isFuncTypeAccessible(name))
            throw new QuararixException(UserManagerErrorCode.NO_PERMISSION).setDetail(name);
    }

    @Override
    public boolean isCurUserFuncTypeAccessible(String name) {
        return securityService.isFuncTypeAccessible(name);
    }

    /**
     * Without an IFunctionAuth the result is cached on the current request under REQ_ATTR_ALLFUNC_
     * plus the user id, so repeated calls in one request reuse it. Admins share one list of all
     * functions, kept in the servlet context as SYS_ALLFUNC; other users get their own list from
     * UserBO. When an IFunctionAuth is set, every function is filtered through it on each call and
     * nothing is cached.
     */
    @Override
    public List<? extends IFunction> getAllFunctionsOfCurrentUser() {
        IFunctionAuth auth = getFunctionAuth();

        if (auth == null) {
            UserBO userBO = new UserBO((User)stateModule.getCurrentUser());
            // The request is read through the static instance's state module, not this object's
            // own field.
            HttpServletRequest req = userManagerModule.getStateModule().getRequest();
            String key = "REQ_ATTR_ALLFUNC_" + userBO.getId();

            List<? extends IFunction> allFunc = (List<? extends IFunction>)req.getAttribute(key);
            if(allFunc != null)
                return allFunc;
            if (userBO.isAdmin()) {
                ServletContext context = FrameworkConfiguration.getInstance().getContext();
                List<? extends IFunction> cacheAllFunc = (List<? extends IFunction>)context
                        .getAttribute("SYS_ALLFUNC");
                // The context attribute is filled on the first admin call and is not refreshed by
                // this method, so later function changes do not reach admins through this path.
                if (cacheAllFunc == null) {
                    cacheAllFunc = getAllFunctions();
                    context.setAttribute("SYS_ALLFUNC", cacheAllFunc);
                }
                allFunc = cacheAllFunc;
            } else {
                allFunc = userBO.getFuncList();
            }
            req.setAttribute(key, allFunc);
            return allFunc;
        } else {
            return filterFunctionsByCurrentUser(getAllFunctions());
        }
    }


    /**
     * Removes the functions the current user may not access.
     *
     * @param functions all functions
     */
    private List<? extends IFunction> filterFunctionsByCurrentUser(List<? extends IFunction> functions) {
        // Removes denied entries through the list's own iterator and returns that same list, so
        // the caller's list is changed and must support removal. A null list is returned as null.
        // Each function is checked with the hook when one is set, otherwise with the security
        // service for the session's user.
        if (functions != null) {
            String userId = getCurrentUser().getId();
            IFunctionAuth auth = getFunctionAuth();
            for(Iterator<? extends IFunction> it= functions.iterator();it.hasNext();) {
                IFunction func = it.next();
                if(auth != null) {
                    if(!auth.isFuncTypeAccessible(userId, func.getId())) {
                        it.remove();
                    }
                }else {
                    if(!isCurUserFuncTypeAccessible(func.getId())) {
                        it.remove();
                    }
                }
            }
        }
        return functions;
    }

	// the old password is not checked here
	public void changePasswordEx(String userName, String oldPassword, String newPassword) {
		// Looks the user up by name and rewrites the alias and description unchanged, with the new
		// password and the account enabled, then sets SYSTEM_user_isEdit to "1". A null or unknown
		// name does nothing. Any failure, including a missing isEdit attribute row, is wrapped as
		// a password-update notification error.
		try {
			if(userName != null) {
				User user = UserManagerModule.getInstance().getUserByName(userName);
				String userId = null;
				String alias = null;
				String desc = null;
				if(user != null) {
					userId = user.getId();
					alias = user.getAlias();
					desc = user.getDesc();
					updateUserEx(userId, alias, desc, newPassword, true, null);
					updateUserAttribute(userId, "SYSTEM_user_isEdit", "1",null);
				
				}
			}
		}catch (Exception e) {
			throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_UPDATEPASSWORD , e);
		}
	}	

	/**
	 * The business object changes the password first; only after that are the log written and each
	 * notifier told the new plain-text password. A notifier failure therefore throws after the
	 * password has already changed.
	 */
	@Override
	public void changePassword(String oldPassword, String newPassword) {
        UserBO userBO = new UserBO((User)stateModule.getCurrentUser());
        userBO.changePassword(oldPassword, newPassword);
        // write change password log
        OperationLog.getInstance().addOperationLog(OperationType.CHANGEPASSWORD, userBO.getId(), userBO.getName(),
                userBO.getAlias());
        List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null)
		{
			try
			{
				for (int i=0;i< notiflyList.size();i++)
				{
					IUserManagerNotifier notifier = notiflyList.get(i);
					notifier.passwordChanged(userBO.getName(),newPassword);
				}
			}
			catch (Exception e)
			{
				throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_UPDATEPASSWORD , e);
			}
		}
    }

    /**
     * Calls the business object's inner change method and writes the same log entry, but tells no
     * notifier.
     */
    public void changePasswordInner(String oldPassword, String newPassword) {
        UserBO userBO = new UserBO((User)stateModule.getCurrentUser());
        userBO.changePasswordInner(oldPassword, newPassword);
        // write change password log
        OperationLog.getInstance().addOperationLog(OperationType.CHANGEPASSWORD, userBO.getId(), userBO.getName(),
                userBO.getAlias());
    }

    @Override
    public String createUser(String parentGroupId, String userName, String userAlias, String desc, String password,
            boolean isEnabled) {
    	// Passes null attributes, so no extended attribute is saved and the notifier payload gets
    	// an empty attrs object.
    	return createUserEx( parentGroupId,  userName,  userAlias,  desc,  password,  isEnabled, null);
    }
    
    public String createUserEx(String parentGroupId, String userName, String userAlias, String desc, String password,
                                boolean isEnabled, List<? extends IExtensionAttribute> extendedAttributes) {
        return createUserWithId(parentGroupId , null, userName, userAlias,
                desc, password, isEnabled,extendedAttributes);
    }

    @Override
    public void createUserById(String parentGroupId, String userId, String userName, String userAlias, String desc,
                               String password, boolean isEnabled) {
        createUserWithId(parentGroupId, userId, userName, userAlias,
                desc, password, isEnabled,null);
    }

    /**
     * Checks the user-count license, creates the user, then stores its extended attributes under
     * two rules. An isEdit attribute of "0" is not saved. Once a t_sj or t_wxh attribute with a
     * value has been seen, an empty t_weixin_userid attribute is stored with the new user's id.
     * After that come the catalogue entry, the log and the notifiers, and the new id is returned.
     */
    public String createUserWithId(
            String parentGroupId,
            String userId,
            String userName,
            String userAlias,
            String desc,
            String password,
            boolean isEnabled,
            List<? extends IExtensionAttribute> extendedAttributes) {
        assertAuthorizedUsersValid();
        UserBO userBO = UserManager.getInstance().createUserWithId(userId, userName, userAlias,
                desc, password, parentGroupId, isEnabled);
        if(null != extendedAttributes){
        	// The flag only looks backwards through the list, so order decides the outcome. With
        	// [t_sj="1", t_weixin_userid=""], the id is filled in. With [t_weixin_userid="",
        	// t_sj="1"], the empty value is stored as given.
        	boolean notnullFlag = false;
            for(IExtensionAttribute att : extendedAttributes) { 
            	if ("SYSTEM_user_isEdit".equals(att.getKey()) && "0".equals(att.getValue())){
            		//创建用户时不保存值为0的isEdit属性
            		continue;
            	}
            	if("t_sj".equals(att.getKey()) && !StringUtil.isNullOrEmpty(att.getValue())){
            		notnullFlag = true;
            	}
            	if("t_wxh".equals(att.getKey()) && !StringUtil.isNullOrEmpty(att.getValue())){
            		notnullFlag = true;
            	}
            	if(notnullFlag && "t_weixin_userid".equals(att.getKey()) && StringUtil.isNullOrEmpty(att.getValue()) ){
                	addUserAttribute(userBO.getId(),att.getKey(),userBO.getId(), att.getLongValue()); 
                	continue;
            	}
                addUserAttribute(userBO.getId(),att.getKey(),att.getValue(), att.getLongValue());
            }
        }
        // The catalogue entry is added only after the user exists, keyed by the new id and typed
        // USER.
        if (metadataModule != null) {
            CategoryResource res = new CategoryResource(userBO.getId(), userName, userAlias, desc, "USER");
            metadataModule.addCategoryResource(res);
        }
        // write add user log
        OperationLog.getInstance().addOperationLog(OperationType.ADDUSER, userBO.getId(), userName, userAlias);
        List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null)
		{
			try
			{
				// Each notifier gets one JSON string holding the group, id, name, alias, desc,
				// password (JSONNull when null), enabled flag and attrs. The attrs follow the same
				// t_weixin_userid rule, but unlike the save loop they keep an isEdit value of "0".
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("groupId", parentGroupId);
				jsonObj.put("id", userBO.getId());
				jsonObj.put("name", userName);
				jsonObj.put("alias", userAlias);
				jsonObj.put("desc", desc);
				if (password == null)
					jsonObj.put("password", JSONNull.getInstance());
				else
					jsonObj.put("password", password);
				jsonObj.put("enabled", isEnabled);
				JSONObject jsonAttrs = new JSONObject();
				if(extendedAttributes != null){
					boolean notnullFlag = false;
					for (IExtensionAttribute attr: extendedAttributes)
					{	
						if("t_sj".equals(attr.getKey()) && !StringUtil.isNullOrEmpty(attr.getValue())){
		            		notnullFlag = true;
		            	}
		            	if("t_wxh".equals(attr.getKey()) && !StringUtil.isNullOrEmpty(attr.getValue())){
		            		notnullFlag = true;
		            	}
						if(notnullFlag && "t_weixin_userid".equals(attr.getKey()) && StringUtil.isNullOrEmpty(attr.getValue()) ){
		                	jsonAttrs.put(attr.getKey(), userBO.getId()); 
		                	continue;
		            	}
						jsonAttrs.put(attr.getKey(), attr.getValue());
					}
				}
				jsonObj.put("attrs", jsonAttrs);
				String jsonObjStr = jsonObj.toString();
				for (int i=0;i< notiflyList.size();i++)
				{
					IUserManagerNotifier notifier = notiflyList.get(i);
					notifier.createUser(jsonObjStr);
				}
			}
			catch (Exception e)
			{
				// A notifier failure throws after the user, its attributes, the catalogue entry
				// and the log are already stored.
				throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE , e);
			}
		}
        return userBO.getId();
    }
    
    //desc为字符串"null"时保留用户原有的描述
    public boolean updateUserForChange(String userId, String alias, String desc, String password, boolean isEnabled){
    	if("null".equals(desc)){
    		User userById = getUserById(userId);
    		desc = userById.getDesc();
    	}
    	// Extended attributes stay untouched because null is passed for the list.
    	return updateUserEx(userId, alias, desc, password, isEnabled, null);
    }

    @Override
    public boolean updateUser(String userId, String alias, String desc, String password, boolean isEnabled) {
    	return updateUserEx( userId,  alias,  desc,  password,  isEnabled, null);
    }

    /**
     * Passes true for encryptedPassword, so the business object treats the given password as
     * already encrypted during this one update.
     */
    public boolean updateUserByEncryptedPassword(String userId, String alias, String desc, String password, boolean isEnabled) {
        return updateUserExtend(userId, alias, desc, password, isEnabled, null, true);
    }

    public boolean updateUserEx(String userId, String alias, String desc, String password, boolean isEnabled,
                                List<? extends IExtensionAttribute> extendedAttributes) {
        return updateUserExtend(userId, alias, desc, password, isEnabled, extendedAttributes, false);
    }
    
    /**
     * Rejects an empty or unknown id and checks permission unless users rename themselves. No log
     * entry, catalogue entry or notifier call follows the rename.
     */
    public boolean updateUserName(String userId, String name) {
        if ( (userId == null) || (userId.equals("")) ) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        }

        UserBO userBO = UserManager.getInstance().getUserById(userId);
        if (userBO == null)
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);

        if (!StringUtil.equals(userId, this.getCurrentUser().getId()))
        	UserManager.getInstance().assertCanOperateUser(userId);
        
        userBO.updateName(name);

        return true;
    }

	/**
	 * Validates the id and checks permission unless users edit themselves. The encrypted-password
	 * flag is set on the business object only around update and is reset to false afterwards. The
	 * field update runs only when isEnableUpdateUser allows it; the attribute, catalogue, log and
	 * notifier steps run in either case.
	 */
	public boolean updateUserExtend(
            String userId,
            String alias,
            String desc,
            String password,
            boolean isEnabled,
            List<? extends IExtensionAttribute> extendedAttributes,
            boolean encryptedPassword) {
        if ((userId == null) || (userId.equals(""))) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        }

        UserBO userBO = UserManager.getInstance().getUserById(userId);
        if (userBO == null)
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);

        if (!StringUtil.equals(userId, this.getCurrentUser().getId()))
        	UserManager.getInstance().assertCanOperateUser(userId);
        
        // The flag must be reset after update, which the next lines do, so that later updates
        // through this object hash plain passwords again.
        userBO.setEncryptedPassword(encryptedPassword);
        if (isEnableUpdateUser()) {
            userBO.update(alias, desc, password, isEnabled);
        }
        userBO.setEncryptedPassword(false);
        if(null != extendedAttributes) {
            // A non-null list first deletes every stored attribute of the user and then writes the
            // list back. An empty list therefore clears all of them. Unlike creation, an isEdit
            // value of "0" is stored here.
            UserAttributeDAO.getInstance().deleteByUserId(userId);
            boolean notnullFlag = false;
            for(IExtensionAttribute att : extendedAttributes) {
            	if("t_sj".equals(att.getKey()) && !StringUtil.isNullOrEmpty(att.getValue())){
            		notnullFlag = true;
            	}
            	if("t_wxh".equals(att.getKey()) && !StringUtil.isNullOrEmpty(att.getValue())){
            		notnullFlag = true;
            	}
            	
            	if(notnullFlag && "t_weixin_userid".equals(att.getKey()) && StringUtil.isNullOrEmpty(att.getValue()) ){
                	addUserAttribute(userId,att.getKey(),userId, att.getLongValue()); 
                	continue;
            	}
                addUserAttribute(userId,att.getKey(),att.getValue(), att.getLongValue());
            }
        }
        if (metadataModule != null) {
            CategoryResource res = new CategoryResource(userBO.getId(), userBO.getName(), alias, desc, "USER");
            metadataModule.addCategoryResource(res);
        }

        // write update user log
        if (stateModule.getCurrentUser() != null) {
            OperationLog.getInstance().addOperationLog(OperationType.UPDATEUSER, userId, userBO.getName(), alias);
            // When the edited user is the session's own user, a fresh User replaces the session
            // copy. The size calls touch the group and role collections before the object is
            // stored in the session.
            if (userBO.getId().equals(stateModule.getCurrentUser().getId())) {
                User u = userBO.toUser();
                u.getAssignedGroups().size();
                u.getAssignedRoles().size();
                stateModule.setCurrentUser(u);
            }
        }

        List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null)
		{
			// The payload uses the stored name and alias, and the desc and password exactly as
			// passed. Unlike creation, it carries no group id.
			String userName = userBO.getName();
			String userAlias = userBO.getAlias();
			try
			{
				
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("id", userId);
				jsonObj.put("name", userName);
				jsonObj.put("alias", userAlias);
				jsonObj.put("desc", desc);
				if (password == null)
					jsonObj.put("password", JSONNull.getInstance());
				else
					jsonObj.put("password", password);
				jsonObj.put("enabled", isEnabled);
				JSONObject jsonAttrs = new JSONObject();
				if(extendedAttributes != null){
					boolean notnullFlag = false;
					for (IExtensionAttribute attr: extendedAttributes)
					{
						if("t_sj".equals(attr.getKey()) && !StringUtil.isNullOrEmpty(attr.getValue())){
		            		notnullFlag = true;
		            	}
		            	if("t_wxh".equals(attr.getKey()) && !StringUtil.isNullOrEmpty(attr.getValue())){
		            		notnullFlag = true;
		            	}
						if(notnullFlag && "t_weixin_userid".equals(attr.getKey()) && StringUtil.isNullOrEmpty(attr.getValue()) ){
		                	jsonAttrs.put(attr.getKey(), userId); 
		                	continue;
		            	}
						jsonAttrs.put(attr.getKey(), attr.getValue());
					}
				}
				jsonObj.put("attrs", jsonAttrs);

				String jsonObjStr = jsonObj.toString();
				for (int i=0;i< notiflyList.size();i++)
				{
					IUserManagerNotifier notifier = notiflyList.get(i);
					notifier.updateUser(jsonObjStr);
				}
			}
			catch (Exception e)
			{
				throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_UPDATE , e);
			}
		}

        return true;
    }

    /**
     * Checks existence and permission, deletes the user, removes the catalogue document, writes
     * the log, then notifies by name. The name is captured before deletion because notifiers
     * receive it rather than the id.
     */
    @Override
    public boolean deleteUser(String userId) {
        if ( (userId == null) || (userId.equals("")) ) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        }

        User user = this.getUserById(userId);
        if (user == null)
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        
        // The permission helper returns a boolean, and a false answer becomes NO_PERMISSION here.
        if (!this.assertCurrentUserCanOperateUser(userId)){
        	throw new QuararixException(UserManagerErrorCode.NO_PERMISSION);
        }
        
        String userName = user.getName();
        UserManager.getInstance().deleteUser(userId);
        if (metadataModule != null) {
            metadataModule.deleteDocument(userId);
        }
        // write delete user log
        OperationLog.getInstance().addOperationLog(OperationType.DELETEUSER, user.getId(), user.getName(), user.getAlias());
        List<IUserManagerNotifier> notiflyList = getNotiflyList();
		if (notiflyList != null)
		{
			try
			{
				for (int i=0;i< notiflyList.size();i++)
				{
					
					IUserManagerNotifier notifier = notiflyList.get(i);
					notifier.deleteUser(userName);
				}
			}
			catch (Exception e)
			{
				throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_DELETE , e);
			}
		}

        return true;
    }


	/**
	 * Refuses to take the user out of the default group. With exactly one membership, the whole
	 * user is deleted instead. With several, the matching link is deleted and dropped from the
	 * in-memory lists of both sides before the user is saved.
	 */
	public boolean moveUserFromGroup(String userId, String fromGroupId) {
		UserManager.getInstance().assertCanOperateUser(userId);
		UserManager.getInstance().assertCanOperateGroup(fromGroupId, true);
		IDepartment defaultGroup = userManagerModule
				.getDefaultDepartment(userId);
		if (defaultGroup.getId().equals(fromGroupId))
			throw new QuararixException(
					UserManagerErrorCode.CANNOT_MOVE_FROM_DEFAULTGROUP);

		User user = UserDAO.getInstance().load(userId);
		List<GroupToUser> groupList = user.getGroupToUserList();
		// a user in only one group is removed entirely
		if ((groupList != null) && (groupList.size() == 1)) {
			return deleteUser(userId);
		}
		if ((groupList != null) && (groupList.size() > 1)) {
			for (GroupToUser gtu : groupList) {
				// The loop breaks right after removing from groupList, so the for-each never
				// advances over the list it has just changed.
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

	/**
	 * Compares the stored password with an already-encrypted string; no hashing happens here. A
	 * null stored password throws.
	 */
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
		return UserManager.getInstance()
				.searchUserLikeName(name);
	}

	/**
	 * The items from fromIndex to toIndex (exclusive); a page past the end of the list is empty or
	 * shorter.
	 */
	private static <T> List<T> page(List<T> list, int fromIndex, int toIndex) {
		// Both bounds are clamped to the list size. With 5 items, page(list, 3, 10) returns items
		// 3 and 4, and page(list, 7, 10) returns an empty list. The result is a subList view
		// backed by the source list.
		return list.subList(Math.min(fromIndex, list.size()), Math.min(toIndex, list.size()));
	}

	public List<? extends IUser> searchUsers(String name, int fromIndex,
			int toIndex) {
		List<? extends IUser> userList = searchAllUsers(name);
		userList = page(userList, fromIndex, toIndex);
		return userList;
	}

	/**
	 * Admins and members of the DEPARTMENT root see every match. Other users see the users who
	 * have at least one department the current user can reach, each listed once. Paging runs after
	 * filtering, so the indexes count visible users only.
	 */
	public List<? extends IUser> searchUsersInCurUser(String name,
			int fromIndex, int toIndex) {
		List<? extends IUser> userList = searchAllUsers(name);
		String currentUserId = getCurrentUser().getId();
		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			userList = page(userList, fromIndex, toIndex);
			return userList;
		}

		List<IUser> result = new ArrayList<IUser>();
		for (IUser user : userList) {
			List<? extends IDepartment> deps = getDepartmentsOfUser(user.getId());
			for (IDepartment dep : deps) {
				// The contains check stops a user with several reachable departments from being
				// added once per department.
				if (isGroupAccessibleOfCurUser(dep.getId())
						&& (!result.contains(user))) {
					result.add(user);
				}
			}
		}
		result = page(result, fromIndex, toIndex);
		return result;
	}

	public int getMatchUsersNumber(String name) {
		List<? extends IUser> userList = searchAllUsers(name);
		return userList.size();
	}

	/**
	 * Applies the same visibility rule as searchUsersInCurUser, without paging, so a page request
	 * and this total agree.
	 */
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

	/**
	 * Returns true for admins, for targets with no default department, and for any group admin.
	 * The target's default department is not compared with the admin's own groups.
	 */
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

	/**
	 * Returns a boolean rather than throwing. Admins and root-department members pass. If the
	 * target has a default department, group admins pass and anyone else passes only when that
	 * department is reachable. With no default department, every department of the target must be
	 * reachable, and a target with no department at all passes.
	 */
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

	/**
	 * Returns the stored password value and throws when the name is unknown.
	 */
	public String getPassword(String userName) {
		UserBO userBO = UserManager.getInstance().getUserByName(userName);
		if (userBO != null)
			return userBO.getPassword();
		else {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		}
	}

	public List<? extends IUser> getUserByAttribute(String key, String value) {
		return UserDAO.getInstance().getByExtendedValue(
				key, value);
	}

	/**
	 * Plain groups get an empty department code. This is what makes getDepartmentsOfUser and
	 * getAllDepartments leave them out.
	 */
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

	/**
	 * Takes the first group that GroupDAO reports as a root, so at least one root must exist.
	 */
	public IGroup getRootGroup() {
		return (IGroup) getRootGroupsIntern().get(0);
	}

	public Group getGroupById(String id) {
		return getGroupByIdIntern(id);
	}

	public IGroup getGroupByName(String name) {
		return getGroupByNameIntern(name);
	}

	/**
	 * An empty department code falls back to the group name. Every department created here
	 * therefore has a non-empty code and counts as a department in the filters below.
	 */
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
		// The same fallback applies on update: an empty code becomes the department's current
		// name. An unknown id throws here before updateGroupIntern can report NOT_EXIST_GROUP.
		if ((departmentCode == null) || (departmentCode.equals(""))) {
			String depName = getDepartmentById(groupId).getName();
			departmentCode = depName;
		}
		return updateGroupIntern(groupId, groupAlias, desc, departmentCode);
	}

	public boolean deleteDepartment(String groupId) {
		return deleteGroupIntern(groupId);
	}

	/**
	 * Always returns a one-element list holding the DEPARTMENT group, with null in that slot when
	 * no such group exists.
	 */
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

	/**
	 * Throws NOT_EXIST_GROUP with the code as detail instead of returning null.
	 */
	public IDepartment getDepartmentByCode(String code) {
		GroupBO groupBO = UserManager.getInstance().getGroupByCode(code);
		if (groupBO == null) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_GROUP)
					.setDetail("code: " + code);
		}
		return groupBO.toGroup();
	}

	/**
	 * Filters all groups down to those with a department code. The DEPARTMENT root is included
	 * only when it has a code itself.
	 */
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
		// More than 500 raw matches, departments or not, throw SIZE_IS_LARGE before any filtering.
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
		result = page(result, fromIndex, toIndex);
		return result;
	}

	/**
	 * Pages first and filters after, so a page can hold fewer than toIndex minus fromIndex items
	 * even when more reachable matches exist.
	 */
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

	/**
	 * Counts reachable matches over the whole search rather than one page, so it can exceed the
	 * size of any single page from searchDepartmentsInCurUser.
	 */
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

	/**
	 * A department is reachable when the user is admin, holds it, or holds any ancestor of it.
	 * Each recursive call climbs one parent and reloads the user's departments. Example: user
	 * holds A, target C under B under A. C is not held, its parent B is not held, recurse on B,
	 * whose parent A is held, so true. A top-level department the user does not hold gives false.
	 */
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

	/**
	 * Returns false and changes nothing when the group is already under the target. Otherwise it
	 * moves the group and tells each notifier the old and new parent names. A notifier without
	 * moveGroup is skipped through NoSuchMethodError; any other failure throws after the move is
	 * done.
	 */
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
						notiflyList.get(i).moveGroup(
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
		// Name and alias are trimmed for creation, but the catalogue entry and notifiers receive
		// the untrimmed values. A null name or alias throws at trim.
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
					notiflyList.get(i).createRole(
							roleName, roleAlias, desc);
				}
			} catch (Exception e) {
				throw new QuararixException(
						UserManagerErrorCode.NOTIFY_ROLE_CREATE, e);
			}
		}
		return roleBO.getId();
	}

	/**
	 * Checks the new alias for a clash in groupId only when it differs from the current alias
	 * after trimming, then checks permission. saveRole rewrites the role with its old name and
	 * alias under groupId, and update then applies the new alias, desc and component definition.
	 * The roleName argument reaches only the catalogue entry.
	 */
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

	/**
	 * Same flow as updateRoleEx, but the alias clash check uses the role's creator group, or an
	 * empty id when it has none, and the role's group is left as it is.
	 */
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

	/**
	 * Notifiers are told first, so a notifier failure leaves the role in place. The delete, the
	 * catalogue removal and the log follow only after every notifier has succeeded.
	 */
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

	/**
	 * Throws NOT_EXIST_ROLE with the name as detail; getRoleByName2 returns null instead.
	 */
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
		roleList = page(roleList, fromIndex, toIndex);
		return roleList;
	}

	/**
	 * Admins and root-department members get all matches. Other users see roles whose creator
	 * department is one of theirs or lies below one, found by walking up from the creator. Roles
	 * with no creator group are left out. Example: user holds A, role created in C under B under
	 * A. C is not held, so the walk checks B, then A, which is held, and the role is added.
	 */
	public List<? extends IRole> searchRolesInCurUser(String name,
			int fromIndex, int toIndex) {
		List<? extends IRole> roleList = searchAllRoles(name);
		String currentUserId = getCurrentUser().getId();
		if ((isAdmin(currentUserId))
				|| (isGroupAdminOfRootGroup(currentUserId))) {
			roleList = page(roleList, fromIndex, toIndex);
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

		result = page(result, fromIndex, toIndex);
		return result;
	}

	public int getMatchRolesNumber(String name) {
		List<? extends IRole> roleList = searchAllRoles(name);
		// Unlike the search methods, this count throws once there are more than 500 matches.
		if (roleList.size() > 500) {
			throw new QuararixException(UserManagerErrorCode.SIZE_IS_LARGE);
		}
		return roleList.size();
	}

	/**
	 * For non-admins, a match is counted only when it is also in the current user's grantable
	 * roles. This is a different rule from the creator-department walk in searchRolesInCurUser.
	 */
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

	/**
	 * Returns null both for an unknown id and for a function belonging to a system other than the
	 * session's.
	 */
	public Function getFunctionById(String funcId) {
		String systemId = getInstance().getSystemId();
		Function func = FunctionDAO.getInstance().load(funcId);
		if (func == null) {
			return null;
		}
		if (systemId.equals(func.getSystemId())) {
			return func;
		}
		return null;
	}


	/**
	 * Only admins may create functions. The checks run in this order: id present, id unused in any
	 * system, id matching the code pattern, name present, name and alias unique among the
	 * siblings. The function is saved as non-built-in for the session's system, granted to ADMINS,
	 * and appended to its parent's sub-function list. A parent id that does not load makes it a
	 * root function.
	 */
	@Override
	public boolean createFunction(String funcId, String parentFuncId, String funcName, String funcAlias, String funcDesc) {
		//假如参数合法，就创建功能到该功能分类下，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}			
		
		if (funcId == null || funcId.equals("")){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ID_IS_NULL);
		}
		
		if (isExistFunction(funcId)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ID_EXISTS);
		}
		
		if (!isCode(funcId)) {
			throw new QuararixException(UserManagerErrorCode.FUNCID_IS_NOT_CODE);
		}
		
		if(StringUtil.isNullOrEmpty(funcName)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_NAME_IS_NULL);
		}
		
		if (isExistFunctionName(parentFuncId,funcName)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_NAME_EXISTS);
		}
		
		if (isExistFunctionAlias(parentFuncId, funcAlias)) {
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);
		}		
		
		Function func = new Function();
		func.setId(funcId);
		func.setName(funcName);
		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		func.setSystemId(getSystemId());
		func.setBuiltIn("0");
		Function parentFunction = null;
		if (!StringUtil.isNullOrEmpty(parentFuncId)) {
			parentFunction = FunctionDAO.getInstance().load(parentFuncId);
		}
		func.setParentFunction(parentFunction);
		FunctionDAO.getInstance().save(func);
		//将功能赋予系统管理员角色
		addFunctionToRoleIntern("ADMINS", funcId);
		
		// The parent's in-memory child list is updated and saved explicitly, alongside the child's
		// own parent reference.
		if (parentFunction != null) {
			parentFunction.getSubFunctions().add(func);
			FunctionDAO.getInstance().update(parentFunction);
		}
		return true;
		
	}

	/**
	 * Only the alias and description change. The alias clash check runs only when the alias
	 * differs, and compares against the siblings under the same parent, or the roots when there is
	 * none.
	 */
	@Override
	public boolean updateFunction(String funcId, String funcAlias, String funcDesc) {
		//假如参数合法，就修改功能的别名和描述，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}
		
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		
		Function func = getFunctionById(funcId);
		String pid = func.getParentFunction() == null ? null : func.getParentFunction().getId();
		if (! func.getAlias().equals(funcAlias)) {
			if (isExistFunctionAlias(pid, funcAlias)) {
				throw new QuararixException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);
			}
		}
		
		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		FunctionDAO.getInstance().update(func);
		return true;
		
	}

	/**
	 * Admins only. Built-in functions and functions that still have sub-functions are refused;
	 * sub-functions are counted after license filtering. The function is then taken out of every
	 * role, reloaded, deleted, and detached from its parent's child list.
	 */
	@Override
	public boolean deleteFunction(String funcId) {
		
		//假如参数合法，就删掉该功能，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}			
		
		if (! isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
	
		if (isBuiltInFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_FUNCTION);
		}
		//假如存在子功能，则不能删除。
		Function func = userManagerModule.getFunctionById(funcId);
		List<? extends IFunction> subFuncList = userManagerModule.getSubFunctions(funcId);
		if (subFuncList != null && subFuncList.size() > 0) {
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_FUNCTION);
		}
		
		//从角色中去掉这个功能
		List<Role> roles =  (func).getRolesToFunction();
		if(roles != null && roles.size() > 0) {
			for(int i=roles.size()-1;i >= 0;i--) {
				Role role = roles.get(i);
				removeFunctionFromRoleIntern(role.getId(),funcId);
			}
		}
		// the role's change was committed and its session closed: the function again, in the new one
		func = userManagerModule.getFunctionById(funcId);
		Function parentFunction = (func).getParentFunction();
		
		FunctionDAO.getInstance().deleteById(funcId);
		if (parentFunction != null) {
			parentFunction.getSubFunctions().remove(func);
			FunctionDAO.getInstance().update(parentFunction);
		}
		return true;
		
	}

	/**
	 * Returns the root functions of the session's system. It removes RESOURCEAUDIT without the
	 * Query license, DASHBOARD without Portal, and CREATEBIZREPORT unless ComplexReport or
	 * MetricReport is licensed. Removal happens on the list the DAO returned. Null licenses remove
	 * nothing.
	 */
	@Override
	public List<? extends IFunction> getRootFunctions() {
		//返回根功能列表，并去掉license不包含的功能
		stateModule.getCurrentUser().getId();
		String systemId = getSystemId();
		List<? extends IFunction> funcList = FunctionDAO.getInstance().getRootFunctions(systemId);
		List<String> licenses = getLicenses();
		if (funcList != null && licenses != null) {
			boolean hasQueryLicense = licenses.contains("Query");//ad_hoc_query	即席查询
			licenses.contains("BI3Insight"); 	//multidimensional_analysis 多维报表。
			boolean hasDashboardLicense = licenses.contains("Portal"); 		//dashboard 仪表盘/portal
			boolean hasComplexReportLicense = licenses.contains("ComplexReport"); 
			boolean hasMetricReportLicense = licenses.contains("MetricReport");
			List<String> denyFuncIds = new ArrayList<String>();
			if (!hasQueryLicense) {
				//动态分类
				denyFuncIds.add("RESOURCEAUDIT");
	
			}
			if (!hasDashboardLicense) {
				//报表分析
				denyFuncIds.add("DASHBOARD");
			}
			
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				//制作报表
				denyFuncIds.add("CREATEBIZREPORT");
			}
			if (denyFuncIds.size() > 0) {
				// Walking from the end keeps the indexes still to be visited valid after each
				// remove(i).
				for (int i=funcList.size()-1; i >= 0; i--) {
					String funcId = funcList.get(i).getId();
					if (denyFuncIds.contains(funcId)) {
						funcList.remove(i);
					}
				}
			}
			
		}
		return funcList;
		
	}

	public List<? extends IFunction> getRootFunctionsOfCurrentUser() {
		//当前用户可用的根功能
		List<? extends IFunction> result = filterFunctionsByCurrentUser(getRootFunctions());
		return result;
	}

	@Override
	public IFunction getParentFunction(String funcId) {
		//根据功能id返回其父功能
		stateModule.getCurrentUser().getId();
		// Throws NOT_EXIST_FUNCTION for an unknown id. A root function returns its null parent.
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
	
		IFunction func = getFunctionById(funcId);
		return func.getParentIFunction();
	}

	/**
	 * Returns the function's child list after removing ids the licenses do not cover. Three ids
	 * are always removed whatever the license: the jump-rule setting, the report-macro setting and
	 * the data-type reference parameters. Some entries need two missing licenses, e.g.
	 * BROWSE_BIZREPORT goes only when neither ComplexReport nor MetricReport is present. With null
	 * licenses only the always-removed filtering is skipped too.
	 */
	@Override
	public List<? extends IFunction> getSubFunctions(String funcId) {
		//根据父功能id返回子功能，并去掉license不包含的功能
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		
		IFunction func = getFunctionById(funcId);
		// The removals below are made on the list this call returns, through remove(i).
		List<? extends IFunction> result = func.getSubFunctions();
		//处理license相关功能，忽略license没有部分
		List<String> licenses = getLicenses();
		if (result != null && licenses != null) {
			//过滤不包含的功能
			boolean hasQueryLicense = licenses.contains("Query");//ad_hoc_query	即席查询
			boolean hasBI3InsightLicense = licenses.contains("BI3Insight"); 	//multidimensional_analysis 多维报表。
			licenses.contains("Portal"); 		//dashboard 仪表盘/portal
			boolean hasPageLicense = licenses.contains("Page"); 				//page 页面组件
			boolean hasMapLicense = licenses.contains("Map"); 				//地图。
			boolean hasChartLicense = licenses.contains("Chart"); 			//chart 图表组件
			boolean hasComplexReportLicense = licenses.contains("ComplexReport"); //free_analysis_report 自由格式报表。
			boolean hasMetricReportLicense = licenses.contains("MetricReport"); //indicator_report 指标报表。
			boolean hasAnalysisLicense = licenses.contains("Analysis");  		//ap  专业分析。
			boolean hasOlapQueryLicense = licenses.contains("OlapQuery");
			boolean hasWritebackLicense = licenses.contains("Writeback");  
			boolean hasJavaQueryLicense = licenses.contains("JavaQuery");  //javaQuery		
			boolean hasVisualQueryLicense = licenses.contains("VisualQuery");  //visual_query  高级关联向导等。
			boolean hasMigrationLicense = licenses.contains("Migration");  
			boolean hasRepositoryBackupLicense = licenses.contains("RepositoryBackup"); 
			boolean hasSessionManagerLicense = licenses.contains("SessionManager"); 
			boolean hasFileManagerLicense = licenses.contains("FileManager"); 
			boolean hasScheduleTaskLicense = licenses.contains("ScheduleTask"); 
			licenses.contains("Macro");  
			licenses.contains("Metadata");
			boolean hasInsightLicense = licenses.contains("Insight");
			List<String> denyFuncIds = new ArrayList<String>();
			//分析管理—>显示定制— > 设回跳规则
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_JUMPRULE");
			//通用设置—>报表宏
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_REPORTMACRO");
			
			if (!hasQueryLicense) {
				//分析管理—>显示定制—>自由格式报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT");
				//浏览分析—->浏览自由格式报表
				denyFuncIds.add("BROWSE_FLEXIBLEREPORT");
			}
	
			if (!hasBI3InsightLicense) {
				//分析管理—>显示定制—>多维分析报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT");
			}
			if (!hasPageLicense) {
				//门户管理
				denyFuncIds.add("CUSTOM_PORTALMANAGER");
				//分析管理—>门户管理->公共组件
				denyFuncIds.add("CUSTOM_PORTALMANAGER_PUBLICMANAGER");
			}
			
			if (!hasChartLicense) {
				//分析管理—>显示定制—>仪表盘。
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARD");
				//浏览分析—>仪表盘。
				denyFuncIds.add("BROWSE_DASHBOARD");
			}
			
			if (!hasMapLicense) {
				//分析管理—>显示定制—>地图仪表盘
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARMAP");
				//通用设置—>地域地图
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_REGIONALMAP");
				//浏览分析—>浏览地图。
				denyFuncIds.add("BROWSE_DMAP");
			}
			
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				//浏览分析—>浏览业务报表。
				denyFuncIds.add("BROWSE_BIZREPORT");
			}
			
			if (!hasMetricReportLicense) {
				//分析管理—>显示定制—>指标报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_INDICATEREPORT");
				//浏览分析—>指标报表
				denyFuncIds.add("BROWSE_METRICREPORT");
				//浏览分析—>引用模型指标
				denyFuncIds.add("CREATE_METRICREPORT");
				//浏览分析—>新建指标报表
				denyFuncIds.add("CREATEBIZREPORT_METRIC");
				//软件模块—>指标报表模块，于业务流程相关的权限--写回
				denyFuncIds.add("WRITE_BACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据保存
				denyFuncIds.add("DATA_SAVE");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据审核
				denyFuncIds.add("DATA_AUDIT");
				//软件模块—>指标报表模块，于业务流程相关的权限--审核回滚
				denyFuncIds.add("AUDIT_ROLLBACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据归档
				denyFuncIds.add("ARCHIVE");
				//软件模块—>指标报表模块，于业务流程相关的权限-归档回滚
				denyFuncIds.add("ARCHIVE_ROLLBACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--本期审核回滚
				denyFuncIds.add("CURRENT_AUDIT_ROLLBACK");
			}
			
			if (!hasComplexReportLicense) {
				//分析管理—>显示定制—>自由格式报表(走报表格式) 写回的相关权限，也是走报表格式权限
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FREEREPORT");
				//浏览分析—>浏览报表(走报表格式)
				denyFuncIds.add("BROWSE_FREEREPORT");
				//浏览分析—>新建业务报表(走报表格式)
				denyFuncIds.add("CREATEBIZREPORT_FREE");
			}
			
			if (!hasJavaQueryLicense) {
				//分析管理—>定义数据集—>JAVA查询。
				denyFuncIds.add("CUSTOM_DEFINEDATASET_JAVAQUERY");
			}
			
			if (!hasVisualQueryLicense) {
				//分析管理—>定义数据集—>可视化查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_VISUALQUERY");
			}
			
			if (!hasWritebackLicense) {
				//浏览分析，报表保存，添加列，添加行，删除列，删除行等权限。
				denyFuncIds.add("BROWSE_FREEREPORT_SAVE");
				denyFuncIds.add("BROWSE_FREEREPORT_DELCOLUMN");
				denyFuncIds.add("BROWSE_FREEREPORT_DELROW");
				denyFuncIds.add("BROWSE_FREEREPORT_APPENDCOLUMN");
				denyFuncIds.add("BROWSE_FREEREPORT_APPENDROW");
			}
			if (!hasAnalysisLicense) {
				//浏览分析—>浏览专业分析报表
				denyFuncIds.add("BROWSE_ANALYSISREPORT");
				//分析管理—>显示定制—>专业分析报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT");
			}
			
			if (!hasOlapQueryLicense) {
				//分析管理—>定义数据集—>OLAP查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_OLAPQUERY");
			}
			if (!hasAnalysisLicense && !hasOlapQueryLicense) {
				//资源管理—>新建数据源—->OLAP数据源
				denyFuncIds.add("CREATENEW_DATASOURCE_AP");
				//通用设置—>MDX模板
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_MDXTEMPLATES");
			}

			// Both the Analysis and the Insight license must be missing for the warning-style
			// setting to be removed.
			if (!hasAnalysisLicense && !hasInsightLicense) {
				//通用设置-大图预警设置
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			}
			
			if (!hasMigrationLicense) {
				//分析管理->管理工具->导入资源
				denyFuncIds.add("MANAGE_TOOLKIT_IMPORTRESOURCE");
				//分析管理->管理工具->导出资源
				denyFuncIds.add("MANAGE_TOOLKIT_EXPORTRESOURCE");
			}
			
			if (!hasRepositoryBackupLicense) {
				//分析管理->管理工具->资源库备份
				denyFuncIds.add("MANAGE_TOOLKIT_REPOSITORYBACKUP");
				//分析管理->管理工具->资源库还原
				denyFuncIds.add("MANAGE_TOOLKIT_REPOSITORYRESTORE");
			}

			if (!hasSessionManagerLicense) {
				//分析管理—>会话管理
				denyFuncIds.add("MANAGE_SESSION");
			}
			
			if (!hasFileManagerLicense) {
				//分析管理->显示定制->知识库
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FILERESOURCE");
				//浏览分析-> 知识库
				denyFuncIds.add("BROWSE_FILERESOURCE");
			}
			
			if (!hasScheduleTaskLicense) {
				//分析管理->定义数据集->临时表查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_TEMPTABLE");
			}
			
			//通用设置->数据类型与引用参数
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");			
			
			if (denyFuncIds.size() > 0) {
				// Removal runs from the last index down for the same reason as in
				// getRootFunctions.
				for (int i=result.size()-1; i >= 0; i--) {
					String fid = result.get(i).getId();
					if (denyFuncIds.contains(fid)) {
						result.remove(i);
					}
				}
			}
		}
		return result;
		
	}

	public List<? extends IFunction> getSubFunctionsOfCurrentUser(String funcId) {
		//当前用户可用的子功能
		List<? extends IFunction> result = filterFunctionsByCurrentUser(getSubFunctions(funcId));
		return result;
	}

	@Override
	public List<? extends IFunction> getAllFunctions() {
		
		//返回所有功能
		List<? extends IFunction> funcList = FunctionDAO.getInstance().getAllFunctions();
		return funcList;
		
	}

	@Override
	public List<? extends IFunction> getFunctionsOfRole(String roleId) {
		//给定一个角色，返回其功能
		IRole role = getRoleById(roleId);
		// An unknown role id leaves role null, so the id must exist.
		List<? extends IFunction> funcList = role.getAssignedFunctions();
		return funcList;
		
	}

	public List<? extends IUser> getUsersOfGroup(String groupId) {
		return getUsersOfGroupIntern(groupId);
		
	}

	public List<? extends IGroup> getGroupsOfUser(String userId) {
		//给定一个用户，返回其所属组（不含部门）
		List<? extends IGroup> groups = getGroupsOfUserIntern(userId, false);
		// Keeps only groups whose department code is empty, i.e. plain groups and not departments.
		List<IGroup> result = new ArrayList<IGroup>();
		for(IGroup group : groups) {
			if(StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
		
	}

	public boolean assignGroupsToUser(String userId, List<String> groupIdList) {
		//给用户分配组，同时保留用户原有的部门
		List<? extends IDepartment> deps = getDepartmentsOfUser(userId);
		for(IDepartment dep : deps) {
			groupIdList.add(dep.getId());
		}
		return assignGroupsToUserIntern(userId, groupIdList);
		
	}

	/**
	 * 返回用户的默认组id列表
	 */
	public List<String> getDefaultGroups(String userId) {
		UserBO userBO = new UserBO(UserDAO.getInstance().load(userId));
		return userBO.getDefaultGroups();
	}
	
	public boolean setDefaultGroups(String userId, List<String> defaultGroups) {
		UserBO userBO = new UserBO(UserDAO.getInstance().load(userId));
		userBO.setDefaultGroups(defaultGroups);
		return true;
	}
	
	/**
	 * Collects the user's plain groups, their children, and everything below each child. A group
	 * can appear more than once, e.g. when one held group lies under another held group.
	 */
	public List<? extends IGroup> getGrantableGroupsOfCurrentUser() {
		//返回当前用户可以授予的组 =  自己所属组 + 自己集成有效的所属组(底下任何一级)
		String userId = this.getCurrentUser().getId();
		List<IGroup> result = new ArrayList<IGroup>();
		List<? extends IGroup> groups = getGroupsOfUser(userId);
		result.addAll(groups);
		
		for (IGroup group : groups) {
			List<? extends IGroup> subGroups = getSubGroups(group.getId());
			result.addAll(subGroups);
			
			for (IGroup subGroup : subGroups) {
				result.addAll(getSubGroupsRecursively(subGroup.getId()));
			}
		}
		
		return result;
		
	}
	
	/**
	 * Same shape for departments, starting from getAllDepartmentsOfUser, so the DEPARTMENT root
	 * and its whole tree are included for its members. Duplicates are kept.
	 */
	public List<? extends IDepartment> getGrantableDepartmentsOfCurrentUser() {
		//返回当前用户可以授予的组 =  自己所属部门 + 自己集成有效的所属组(底下任何一级)
		String userId = this.getCurrentUser().getId();
		List<IDepartment> result = new ArrayList<IDepartment>();
		List<? extends IDepartment> departments = getAllDepartmentsOfUser(userId);
		result.addAll(departments);
		
		for (IDepartment department : departments) {
			List<? extends IDepartment> subDepartments = getSubDepartments(department.getId());
			result.addAll(subDepartments);
			
			for (IDepartment subDepartment : subDepartments) {
				result.addAll(getSubDepartmentsRecursively(subDepartment.getId()));
			}
		}
		
		return result;
		
	}

	/**
	 * Rewrites membership only for users the current user can see. Links to users who belong to
	 * the current user's own departments are deleted, then every id in userIdList is added. A
	 * built-in user in the list throws, possibly after earlier ids were already added.
	 */
	public boolean assignUsersToGroup(String groupId, List<String> userIdList) {
		//把用户分配到组中：先去掉当前用户可访问部门下的用户与该组的关系，再重新加入
		Group group = getGroupById(groupId);
		group.getAssignedUsers();
		
		List<IDepartment> groupList = new ArrayList<IDepartment>();
		List<? extends IDepartment> deps = this.getDepartmentsOfUser(this.getCurrentUser().getId());
		for(IDepartment dep : deps) {
			if( isGroupAccessibleOfCurUser(dep.getId()) ) {
				groupList.add(dep);
			}
		}
		
		List<IUser> usersList = new ArrayList<IUser>();
		for (IDepartment g : groupList) {
			List<? extends IUser> userList = this.getUsersOfGroup(g.getId());
			usersList.addAll(userList);
		}
		
		List<GroupToUser> getGroupToUserList = group.getGroupToUserList();
		if(getGroupToUserList != null && getGroupToUserList.size() > 0) {
			for(GroupToUser gtu : getGroupToUserList) {
				// Matching uses the user objects' equals, so a link survives unless its user is
				// among those collected above.
				if(usersList.contains(gtu.getUser())){
					GroupToUserDAO.getInstance().delete(gtu);
					gtu.getUser().getGroupToUserList().remove(gtu);
				}
			}
		}
		getGroupToUserList.removeAll(getGroupToUserList);
				
		
		for(String userId : userIdList) {
			// The error code depends on whether the target group is a department.
			if(isBuiltIn(userId)) {
				throw new QuararixException(group.isDepartment() ? UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_DEPARTMENT : UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_GROUP);
			}
			else {
				UserBO ubo = UserManager.getInstance().getUserById(userId);
				ubo.addUserToGroup(groupId );			}
		}
		return true;
	
	}

	/**
	 * Admins and root-department members get the whole member list. Other users get only those
	 * members who also belong to a department the current user can grant. A null member list
	 * returns null, but only after the grantable users have been gathered.
	 */
	public List<? extends IUser> getGrantableUsersOfDepartment(String departmentId) {
		// 得到某个部门下用户为当前用户所拥有 -> 当前用户自身或者子部门所有用户
		// 当前用户为系统管理员，用户管理员 -> 该部门下的所有用户
		List<? extends IUser> usersOfDep = getUsersOfDepartment(departmentId);
		
		if (isAdmin(this.getCurrentUser().getId()) || isGroupAdminOfRootGroup(this.getCurrentUser().getId())) {
			return usersOfDep;
		}
		List<? extends IDepartment> groupList = getGrantableDepartmentsOfCurrentUser();
		List<IUser> allUserList = new ArrayList<IUser>();
		for (IDepartment group : groupList) {
			List<? extends IUser> userList = this.getUsersOfGroup(group.getId());
			allUserList.addAll(userList);
		}
		
		List<IUser> result = new ArrayList<IUser>();
		if (usersOfDep == null) return null;
		for (IUser user : usersOfDep) {
			if (allUserList.contains(user)) {
				result.add(user);
			}
		}
		
		return result;
	
	}
	
	/**
	 * Admins get the GROUP root alone. Other users get their plain groups minus those whose direct
	 * parent is also one of them. Only the immediate parent is compared: with A over B over C and
	 * holdings A and C, both A and C stay.
	 */
	public List<? extends IGroup> getRootGrantableGroupsOfCurrentUser() {
		// 管理的顶层组 = 自己所属组 - 自己所属组的父组
		List<IGroup> result = new ArrayList<IGroup>();
		String userId = this.getCurrentUser().getId();
		if (isAdmin(userId)) {
			IGroup group = this.getGroupById("GROUP");
			result.add(group);
			return result;
		}
		
		List<? extends IGroup> groups = getGroupsOfUser(userId);
		result.addAll(groups);
		for (IGroup group : groups) {
			IGroup pgroup = this.getParentGroup(group.getId());
			if (groups.contains(pgroup)) {
				result.remove(group);
			}
		}
		
		return result;
		
	}

	/**
	 * A null id returns null. The groups are read from the role's group links in their stored
	 * order.
	 */
	public List<? extends IGroup> getGroupsOfRole(String roleId) {
		//得到拥有此角色的组
		if (roleId == null) {
			return null;
		}
		Role role = getRoleById(roleId);
		List<IGroup> groups = new ArrayList<IGroup>();
		List<GroupToRole> groupToRoleList = role.getGroupToRole();
		if(groupToRoleList != null) {
			for(GroupToRole gtr : groupToRoleList) {
				groups.add(gtr.getGroup());
			}
		}
		return groups;
	
	}

	@Override
	public List<? extends IUser> getUsersOfDepartment(String groupId) {
		return getUsersOfGroupIntern(groupId);
		
	}

	/**
	 * Uses the parent groups in the current hierarchy. It keeps the DEPARTMENT root even without a
	 * code, plus every group that has a code.
	 */
	public List<? extends IDepartment> getDepartmentsOfUserInCurHier(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(group.getId().equals("DEPARTMENT") || !StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
	
	}

	/**
	 * Adds the reachability check and drops repeats, both missing from
	 * getDepartmentsOfUserInCurHier.
	 */
	public List<? extends IDepartment> getDepartmentsOfUserInCurUser(String userId) {

		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(
				(group.getId().equals("DEPARTMENT") || !StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				&& isGroupAccessibleOfCurUser(group.getId())
				&& !result.contains(group)
				) {
				result.add(group);
			}
		}
		return result;
	}
	
	@Override
	public List<? extends IDepartment> getDepartmentsOfUser(String userId) {

		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
	}
	
	/**
	 * Like getDepartmentsOfUser, but membership of the DEPARTMENT root is always included,
	 * reloaded by id, even when its department code is empty.
	 */
	@Override
	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(group.getId().equals("DEPARTMENT")) {
				result.add(getDepartmentById("DEPARTMENT"));
			}
			else if(!StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		
		return result;
	}

    /**
     * 获取当前用户直接所属的集团
     * @return
     */
    public List<? extends IDepartment> getDepartmentsOfCurrentUser() {
        // Applies the same code filter as getDepartmentsOfUser, for the session's user.
        String userId = getCurrentUser().getId();
        List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
        List<IDepartment> result = new ArrayList<IDepartment>();
        for (IDepartment group : groups) {
            if (!StringUtil.isNullOrEmpty(group.getDepartmentCode()))
                result.add(group);
        }
        return result;
    }

    /**
     * 将用户分配到集团
     * @param userId 用户ID
     * @param groupId 集团ID列表
     * @return boolean
     */
    @Override
    public boolean assignDepartmentsToUser(String userId, List<String> groupId) {
        return assignGroupsToUserIntern(userId, groupId);
    }

    /**
     * 获取用户的默认集团ID列表
     * @param userId
     * @return
     */
    public List<String> getDefaultDepartments(String userId) {
        UserBO userBO = new UserBO(UserDAO.getInstance().load(userId));
        return userBO.getDefaultGroups();
    }

    /**
     * 将用户分配到默认集团
     *@param userId
     *@param defaultDepartments
     *@return boolean
     */
    @Override
    public boolean setDefaultDepartments(String userId, List<String> defaultDepartments)
    {
    	// Works out a previous group name for one notifier before changing the defaults. The first
    	// membership's group is taken, then replaced by each later membership marked default.
    	// Example: memberships X (not default) then Y (default) give Y. No default gives X, and no
    	// memberships give null.
    	UserBO userBO = new UserBO(UserDAO.getInstance().load(userId));
        // 查询该用户所属的默认组
    	List<GroupToUser> gtuList = userBO.getGroupToUserList();
    	String oldGroup = null;
    	int m=0;
    	for (GroupToUser gtu : gtuList) {
    	    if (m == 0) {
    	    	oldGroup = gtuList.get(0).getGroup().getName();
    	    }
    	    if (gtu.isDefault()){
    	       oldGroup = gtu.getGroup().getName();
    	    }
    	    m++;
    	}
    	
    	// Defaults are written before the catalogue and notifier steps, so a notifier failure
    	// still leaves them changed.
    	userBO.setDefaultGroups(defaultDepartments);
        // 写元数据
    	if (metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(),
					userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
    	List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if (notiflyList != null) {
            List<String> groupNameList = new ArrayList<String>();

        	// Ids that resolve to no department are left out of the name list sent to notifiers.
        	for (String depId : defaultDepartments) {
	            IDepartment dep = getDepartmentById(depId);
	            if (dep != null)
	            	groupNameList.add(dep.getName());
	        }
        	try {
        	    for (int i=0;i<notiflyList.size();i++) {
                    String className = notiflyList.get(i).getClass().getName();
                    // One notifier class, matched by its full name, receives the previous group
                    // name followed by the new ones. Every other notifier gets the new names only.
                    if ("quararix.weixin.UserManagerNotifier".equals(className)) {
                        List<String> wxgroupNameList = new ArrayList<String>();
                        wxgroupNameList.add(oldGroup);
                        wxgroupNameList.addAll(groupNameList);
                        notiflyList.get(i).assignGroupsToUser(userBO.getName(), wxgroupNameList);
                    }else {
                        notiflyList.get(i).assignGroupsToUser(userBO.getName(), groupNameList);
                    }
            	}
    		}catch (Exception e) {
    			throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
    		}
        }
        return true;
    }

    /**
     * 获取用户的默认分组
     * @param userId
     * @return
     */
    @Override
    public IDepartment getDefaultDepartment(String userId) {
    	// The default department comes from the user's stored memberships. An unknown user id
    	// makes the load return nothing.
    	UserBO userBO = new UserBO(UserDAO.getInstance().load(userId));
        return userBO.getDefaultGroup();
    }

    /**
     * 获取当前用户所有可分配集团的根集团。
     *@return
     */
    @Override
    public List<? extends IDepartment> getRootGrantableDepartmentsOfCurrentUser() {
        // Keeps only the departments with no ancestor among the user's own departments. Each one
        // walks its whole parent chain, and a held ancestor at any level removes it. Example:
        // holding A and C, with C under B under A, leaves only A.
        String userId = getCurrentUser().getId();
        String curHierId = "DEPARTMENT";
    	List<IDepartment> result = new ArrayList<IDepartment>();
    	List<? extends IDepartment> deps = getDepartmentsOfUserInCurHier(userId);
    	result.addAll(deps);
        for (IDepartment dep : deps) {
            IDepartment pdep = dep;
            while (pdep != null) {
                pdep = getParentDepartment(pdep.getId());
                if (deps.contains(pdep)) {
                    result.remove(dep);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户可授权的角色列表
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getGrantableRolesOfCurUser() {
        // The session's user is reloaded through UserManager rather than taken from the session
        // object.
        String userId = stateModule.getCurrentUser().getId();
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getGrantableRoles();
    }

    /**
     * 获取用户已分配到的角色列表
     * @param userId 用户ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getAssignedRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAssignedRoles();
    }

    //查询用户的所有角色列表，供客户端使用
    public List<? extends IRolesOfGroup> getAllRolesOfUserForClient(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRolesList();

    }

    /**
     * 获取用户已分配到的角色列表 + 继承的角色列表 + 当前用户可授权的角色列表
     * @param userId 用户ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getUnionRolesOfUser(String userId) {
        // Merges assigned, inherited and grantable roles in that order and removes repeats by id,
        // so the first object seen for an id is the one kept.
        List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRole> assignedRoles = getAssignedRolesOfUser(userId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfUser(userId);
        Set<String> ids = new HashSet<String>();
        List<IRole> result = new ArrayList<IRole>();
        for (IRole role : assignedRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        for (IRole role : inheritedRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        for (IRole role : grantableRoles) {
            if (ids.add(role.getId())) {
                result.add(role);
            }
        }
        return result;
    }

    @Override
    public List<? extends IRole> getInheritedRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getInheritRoles();
    }

    @Override
    public List<? extends IRole> getAllRolesOfUser(String userId) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRoles();
    }

    @Override
    public List<? extends IRole> getAllRolesOfCurrentUser() {
        String userId = stateModule.getCurrentUser().getId();
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        return userBO.getAllRoles();
    }

    /**
     * 将用户分配到角色
     * @param userId 用户ID
     * @param roleIdList 角色Id列表
     * @return boolean
     */
    @Override
    public boolean assignRolesToUser(String userId, List<String> roleIdList) {
        // Passes true so the role cache is updated along with the assignment.
        return assignRolesToUserInner(userId, roleIdList, true);
    }

    /**
     * Built-in users are refused. The assigned roles are copied before and after the change so
     * notifiers receive both lists. updateRoleCache is passed through to the business object, and
     * the log entry carries fixed message text.
     */
    public boolean assignRolesToUserInner(String userId, List<String> roleIdList, boolean updateRoleCache) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);
        if (isBuiltIn(userId)) {
            throw new QuararixException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE);
        }
        // Copying into a new list keeps the before state, even if the business object changes its
        // own list during setAssignedRolesInner.
        List<Role> tempBeforeRoles = userBO.getAssignedRoles();
        List<IRole> beforeRoles = new ArrayList<IRole>();
        if(tempBeforeRoles != null) {

            for(Role role: tempBeforeRoles) {
                beforeRoles.add(role);
            }
        }
        userBO.setAssignedRolesInner(roleIdList, updateRoleCache);
        // 修改元数据
        if (metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(),
					userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
        List<Role> tempAfterRolesList = userBO.getAssignedRoles();
        List<IRole> afterRoles = new ArrayList<IRole>();
        if(tempAfterRolesList != null) {

            for(Role role: tempAfterRolesList) {
                afterRoles.add(role);
            }
        }

        List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if(notiflyList != null) {
            try {
                for(int i = 0; i < notiflyList.size(); ++i)
                  notiflyList.get(i).assignRolesToUser(userBO.getName(), beforeRoles, afterRoles);
            }catch(Exception e) {
                throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE,e);
            }

        }
        OperationLog.getInstance().addOperationLog(OperationType.ASSIGNROLESTOUSER, "修改");
        return true;
    }

    /**
     * 将角色分配到用户
     * @param roleId 角色Id
     * @param userIdList 用户ID列表
     * @return boolean
     */
    @Override
    public boolean assignUsersToRole(String roleId, List<String> userIdList) {
        // Collects the new ids and the previously assigned ids, so every user whose roles may have
        // changed gets a fresh catalogue entry. addUsersToRole updates the role. Notifiers get the
        // role name and the new id list only, and an empty name when the role can no longer be
        // loaded.
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<User> oldUsers =roleBO.getAssignedUsers();
		Set<String> uids = new HashSet<String>();
		uids.addAll(userIdList);
		if (oldUsers != null){
  			for (User u : oldUsers){
  				uids.add(u.getId());
  			}
        }
        UserManager.getInstance().addUsersToRole(roleId, userIdList);
        Role role = getRoleById(roleId);
        String roleName ="";
        if (role != null){
        	roleName = role.getName();
        }
        
        List<IUserManagerNotifier> notiflyList = getNotiflyList();
        if(notiflyList != null) {
            try {
                for(int i = 0; i < notiflyList.size(); ++i) {
                    notiflyList.get(i).assignUsersToRole(roleName, userIdList);
                }
            }catch(Exception e) {
                throw new QuararixException(UserManagerErrorCode.NOTIFY_USER_CREATE,e);
            }

        }
        // 修改元数据
        if (metadataModule != null) {
			List<CategoryResource> datas = new ArrayList<CategoryResource>();
			CategoryResource res = new CategoryResource(role.getId(),
					role.getName(), role.getAlias(), role.getDesc(),
					"ROLE");
			datas.add(res);
			for (String userId : uids){
				UserBO userBO = UserManager.getInstance().getUserById(userId);
				res = new CategoryResource(userBO.getId(),
						userBO.getName(), userBO.getAlias(), userBO.getDesc(),
						"USER");
				datas.add(res);
			}
			metadataModule.addCategoryResources(datas);
		}
        return true;
    }

    /**
     * Admins get every directly assigned user. Other users get those with at least one parent
     * group they can reach; the break keeps each such user to one entry.
     */
    public List<? extends IUser> getCurUsersOfRole(String roleId) {
        List<User> result = new ArrayList<User>();
        String userId = stateModule.getCurrentUser().getId();
        getGroupsOfUserIntern(userId, false);
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<User> userList = roleBO.getAssignedUsers();
        boolean isAdmin = isAdmin(getCurrentUser().getId());
        for (User user : userList) {
            if (isAdmin){
            	result.add(user);
            }else{
            	List<Group> parentGroups = getGroupsOfUserIntern(user.getId(),false);
                for (Group group : parentGroups) {
                	if(isGroupAccessibleOfCurUser(group.getId())){
                		result.add(user);
                		break;
                	}
                }
            }

        }
        return result;
    }

    @Override
    public List<? extends IUser> getUsersOfRole(String roleId) {
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        return roleBO.getAssignedUsers();
    }

    /**
     * 获取当前角色的所有用户，包含拥有此角色的分组（及其子分组）的用户，以及直接分配到此角色的用户
     * @param roleId
     * @return HashSet<IUser>
     */
    @Override
    public HashSet<IUser> getAllUsersOfRole (String roleId) {
        // Unions the members of each group holding the role, and of all its subgroups whatever the
        // link's descend flag, with the directly assigned users. The HashSet drops repeats
        // according to the users' equals.
        HashSet<IUser> userSet = new HashSet<IUser> ();
        RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
        List<GroupToRole> GroupToRoleList = roleBO.getGroupToRole();
        for (GroupToRole gtr : GroupToRoleList) {
            Group group = gtr.getGroup();
            userSet = getAllUsersOfGroup(userSet, group);
        }
        List<? extends IUser> userList = roleBO.getAssignedUsers();
        for (IUser user : userList) {
            userSet.add(user);
        }
        return userSet;
    }

    /**
     * 递归获取组中所有的用户，包括子组中的用户
     * @param userSet
     * @param group
     * @return
     */
    public HashSet<IUser> getAllUsersOfGroup (HashSet<IUser> userSet, Group group) {
        // Adds to the set it is given and returns that same set, descending through child groups
        // depth first.
        String groupId = group.getId();
        List<? extends IUser> userList = getUsersOfGroup(groupId);
        for (IUser user : userList) {
            userSet.add(user);
        }
        List<Group> groups = UserManager.getInstance().getGroupByParentGroup(group);
        for (Group g : groups) {
            getAllUsersOfGroup(userSet, g);
        }
        return userSet;
    }

    /**
     * Collects the roles created by each of the current user's parent groups, reloading every
     * group by id. Repeats across groups are kept.
     */
    public List<? extends IRole> getCreatedRolesOfCurrentUser() {
        UserBO currentUser = new UserBO((User)stateModule.getCurrentUser());
        List<? extends IGroup> groups = currentUser.getParentGroup();
        List<Role> result = new ArrayList<Role>();
        for(IGroup group : groups){
            Group gr = getGroupById(group.getId());
            result.addAll(gr.getCreatedRoles());
        }
        return result;
    }

    /**
     * 获取当前集团的下级集团
     * @param groupId 当前集团Id
     * @return List<? extends IGroup>
     */
    public List<? extends IGroup> getSubGroups(String groupId) {
        return getSubGroupsIntern(groupId);
    }

    /**
     * 获取当前集团的上级集团
     * @param groupId
     * @return
     */
    public IGroup getParentGroup(String groupId) {
        return getParentGroupIntern(groupId);
    }

    /**
     * 将集团分配到角色
     * @param groupId 集团Id
     * @param roleForGroupList 集团的角色分配列表
     * @return boolean
     */
    public boolean assignRolesToGroup(String groupId, List<IRoleForGroup> roleForGroupList) {
    	return assignRolesToGroupIntern(groupId, roleForGroupList);
    }

    /**
     * 将角色分配到集团
     * @param roleId 角色Id
     * @param groupIdList 集团ID列表
     * @return
     */
    public boolean assignGroupsToRole(String roleId,List<String> groupIdList){
    	return assignGroupsToRoleIntern(roleId, groupIdList);
    }

    /**
     *  获取当前集团分配到的角色列表
     * @param groupId 集团ID
     * @return List<? extends IRoleForGroup>
     */
    public List<? extends IRoleForGroup> getAssignedRolesOfGroup(String groupId) {
    	return getAssignedRolesOfGroupIntern(groupId);
    }
    /**
     * 获取当前集团分配到的继承角色列表
     * @param groupId 集团ID
     * @return
     */
    public List<? extends IRole> getInheritedRolesOfGroup(String groupId) {
    	return getInheritedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取当前集团分配到的角色列表+继承角色列表+当前用户可授权的角色列表
     * @param groupId 集团ID
     * @return List<? extends IRole>
     */
    public List<? extends IRole> getUnionRolesOfGroup(String groupId) {
        // Same merge order and id-based deduplication as getUnionRolesOfUser, but null roles and
        // links without a role are skipped.
        List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRoleForGroup> assignedRoles = getAssignedRolesOfGroup(groupId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfGroup(groupId);
         Set<String> ids = new HashSet<String>();
         List<IRole> result = new ArrayList<IRole>();
         for (IRoleForGroup role : assignedRoles) {
              if (role.getRole() != null) {
                if (ids.add(role.getRole().getId())) {
                     result.add(role.getRole());
                }
              }
         }
         for (IRole role : inheritedRoles) {
              if (role != null) {
                  if (ids.add(role.getId())) {
                	   result.add(role);
                  }
              }
         }
         for (IRole role : grantableRoles) {
             if (role != null) {
                   if (ids.add(role.getId())) {
                       result.add(role);
                   }
               }
          }

        return result;
    }

    public List<? extends IRole> getAllRolesOfGroup(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        return groupBO.getAllRoleList();
    }

    public List<? extends IRole> getCreatedRolesOfGroup(String groupId){
        List<Role> result = new ArrayList<Role>();
        // Uses the group's filtered created-role list, which is the same list getSubGroupsAndRoles
        // returns.
        Group gr = getGroupById(groupId);
        result.addAll(gr.getFilteredCreatedRoles());
        return result;
    }

    /**
     * 获取当前集团的下级集团
     * @param groupId 当前集团ID
     * @return
    */
    @Override
    public List<? extends IDepartment> getSubDepartments(String groupId) {
        return getSubGroupsIntern(groupId);
    }

    /**
     * 获取当前集团的上级集团
     * @param groupId 当前集团ID
     * @return
     */
    @Override
    public IDepartment getParentDepartment(String groupId) {
    	return getParentGroupIntern(groupId);
    }

    /**
     * Returns null for an unknown id rather than throwing.
     */
    public List<? extends IDepartment> getDescendDepartment(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO != null) {
            return groupBO.getDescendGroups();
        }
        return null;
    }

    /**
     * 将集团分配到角色上
     * @param groupId
     * @param roleForGroupList
     * @return
     */
    @Override
    public boolean assignRolesToDepartment(String groupId, List<IRoleForGroup> roleForGroupList) {
    	return assignRolesToGroupIntern(groupId, roleForGroupList);
    }
    /**
     * 将角色分配到集团上
     * @param roleId
     * @param groupIdList
     * @return
     */
    public boolean assignDepartmentsToRole(String roleId, List<String> groupIdList) {
        return assignGroupsToRoleIntern(roleId, groupIdList);
    }

    /**
     * 获取集团的角色列表，不包括从父集团继承的角色
     * @param groupId
     * @return
     */
    @Override
	public List<? extends IRoleForGroup> getAssignedRolesOfDepartment(String groupId) {
        return getAssignedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取集团继承的的角色列表，返回Role集合
     * @param groupId
     * @return
     */
    @Override
    public List<? extends IRole> getInheritedRolesOfDepartment(String groupId) {
    	return getInheritedRolesOfGroupIntern(groupId);
    }

    /**
     * 获取集团的角色列表、集团继承的角色和当前用户可授权的角色，返回Role集合
     * @param groupId
     * @return
     */
    public List<? extends IRole> getUnionRolesOfDepartment(String groupId) {
    	// Removes repeats through equals with result.contains rather than by id, and does not skip
    	// null roles the way getUnionRolesOfGroup does.
    	List<? extends IRole> grantableRoles = getGrantableRolesOfCurUser();
        List<? extends IRoleForGroup> assignedRoles = getAssignedRolesOfDepartment(groupId);
        List<? extends IRole> inheritedRoles = getInheritedRolesOfDepartment(groupId);
        List<IRole> result = new ArrayList<IRole>();
         for (IRoleForGroup role : assignedRoles) {
             if (!result.contains(role.getRole())) {
                   result.add(role.getRole());
             }
          }
          for (IRole role : inheritedRoles) {
                if (!result.contains(role)) {
                  result.add(role);
                }
          }
          for (IRole role : grantableRoles) {
              if (!result.contains(role)) {
                result.add(role);
              }
          }
      return result;
    }

    /**
     * 获取角色分配的功能列表
     * @param roleId
     * @return
     */
    @Override
    public List<? extends IFunction> getFunctionsByRoleId(String roleId) {
    	// The security service's list is passed through filterHiddenFunctions, which removes the
    	// hidden functions and their descendants from that list in place.
    	List<Function> funcList = securityService.getFunctionsByRoleId(roleId);
    	return filterHiddenFunctions(funcList);
    }

    /**
     * Lists each ancestor of the role's functions that is not itself granted, each once. Example:
     * the role has C (parent B, parent A) and A. For C, B is listed, then A stops the walk because
     * it is granted, giving [B]. A walk also stops at an ancestor already listed.
     */
    public List<String> getGrayCheckFunctionIdsByRoleId(String roleId) {
        List<String> result = new ArrayList<String>();
        List<? extends IFunction> funcs = getFunctionsByRoleId(roleId);
        if (funcs != null && funcs.size() > 0) {
            List<String> checkedIds = new ArrayList<String>();
            for (IFunction func : funcs)
                checkedIds.add(func.getId());
            for (IFunction func : funcs) {
                IFunction pf  = func.getParentIFunction();
                while (pf != null && !checkedIds.contains(pf.getId()) && !result.contains(pf.getId())) {
                    result.add(pf.getId());
                    pf = pf.getParentIFunction();
                }
            }
        }
        return result;
    }

    /**
     * Checks permission before the id checks, then refuses ADMINS. Ids that getFunctionById cannot
     * resolve, including other systems' functions, are dropped, and repeats are removed before the
     * security service stores the list.
     */
    @Override
	public boolean setFunctionsOfRole(String roleId, List<String> functionList) {
    	UserManager.getInstance().assertCanOperateRole(roleId);
        if (roleId != null && !roleId.equals("")) {
          if(roleId.equals("ADMINS")){
        	  throw new QuararixException(UserManagerErrorCode.CANNOT_SET_BUILTIN_ROLE_FUNCTION);
          }

          List<String> functionIdList = new ArrayList<String>();
          for(String funcId: functionList) {
		      IFunction func = getFunctionById(funcId);
		      if(func != null && !functionIdList.contains(func.getId())) {
                  functionIdList.add(func.getId());
              }
          }
          securityService.setFunctionsOfRole(roleId,functionIdList);
        } else {
          throw new QuararixException(UserManagerErrorCode.ROLEID_IS_NULL);
        }
        return true;
    }

    /**
     * Skips both the ADMINS guard and the id filtering, and passes the list as given.
     * createFunction and deleteFunction rely on it to change ADMINS.
     */
    public boolean setFunctionsOfRoleIntern(String roleId, List<String> functionList) {
    	UserManager.getInstance().assertCanOperateRole(roleId);
        if (roleId != null && !roleId.equals("")) {
          securityService.setFunctionsOfRole(roleId,functionList);
        } else {
          throw new QuararixException(UserManagerErrorCode.ROLEID_IS_NULL);
        }
        return true;
    }

    /**
     * 判断当前id是否为内置
     * @param id 用户、集团、角色、功能的id
     * @return
     */
    @Override
	public boolean isBuiltIn(String id){
    	return UserManager.getInstance().isBuiltIn(id);
    }

    /**
     * 判断当前用户是否是超级用户
     * @param userId 当前用户Id
     * @return
     */
    @Override
    public boolean isAdmin(String userId){
    	UserBO userBO =UserManager.getInstance().getUserById(userId);
        return userBO.isAdmin();
    }

    /**
     * 判断当前用户是否是超级管理员或者集团管理员
     * @param userId
     * @return
     */
    @Override
    public boolean isGroupAdmin(String userId){
    	UserBO userBO =UserManager.getInstance().getUserById(userId);
        return userBO.isGroupAdmin();
    }

    /**
     * 判断用户是否属于组织结构的根节点
     * @param userId
     * @return
     */
    public boolean isGroupAdminOfRootGroup(String userId){
    	// True when one of the user's plain groups, as getGroupsOfUser returns them, has the id
    	// DEPARTMENT.
    	List<? extends IGroup> groupsList = getGroupsOfUser(userId);
    	for(IGroup group:groupsList){
    		if(group.getId().equals("DEPARTMENT"))
    			return true;
    	}
		return false;
    }

    /**
     * 判断当前用户是否是超级管理员
     * @return
     */
    @Override
    public boolean isCurrentUserAdmin(){
    	// Throws SESSION_INVALID when nobody is logged in, instead of returning false.
    	if(stateModule.getCurrentUser() == null) {
            throw new QuararixException(CommonErrorCode.SESSION_INVALID);
        }
    	UserBO userBO =new UserBO((User)stateModule.getCurrentUser());
        return userBO.isAdmin();
    }

    public boolean assertCurrentUserCanUpdateRole(String roleId) {
        return false;
    }

    public boolean canCurrentUserOperateUserManager() {
        // Throws SESSION_INVALID when nobody is logged in; otherwise true for admins and group
        // admins.
        if(stateModule.getCurrentUser() == null)
            throw new QuararixException(CommonErrorCode.SESSION_INVALID);
        String userId = stateModule.getCurrentUser().getId();
        return isAdmin(userId) || isGroupAdmin(userId);
    }

    public List<Boolean> groupIsDescend(String groupId) {

    	return null;

    }

	/**
	 * Returns a two-element list: the sub-group list first, then the direct user list. The client
	 * reads them by position.
	 */
	@Override
	public List getSubGroupsAndUsers(String groupId) {
		List result = new ArrayList();
		result.add(getSubGroups(groupId));
		result.add(getUsersOfGroup(groupId));
		return result;
	}

	/**
	 * Two elements: the sub-group list, then the group's filtered created roles.
	 */
	@Override
	public List getSubGroupsAndRoles(String groupId) {
		List result = new ArrayList();
		result.add(getSubGroups(groupId));
		result.add(getCreatedRolesOfGroup(groupId));
		return result;
	}

	/**
	 * Only the value "0" counts as not built in. Null or any other value counts as built in, so
	 * "1" or "" both give true.
	 */
	public boolean isBuiltInFunction(String functionId) {
        IFunction function = getFunctionById(functionId);
		if (function.isBuiltIn() == null) {
			return true;
		} else if (function.isBuiltIn().equals("0")) {
			return false;
		} else {
			return true;
		}
	}

	//返回验证结果， 检查cVersion与合法版本是否一致
	public boolean checkVersion(String cVersion) {
    	try {
			// Reads at most 100 bytes of the version file in the platform default charset and
			// compares exactly. Any trailing newline in the file must therefore be part of
			// cVersion too.
			InputStream is=GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			String sVersion = new String(bs, 0, len);
			return cVersion.equals(sVersion);
		} catch (Exception e) {
			return true;
		}

	}

	public IUserProperty getUserPropertyByName(String propName) {

		return null;
	}

	public String getUserPropertyValue(String propName) {

		return null;
	}

	 /**
	  * Upsert keyed by user id and key: an existing row gets the new value and long value,
	  * otherwise a new row is saved. Always returns true.
	  */
	 @Override
	 public boolean addUserAttribute(String userId, String key, String value, String longValue) {
	 	UserAttributeKey id = new UserAttributeKey();
		id.setUserId(userId);
   		id.setKey(key);
		UserAttribute dbUserAttr = UserAttributeDAO.getInstance().load(id);
		if (dbUserAttr != null){
		    dbUserAttr.setValue(value);
		    dbUserAttr.setLongValue(longValue);
			UserAttributeDAO.getInstance().update(dbUserAttr);
			return true;
		}
	 	UserAttribute userAttr = new UserAttribute();
	 	userAttr.setUserId(userId);
	 	userAttr.setKey(key);
	 	userAttr.setValue(value);
	 	userAttr.setLongValue(longValue);
	 	UserAttributeDAO.getInstance().save(userAttr);
	 	return true;
	 }

	 /**
	  * Deletes by the composite user-id and key; always returns true.
	  */
	 @Override
	    public boolean removeUserAttribute(String userId, String key) {
	        	UserAttributeKey id = new UserAttributeKey();
	        	id.setUserId(userId);
	        	id.setKey(key);
	        	UserAttributeDAO.getInstance().deleteById(id);
	        	return true;
	        }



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

    /**
     * Unlike addUserAttribute, this needs the row to exist; it loads the row and overwrites both
     * values.
     */
    @Override
    public boolean updateUserAttribute(String userId, String key, String value,
            String longValue) {
        UserAttributeKey id = new UserAttributeKey();
        id.setUserId(userId);
        id.setKey(key);
        UserAttribute userAttr = UserAttributeDAO.getInstance()
                .load(id);
        userAttr.setValue(value);
        userAttr.setLongValue(longValue);
        UserAttributeDAO.getInstance().update(userAttr);
        return true;
    }

    @Override
    public List<? extends IExtensionAttribute> getAllUserAttributes(
            String userId) {
        return UserAttributeDAO
                .getInstance().getByUser(userId);
    }

    @Override
    public IExtensionAttribute getUserAttribute(String userId, String key) {
        UserAttributeKey id = new UserAttributeKey();
        id.setUserId(userId);
        id.setKey(key);
        return UserAttributeDAO.getInstance()
                .load(id);
    }

    /**
     * Upsert keyed by group id and key, on the same pattern as addUserAttribute.
     */
    @Override
    public boolean addGroupAttribute(String groupId, String key, String value,
            String longValue) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttribute dbGroupAttr = GroupAttributeDAO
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

    /**
     * Needs the row to exist, like updateUserAttribute.
     */
    @Override
    public boolean updateGroupAttribute(String groupId, String key,
            String value, String longValue) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        GroupAttribute groupAttr = GroupAttributeDAO
                .getInstance().load(id);
        groupAttr.setValue(value);
        groupAttr.setLongValue(longValue);
        GroupAttributeDAO.getInstance().update(groupAttr);
        return true;
    }

    @Override
    public List<? extends IExtensionAttribute> getAllGroupAttributes(
            String groupId) {
        return GroupAttributeDAO
                .getInstance().getByGroup(groupId);
    }

    @Override
    public IExtensionAttribute getGroupAttribute(String groupId, String key) {
        GroupAttributeKey id = new GroupAttributeKey();
        id.setGroupId(groupId);
        id.setKey(key);
        return GroupAttributeDAO
                .getInstance().load(id);
    }

    /**
     * Department attributes are stored as group attributes under the department's group id; these
     * wrappers only forward.
     */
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


    /**
     * On the first call it reads the text of each element under usermanagerNotifier-class from
     * configuration, then instantiates each distinct name once, in list order, and configures it
     * with the servlet context. Errors while reading the configuration are ignored. Any error
     * while loading a class throws NOTIFY_INIT_FAIL without the cause.
     */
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

        // The field is assigned before any class loads, so after a failed load later calls return
        // the partly filled list instead of retrying.
        notiflyList = new ArrayList<IUserManagerNotifier>();
        ServletContext context = (ServletContext) userManagerConfig
                .getServletContext();
        try {
            // notifier classes are loaded through the repository module's class loader
            java.lang.reflect.Field f = Class.forName(
                    "quararix.repository.DAOModule").getDeclaredField(
                    "classLoader");
            // Reads a static field by reflection, so null is passed as the target object.
            ClassLoader classloader = (ClassLoader) f.get(null);
            if (classloader == null) // none is set: the class path of the server, as its other readers do
                classloader = UserManagerModule.class.getClassLoader();
            Set<String> classNames = new HashSet<String>();
            for (int i = 0; i < notifierClassList.size(); i++) {
                String className = notifierClassList.get(i);
                // The set skips repeated names, so a name given in both configuration and
                // addNotifierClass yields a single instance.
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

    /**
     * Rebuilds the role's function list without funcId and stores it through the path that skips
     * the ADMINS guard.
     */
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

    /**
     * Accepts letters, digits, hyphen and underscore only. An empty string counts as a code and
     * null does not. Example: "A_1-b" passes and "a.b" fails.
     */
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

    /**
     * Appends funcId to the role's current ids without a duplicate check and stores them without
     * the ADMINS guard. This lets createFunction grant the new function to ADMINS.
     */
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

    /**
     * Creates the group through UserManager, then adds the catalogue entry, the log and the
     * notifier calls. Notifiers receive the parent id and names but not the new id.
     */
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


    /**
     * Permission is checked against the parent group, or an empty id for a root group, before the
     * fields are updated.
     */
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

        // The log text is built from localised labels plus the id and the new alias.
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

    /**
     * The group is loaded before deletion so its name and alias are still available for the log
     * and for notifiers.
     */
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
        return GroupDAO
                .getInstance().getRoot();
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

    /**
     * Returns null for an unknown group, which callers that iterate the result must allow for.
     */
    private List<? extends IUser> getUsersOfGroupIntern(String groupId) {
        GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
        if (groupBO == null) {
            return null;
        }

        return groupBO.getAssignedUsers();
    }

    /**
     * inCurHierarchy selects the parent groups in the current hierarchy instead of all parent
     * groups.
     */
    private List<Group> getGroupsOfUserIntern(String userId,
            boolean inCurHierarchy) {
        UserBO userBO = UserManager.getInstance().getUserById(userId);

        if (inCurHierarchy) {
            return userBO.getParentGroupInCurHierarchy();
        }
        return userBO.getParentGroup();
    }

    /**
     * force is passed to setAssignedGroups; the public paths pass false. Returns false and changes
     * nothing for an unknown user.
     */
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
        return groupBO.getParentGroup();
    }

    /**
     * Converts each entry into a [roleId, "true" or "false"] pair for the descend flag, replaces
     * the group's roles with these pairs, and sends the same pairs to notifiers. A null list
     * returns false and changes nothing.
     */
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

    /**
     * Compares against the names of the siblings under parentId, or the license-filtered roots
     * when parentId is null or empty. An empty name never clashes.
     */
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

    /**
     * Uses the same sibling lookup for aliases. A null alias clashes only with a sibling whose
     * alias is also null.
     */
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

    /**
     * An empty parent id means the root level. A parent id that does not load returns null, which
     * both callers treat as no clash.
     */
    private List<? extends IFunction> getFunctionsByParentId(String parentId) {

        if ("".equals((parentId))) {
            parentId = null;
        }

        List<? extends IFunction> result = null;
        if (parentId == null) {
            result = getRootFunctions();
        } else {
            Function parentFunc = FunctionDAO.getInstance().load(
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

        // Loads straight from the store, ignoring the session's system id, unlike getFunctionById.
        if (FunctionDAO.getInstance().load(functionId) == null)
            return false;
        return true;
    }

    /**
     * Depth first: each child is followed by all of its own descendants.
     */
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
        // An empty or null id deletes nothing.
        GroupExpDAO.getInstance().deleteByUserid(userid);
      }
    }

    /**
     * Replaces the user's expression records. Existing ones are deleted first, then every entry
     * with at least two items becomes a DATALIMIT record of group id (item 0) and operate (item
     * 1). Example: [["G1","read"],["G2"]] stores one record, for G1.
     */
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
        return userManagerConfig.getShowFunctionManager();
    }

    /**
     * True when groupId is one of the user's departments or an ancestor of one. Example: user in C
     * under B under A, asking for A. C does not match, the walk goes to B, then A, true.
     */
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

    /**
     * Only direct department memberships count, unlike isUserOfGroupRecursively.
     */
    public boolean hasGroupByUserId(String userId, String groupId) {
        List<? extends IDepartment> groups = getAllDepartmentsOfUser(userId);
        for (IDepartment iDepartment : groups) {
            if(iDepartment.getId().equals(groupId)) return true;
        }
        return false;
    }


	/**
	 * Protected, so other code obtains the instance through getInstance rather than building its
	 * own.
	 */
	protected UserManagerModule() {
	}

	public static UserManagerModule getInstance() {
		return userManagerModule;
	}

	public boolean getMyPasswordModifyConfig() {
		return userManagerConfig.getShowMypasswordModifyBtn();
	}

	/**
	 * 同步用户
	 */
	public boolean synchronizeUser() {
		// 获取第三方接口实现类
		userSynchronizationClass = getSynchronizationUserClass();
		// Once getSynchronizationUserClass has returned, the instance is set; this branch rethrows
		// for a null instance with the configured class name as detail.
		if (userSynchronizationClass == null) {
			throw new QuararixException(UserManagerErrorCode.USERSYNCHRONIZATIONCLASS_INIT_FAIL).setDetail(
					userManagerConfig.getUserSynchronizationClass());
		}
		// The order matters. Groups are synchronised top-down first so later steps find them by
		// name, then roles so group and user assignments can resolve them, then each group's roles
		// and users. Last, local departments the third party no longer reports are removed.
		List<GroupInfo> rootGroups = new ArrayList<GroupInfo>();
		try {
			// 获取第三方根部门
			rootGroups = userSynchronizationClass.getRootGroups();
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_ROOTGROUP_INTRIRD_FAIL, e);
		}
		List<GroupInfo> synchronizedGroups = new ArrayList<GroupInfo>();
		if (rootGroups != null) {
			for (GroupInfo rootGroup : rootGroups) {
				// 同步根部门信息
				List<GroupInfo> groups = synchronizeSubGroups(rootGroup);
				if (groups != null && groups.size() > 0) {
					synchronizedGroups.addAll(groups);
				}
			}
		}

		// 同步角色信息
		synchronizeRoles();
		List<String> synchronizedGroupsName = new ArrayList<String>();
		for (GroupInfo group : synchronizedGroups) {
			// 同步部门角色分配信息
			synchronizeRolesOfGroup(group);

			// 同步用户信息
			synchronizeUsersOfGroup(group);
			synchronizedGroupsName.add(group.getName());
		}
		// 删除第三方不存在的部门信息
		IGroup rootGroup = getGroupById("DEPARTMENT");
		deleteGroupsNotExistInThird(synchronizedGroupsName, rootGroup);
		return true;
	}

	/**
	 * Depth-first walk that creates or updates this group and then its third-party subgroups,
	 * returning them parent first. Since a parent is handled before its children, a child's
	 * getGroupByName on the parent name finds it. A parent that cannot be found leaves the group
	 * under "DEPARTMENT".
	 */
	private List<GroupInfo> synchronizeSubGroups(GroupInfo groupInfo) {
		// The parent id defaults to DEPARTMENT and changes only when a local group has the
		// parent's name.
		String parentGroupId = "DEPARTMENT";
		GroupInfo parentGroupInfo = groupInfo.getParentGroup();
		if (parentGroupInfo != null) {
			IGroup parentGroup = getGroupByName(parentGroupInfo.getName());
			if (parentGroup != null) {
				parentGroupId = parentGroup.getId();
			}
		}

		GroupBO biGroup = UserManager.getInstance().getGroupByName(groupInfo.getName());
		String groupId = "";
		// Groups are matched by name only, so two third-party groups with the same name map to one
		// local group.
		if (biGroup == null) {// 分类树中没有该部门信息，创建部门
			groupId = createDepartment(parentGroupId, groupInfo.getName(), groupInfo.getAlias(), groupInfo.getDesc(),
					groupInfo.getOrgId());
		} else {// 如果有，更新部门信息
			groupId = biGroup.getId();
			// 判断部门是否被移动
			IGroup oldParentGroup = getParentGroup(groupId);
			if (oldParentGroup != null) {
				// A different parent id moves an existing group by relinking it under the new
				// parent. A local group with no parent is never moved.
				if (!parentGroupId.equals(oldParentGroup.getId())) {
					Group newParentGroup = getGroupById(parentGroupId);
					// 建立新的部门层次关系
					Group group = getGroupById(groupId);
					GroupBO.setParentGroup(group, newParentGroup);
				}
			}
			// A null third-party field keeps the local value, so the third party can leave a field
			// null without erasing it. An empty string is passed through as is.
			String alias = groupInfo.getAlias();
			if (alias == null) {
				alias = biGroup.getAlias();
			}
			String desc = groupInfo.getDesc();
			if (desc == null) {
				desc = biGroup.getDesc();
			}
			String orgId = groupInfo.getOrgId();
			if (orgId == null) {
				orgId = biGroup.getOrgId();
			}
			// updateDepartment replaces an empty org id with the group's name, so a group with no
			// org id keeps a code.
			updateDepartment(groupId, alias, desc, orgId);
		}

		List<GroupInfo> subGroups = null;
		List<GroupInfo> result = new ArrayList<GroupInfo>();
		try {
			// 获取第三方子部门
			subGroups = userSynchronizationClass.getSubGroups(groupInfo);
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_SUBGROUP_INTRIRD_FAIL, e);
		}
		// The group itself is added even when the subgroup lookup returns null or empty, so leaf
		// groups still get their roles and users synchronized.
		result.add(groupInfo);
		if (subGroups == null || subGroups.size() == 0) {
			return result;
		}

		for (GroupInfo subGroup : subGroups) {
			result.addAll(synchronizeSubGroups(subGroup));
		}
		return result;
	}

	/**
	 * A null role list leaves the group's assignments untouched, while an empty list clears them.
	 * Roles unknown locally are skipped. Each entry is the pair [roleId, "false"].
	 */
	private void synchronizeRolesOfGroup(GroupInfo groupInfo) {
		// The group is matched by name, and a name with no local group is skipped before the role
		// list is examined.
		List<RoleInfo> assignedRoles = groupInfo.getRoles();
		GroupBO groupBO = UserManager.getInstance().getGroupByName(groupInfo.getName());
		if (groupBO == null)
			return;
		List<List<String>> roleInfoList = new ArrayList<List<String>>();
		if (assignedRoles == null) {
			return;
		} else {
			if (assignedRoles.size() == 0) {
				groupBO.setAssignedRoles(null);
				return;
			}
			for (RoleInfo roleInfo : assignedRoles) {
				String roleName = roleInfo.getName();
				IRole role = getRoleByName2(roleName);
				if (role == null)
					continue;
				List<String> roleList = new ArrayList<String>();
				roleList.add(role.getId());
				roleList.add("false");
				roleInfoList.add(roleList);
			}
			groupBO.setAssignedRoles(roleInfoList);
		}

	}

	/**
	 * Creates or updates every role the third party reports, then deletes local non-built-in roles
	 * it no longer reports, but only when shallRoleSynchronize agrees. Each delete is committed at
	 * once when deleteRole returns true.
	 */
	private void synchronizeRoles() {
		// A null or empty third-party list creates and updates nothing. The deletion pass then
		// offers every local non-built-in role to shallRoleSynchronize.
		List<RoleInfo> thirdRoleList = new ArrayList<RoleInfo>();
		try {
			thirdRoleList = userSynchronizationClass.getAllRoles();
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_ALLROLES_INTRIRD_FAIL, e);
		}
		List<String> thirdRoleNameList = new ArrayList<String>();
		if (thirdRoleList != null && thirdRoleList.size() > 0) {
			for (RoleInfo roleInfo : thirdRoleList) {
				thirdRoleNameList.add(roleInfo.getName());
				IRole role = getRoleByName2(roleInfo.getName());
				String name = roleInfo.getName();
				String alias = roleInfo.getAlias();
				String desc = roleInfo.getDesc();
				// The creator group defaults to DEPARTMENT and is replaced by the named group only
				// when it exists locally.
				String groupId = "DEPARTMENT";
				String groupName = roleInfo.getGroupName();
				if (groupName != null) {
					IGroup group = getGroupByName(groupName);
					if (group != null) {
						groupId = group.getId();
					}
				}

				if (role == null) {
					// A role created here is passed an empty string in the last argument. Roles
					// already present are updated with the same empty string.
					createRole(name, alias, desc, groupId, "");
					continue;
				} else {
					if (alias == null) {
						alias = role.getAlias();
					}
					if (desc == null) {
						desc = role.getDesc();
					}
					updateRole(role.getId(), alias, desc, "");
				}
			}
		}
		// 获取本地所有角色信息
		List<? extends IRole> allRolesInBI = getAllRoles();
		for (IRole role : allRolesInBI) {
			// Only roles that are missing by name and not built in are offered to
			// shallRoleSynchronize, together with the creator group name when there is one.
			if (thirdRoleNameList.contains(role.getName()) == false && isBuiltIn(role.getId()) == false) {
				Role r = getRoleById(role.getId());
				Group creatorGroup = r.getCreatorGroup();
				RoleInfo roleInfo = null;
				if (creatorGroup != null) {
					roleInfo = new RoleInfo(role.getName(), role.getAlias(), role.getDesc(), creatorGroup.getName());
				} else {
					roleInfo = new RoleInfo(role.getName(), role.getAlias(), role.getDesc());
				}
				try {
					if (userSynchronizationClass.shallRoleSynchronize(roleInfo)) {
						boolean result = deleteRole(role.getId());
						if (result == true) {
							daoModule.doCommit();
						}
					}
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.SHALL_ROLE_SYNCHRONIZE_FAIL, e);
				}
			}
		}
	}

	/**
	 * A null or empty user list returns before the deletion pass, so local users of that group are
	 * then never removed.
	 */
	private void synchronizeUsersOfGroup(GroupInfo groupInfo) {
		List<UserInfo> thirdUserList = new ArrayList<UserInfo>();
		try {
			thirdUserList = userSynchronizationClass.getUsersOfGroup(groupInfo);
		} catch (IOException e) {
			throw new QuararixException(UserManagerErrorCode.GET_USERSOFGROUP_INTHIRD_FAIL, e);
		}
		if (thirdUserList == null || thirdUserList.size() == 0) {
			return;
		}
		// Users are created in the local group with the same name, or in DEPARTMENT when none
		// matches.
		IGroup biGroup = getGroupByName(groupInfo.getName());
		String biGroupId = "DEPARTMENT";
		if (biGroup != null) {
			biGroupId = biGroup.getId();
		}
		List<String> thirdUserNameList = new ArrayList<String>();

		for (UserInfo userInfo : thirdUserList) {
			IUser user = getUserByName(userInfo.getName());
			String name = userInfo.getName();
			String alias = userInfo.getAlias();
			String desc = userInfo.getDesc();
			String password = userInfo.getPassword();
			String userId = "";
			boolean enabled = userInfo.getEnabled();
			if (user == null) {
				// createUser runs the user-count license check, so creation throws once the stored
				// count is above the cap.
				userId = createUser(biGroupId, name, alias, desc, password, enabled);
			} else {
				userId = user.getId();
				if (alias == null) {
					alias = user.getAlias();
				}
				if (desc == null) {
					desc = user.getDesc();
				}
				// An existing user's password and enabled flag always come from the third party;
				// only alias and desc fall back to the local values when null.
				updateUser(userId, alias, desc, userInfo.getPassword(), enabled);
			}

			// The user's groups come from UserInfo when set, otherwise from a separate
			// getGroupsOfUser call. Only groups that already exist locally are assigned, and one
			// is marked default only when its name equals getDefaultGroupName.
			List<GroupInfo> thirdGroupList = userInfo.getGroups();
			if (thirdGroupList == null) {
				try {
					thirdGroupList = userSynchronizationClass.getGroupsOfUser(name);
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.GET_GROUPSOFUSER_INTHIRD_FAIL, e);
				}
			}

			List<String> defaultDepartmentIdList = new ArrayList<String>();
			List<String> groupIdList = new ArrayList<String>();
			if (thirdGroupList != null && thirdGroupList.size() > 0) {
				for (GroupInfo thirdGroup : thirdGroupList) {
					String thirdGroupName = thirdGroup.getName();
					IGroup group = getGroupByName(thirdGroupName);
					if (group != null) {
						groupIdList.add(group.getId());
					}
					if (group != null && userInfo.getDefaultGroupName() != null
							&& userInfo.getDefaultGroupName().equals(thirdGroupName)) {
						defaultDepartmentIdList.add(group.getId());
					}
				}
				if (groupIdList != null && groupIdList.size() > 0) {
					assignDepartmentsToUser(userId, groupIdList);
				}
				if (defaultDepartmentIdList != null && defaultDepartmentIdList.size() > 0) {
					setDefaultDepartments(userId, defaultDepartmentIdList);
				}
			}
			// 同步角色
			synchronizeRolesOfUser(userInfo);
			thirdUserNameList.add(name);
		}

		// 删除第三方不存在的用户信息
		List<? extends IUser> usersInBI = getUsersOfGroup(biGroupId);
		if (usersInBI == null || usersInBI.size() == 0) {
			return;
		}
		// A user missing from this group's third-party list is deleted only if it is not built in
		// and the third party reports no groups for that name. A user who only moved to another
		// group is kept.
		for (IUser user : usersInBI) {
			String name = user.getName();
			if (thirdUserNameList.contains(name) == false && isBuiltIn(user.getId()) == false) {
				try {
					List<GroupInfo> groups = userSynchronizationClass.getGroupsOfUser(name);
					if (groups == null || groups.size() == 0) {
						deleteUser(user.getId());
					}
				} catch (IOException e) {
					throw new QuararixException(UserManagerErrorCode.GET_GROUPSOFUSER_INTHIRD_FAIL, e);
				}
			}
		}
	}

	/**
	 * 同步用户角色
	 */
	private void synchronizeRolesOfUser(UserInfo userInfo) {
		// 根据用户同步信息，分配角色信息给用户
		List<RoleInfo> assignedRoles = userInfo.getRoles();
		// The local user is matched by name; an unknown user returns without changes.
		List<String> roleIdList = new ArrayList<String>();
		User user = getUserByName(userInfo.getName());
		if (user == null) {
			return;
		}
		String userId = user.getId();
		// Built-in users are skipped here because assignRolesToUserInner would throw for them.
		if (isBuiltIn(userId)) {
			return;
		}

		// A null role list leaves the user's roles alone. An empty list, or one with only unknown
		// names, passes an empty id list to assignRolesToUser.
		if (assignedRoles != null) {
			for (RoleInfo roleInfo : assignedRoles) {
				String name = roleInfo.getName();
				IRole role = getRoleByName2(name);
				String roleId = null;
				if (role == null)
					continue;
				roleId = role.getId();
				roleIdList.add(roleId);
			}
			assignRolesToUser(userId, roleIdList);
		}
	}

	/**
	 * 删除第三方不存在的部门信息
	 */
	private void deleteGroupsNotExistInThird(List<String> groupNameList, IGroup pgroup) {

		String name = pgroup.getName();
		String groupId = pgroup.getId();
		boolean isExist = false;
		isExist = groupNameList.contains(name);
		// For a group missing from the third-party names, members are handled first. A member's
		// plain-group ids are collected; with two or more, this group's id is removed and the rest
		// are reassigned, and otherwise the member is deleted unless built in.
		if (isExist == false) {
			// 修改部门下成员的所属部门为其他部门。
			List<? extends IUser> usersOfGroup = getUsersOfGroup(groupId);
			if (usersOfGroup != null && usersOfGroup.size() > 0) {
				for (IUser user : usersOfGroup) {
					List<? extends IGroup> groupsOfUser = getGroupsOfUser(user.getId());
					List<String> newGroupIdList = new ArrayList<String>();
					for (IGroup g : groupsOfUser) {
						newGroupIdList.add(g.getId());
					}
					// groupsOfUser is dereferenced on the loop above, so the null check here never
					// changes the result.
					if (groupsOfUser != null && groupsOfUser.size() > 1) {
						newGroupIdList.remove(groupId);
						assignGroupsToUser(user.getId(), newGroupIdList);
					} else {
						if (!isBuiltIn(user.getId())) {// 删除用户
							deleteUser(user.getId());
						}
					}
				}
			}
		}

		// Children are handled before the group itself, so its subtree is processed while the
		// group still exists.
		List<? extends IGroup> subGroups = getSubGroups(pgroup.getId());
		// 递归处理子部门
		for (IGroup group : subGroups) {
			deleteGroupsNotExistInThird(groupNameList, group);
		}

		// 如果该部门在第三方没有对应的信息，删除该部门。
		if (!isBuiltIn(groupId) && isExist == false)
			deleteGroup(groupId);
	}

	/**
	 * getSynchronizationUserClass:(得到具体指定实现的同步用户接口实体类)
	 * 
	 * @return IUserSynchronization
	 */
	private IUserSynchronization getSynchronizationUserClass() {
		// Returns the cached instance. The class is loaded with Class.forName, not the repository
		// class loader used for notifiers.
		if (userSynchronizationClass != null)
			return userSynchronizationClass;
		try {
			// Any failure to load, instantiate or configure the class is wrapped with the
			// configured class name as detail.
			userSynchronizationClass = (IUserSynchronization) Class.forName(userManagerConfig.getUserSynchronizationClass()).newInstance();
			userSynchronizationClass.config((ServletContext) userManagerConfig.getServletContext());
		} catch (Exception e) {
			throw new QuararixException(UserManagerErrorCode.USERSYNCHRONIZATIONCLASS_INIT_FAIL, e).setDetail(userManagerConfig
					.getUserSynchronizationClass());
		}
		return userSynchronizationClass;
	}

	/**
	 * showUserSynchronization:(是否配置了第三方用户同步类)
	 * 
	 * @return boolean
	 */
	public boolean showUserSynchronization() {

		// True when a synchronisation class name is configured, whether or not it can be loaded.
		String result = userManagerConfig.getUserSynchronizationClass();
		if (!StringUtil.isNullOrEmpty(result)) {
			return true;
		} else {
			return false;
		}
	}


	public SecurityService getSecurityService() {
		return securityService;
	}

	/**
	 * Registers the persistent classes, loads the usermanager configuration and creates the
	 * security service. It must run before login or any method that reads the configuration or the
	 * security service.
	 */
	public void activate() {
		daoModule.addPOJOClass(User.class);
		daoModule.addPOJOClass(Group.class);
		daoModule.addPOJOClass(Role.class);
		daoModule.addPOJOClass(GroupToRole.class);
		daoModule.addPOJOClass(GroupToUser.class);
		daoModule.addPOJOClass(Function.class);
		daoModule.addPOJOClass(GroupAttribute.class);
		daoModule.addPOJOClass(GroupExp.class);
		daoModule.addPOJOClass(UserAttribute.class);

		// Without a framework, userManagerConfig is left unset and methods that read it will fail.
		if (framework != null) {
			//读取框架配置中的 usermanager 配置
			userManagerConfig = new UserManagerConfig();
			Element daoElement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion()
					.getDocument().getDocumentElement(), "usermanager");
			XmlUtility.loadObject(daoElement, userManagerConfig);
			userManagerConfig.setServletContext(framework.getServletContext());
			
			//当使用外部密码校验接口的时候，提前检查类的路径配置是否正确。
			if (userManagerConfig.getDefaultEncryptType().equals("CLASS")) {
				String validationClass = userManagerConfig.getValidationClass();
				if (!StringUtil.isNullOrEmpty(validationClass)) {
					try {
						// Loads and initialises the class through the context class loader when
						// there is one. A missing class is only logged, so startup continues.
						ClassLoader clzLoader = Tools.getContextClassLoader();
						if (clzLoader != null) {
							Class.forName(validationClass, true, clzLoader);
						} else {
							Class.forName(validationClass);
						}
					} catch (ClassNotFoundException e) {
						LOG.error(e);
					}
				}
			}
		}
		securityService = new SecurityServiceImpl();
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public UserManagerConfig getUserManagerConfig() {
		return userManagerConfig;
	}

	public void setUserManagerConfig(UserManagerConfig userManagerConfig) {
		this.userManagerConfig = userManagerConfig;
	}

	public IFramework getFramework() {
		return framework;
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * Returns what login, loginFor or loginFromDB stored, "" after switchUser, and null when
	 * nothing was stored.
	 */
	public String getCurrentUserPassword() {
		return (String) stateModule.getSessionAttribute(LOGIN_PASSWORD);
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	public IFunctionAuth getFunctionAuth() {
		return functionAuth;
	}

	public void setFunctionAuth(IFunctionAuth functionAuth) {
		this.functionAuth = functionAuth;
	}

	/**
	 * getCurrentUserQueryMaxRow:(获取当前用户的角色权限中可查询的最大行数). <br/>
	 * JsonObject : {"maxRow":5000} 如果创建角色时建的是空的JsonObject，则查询不限制
	 * 当前角色未设置最大行数maxRow,则查询不限制:Integer.MAX_VALUE
	 */
	public int getCurrentUserQueryMaxRow() {
		// The largest maxRow across the roles wins, e.g. roles with 5000 and 8000 give 8000. One
		// role with an empty definition or without the key returns Integer.MAX_VALUE at once. With
		// no roles the loop never runs and 0 is returned.
		List<? extends IRole> roles = getAllRolesOfUser(getCurrentUser().getId());
		int maxRow = 0;

		for (IRole role : roles) {
			String componentDefine = role.getComponentDefine();
			if (StringUtil.isNullOrEmpty(componentDefine)) {
				return Integer.MAX_VALUE;
			}
			JSONObject jObj = JSONObject.fromString(componentDefine);
			String key = "maxRow";
			if (jObj.has(key)) {
				int roleMaxRow = jObj.getInt(key);
				if (roleMaxRow > maxRow) {
					maxRow = roleMaxRow;
				}
			} else {
				return Integer.MAX_VALUE;
			}
		}
		return maxRow;
	}

	// 获得默认的加密方式
	public String getDefaultEncryptType() {
		return userManagerConfig.getDefaultEncryptType();
	}

	public List searchAllUserByCondition(String condition) {
		List result = new ArrayList();
		// Each matching user appears once per assigned group whose path resolves. getGroupPath
		// builds a fresh list each time, so appending the user changes no other entry.
		List<User> allUser = UserManager.getInstance().searchAllByCondition(condition);
		for (User user : allUser) {
			UserBO userBO = UserManager.getInstance().getUserById(user.getId());
			List<Group> assignedGroups = userBO.getAssignedGroups();
			for (Group group : assignedGroups) {
				List groups = getGroupPath(group.getId());
				if (groups == null || groups.size() == 0)
					continue;
				// The user is appended after the group path, giving one [root, ..., group, user]
				// entry per assigned group.
				groups.add(user);
				result.add(groups);
			}
		}
		return result;
	}

	public List searchAllRolesByCondition(String condition) {
		List result = new ArrayList();
		// Each role contributes its creator group's path with the role appended; roles whose path
		// is null or empty are skipped.
		List<? extends IRole> searchAllRoles = searchAllRoles(condition);
		for (IRole role : searchAllRoles) {
			Role r = getRoleById(role.getId());
			Group group = r.getCreatorGroup();
			List groups = getGroupPath(group.getId());
			if (groups == null || groups.size() == 0)
				continue;
			groups.add(r);
			result.add(groups);

		}
		return result;
	}

	/**
	 * Unlike the user and role searches, a null path is added as it is.
	 */
	public List searchAllDepartmentsWithPath(String condition) {
		List result = new ArrayList();
		for (IDepartment dept : searchAllDepartments(condition)) {
			List groups = getGroupPath(dept.getId());
			result.add(groups);
		}
		return result;
	}

	public List searchAllUserAndDepartmentsByCondition(String condition) {
		List result = new ArrayList();
		// User entries come first, then the department paths.
		result.addAll(searchAllUserByCondition(condition));
		result.addAll(searchAllDepartmentsWithPath(condition));

		return result;

	}

	/**
	 * Returns the chain from the root group down to groupId. It returns null when the lookup
	 * throws or finds nothing. Example: for a group C under B under A the result is [A, B, C].
	 */
	public List<Group> getGroupPath(String groupId) {
		LinkedList<Group> result = new LinkedList<Group>();
		Group group;
		try {
			group = getGroupById(groupId);
		} catch (Exception e) {
			return null;
		}
		if (group == null)
			return null;
		while (group != null) {
			result.addFirst(group);
			group = GroupBO.getParentGroup(group);
		}

		return result;
	}
	
	/**
	 * Description:判断是否启用删除以及更新用户
	 */
	public boolean isEnableUpdateUser() {
		// With no such attribute, updates are allowed.
		final String DISABLE_USER_UPDATE = "disable_User_Update";
		// The attribute must hold a Boolean when present, or the cast fails. A true value disables
		// updates.
		if (stateModule.hasAttribute(DISABLE_USER_UPDATE)){
			Boolean value = (Boolean)stateModule.getAttribute(DISABLE_USER_UPDATE);
			return !value.booleanValue();
		} else {
			return true;
		}
	}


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

		// Each role element holds a funcs list of function ids only; the definitions themselves
		// are in the functions section.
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
			// role without a creator group is written with an empty groupid.
			Group creatorGroup = getRoleById(role.getId()).getCreatorGroup();
			XmlUtility.addAttribute(atts,"groupid",creatorGroup == null ? "" : creatorGroup.getId());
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
		// Each user element lists its directly assigned role ids under assignedroles. Group
		// membership is written with the groups, not here.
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
		// Data-limit expressions, then group attributes and user attributes, are each written as
		// empty elements that carry only attributes.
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
		// A null root list still writes an empty functions element, so the import finds the
		// section either way.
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
		// Null alias, desc, system id and built-in flag become empty attributes; the import reads
		// them back as empty strings.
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
		// Starts from the stored root groups; each is written by exportGroup, followed by its
		// subtree.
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
		// An empty pid marks a root group for the import.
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
			// A null element returns before any cache clearing or deletion.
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
			// Statement and connection are closed in separate try blocks, so an error closing the
			// first still closes the second.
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
						// The parent is loaded from storage, so it must already exist, either from
						// before the import or from an earlier element.
						pfunc = FunctionDAO.getInstance().load(pid);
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
						// An empty pid leaves the group without a parent.
						pgroup = GroupDAO.getInstance().load(pid);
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
					// Roles are saved with their creator group and function list in one step;
					// group links come in the final pass.
					RoleDAO.getInstance().save(role);
				}
			}
		}

		// 删除所有现有用户
		List<? extends IUser> users = getAllUsers();
		// Existing users are removed only at this point, after groups, functions and roles have
		// been rewritten.
		UserDAO.getInstance().deleteAll((List<User>) users);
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
					
					// Users are saved with their role list; group membership is restored in the
					// final pass from the stored group elements.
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
			// Each group is reloaded by id so the new links point at the stored group.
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
		// Asks the class for its public getInstance method; a missing method throws
		// NoSuchMethodException to the caller.
		Method getInstanceMethod = cls.getMethod("getInstance");
		// getInstance is called as a static method, with null as the target.
		return getInstanceMethod.invoke(null, new Class[0]);
	}

    /**
     * The composite module's clearCache is called by reflection; any failure is only logged so
     * callers continue.
     */
    private void clearCache() {
        // Looks up a public no-argument clearCache on the instance returned and invokes it.
        try {
            Object daoModule = getCompositeModule();
            Method doCommitMethod = daoModule.getClass().getMethod("clearCache");
            doCommitMethod.invoke(daoModule);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

	/**
	 * 导入用户
	 * @param file xls文件
	 */
	public void importUserFromExcel(FileItem file)
	{
		// A null file or a name not ending in .xls does nothing. Groups, then roles, then users
		// are imported, each from its own sheet.
		if (file != null)
		{
			// Only the old binary .xls format is read; any other file name is silently ignored.
			if (file.getName().toLowerCase().endsWith(".xls"))
			{
				try
				{
					HSSFWorkbook book = new HSSFWorkbook(file.getInputStream());
					// Each sheet is looked up by its name in the current language first, then by
					// its Chinese name, so templates from either locale import.
					HSSFSheet sheet = book.getSheet(StringUtil.getLanguageValue("Group"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("Group", Locale.CHINA));
					if (sheet != null)
					{
						// Data starts at the third row because the first two hold the template
						// header; reading stops at the first missing row or, at most, at row
						// 64999.
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								// Numeric ids are cut to whole numbers, so a cell holding 12.0
								// becomes "12" rather than "12.0".
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								// A row with an empty id ends the sheet only if columns 1 to 5 are
								// also empty; any filled column there means a missing id and
								// aborts the whole import.
								for (short j = 1; j < 6; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPGROUPIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}

							cell = row.getCell((short) 1);
							String name;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								name = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else break;

							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();

							String desc = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								desc = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							String orgId = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								orgId = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();

							// A group with no organisation id takes its name as that id.
							if ("".equals(orgId))
								orgId = name;
							String pgroupid = "";
							cell = row.getCell((short) 5);
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								pgroupid = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							// saveGroup receives the id, name, alias, description, parent id and
							// org id in that order; an empty parent id is passed through as "".
							UserManager.getInstance().saveGroup(id, name, alias, desc, pgroupid,orgId);
						}
					}
					// Groups are imported before roles and roles before users, so later rows can
					// reference ids created by earlier sheets.
					sheet = book.getSheet(StringUtil.getLanguageValue("Role"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("Role", Locale.CHINA));
					if (sheet != null)
					{
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								for (short j = 1; j < 5; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPROLEIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}
							// Role cells are read as text without the numeric conversion applied
							// to group cells, so a numeric role name reads as, for example,
							// "12.0".
							cell = row.getCell((short) 1);
							String name;
							if (cell == null || "".equals(cell.toString().trim()))
								break;
							name = cell.toString().trim();

							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = cell.toString().trim();

							String desc = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								desc = cell.toString().trim();
							String groupId = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								groupId = cell.toString().trim();
							// saveRole receives the id, name, alias, description and group id; a
							// missing group cell is passed as "".
							UserManager.getInstance().saveRole(id, name, alias, desc, groupId);
						}
					}
					sheet = book.getSheet(StringUtil.getLanguageValue("User"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("User", Locale.CHINA));
					if (sheet != null)
					{
						int count = 0;
						Map<Integer, Integer> map = getInstance().getFramework().getFrameworkConfiguraion().getLicenseMap();
						// The license entry under this key caps the number of user accounts; with
						// no entry the cap is 20.
						Integer accounts = map.get(1287013028);
						int acc = 20;
						if (accounts != null)
							acc = accounts;
						// Above 10000 accounts the count stays 0 and is never compared
						// meaningfully, so a large license lifts the limit; at or below it the
						// existing user count is the starting point.
						if(acc<=10000){
							count = UserDAO.getInstance().getUsersCount();
						}
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								// For users the blank-row check covers columns 1 to 8.
								for (short j = 1; j < 9; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPUSERIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}

							cell = row.getCell((short) 1);
							String name;
							if (cell == null || "".equals(cell.toString().trim())){
                                throw new QuararixException(UserManagerErrorCode.IMPUSERNAMEISNULL).setDetail("Row:" + i);
                            }
                            name = cell.toString().trim();
                            // A numeric name is formatted with no decimals, so 123.0 becomes
                            // "123".
                            if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                                DecimalFormat df = new DecimalFormat("0");
                                name = df.format(cell.getNumericCellValue());
                            }
                            //判断用户名是否带有'\','/','|','"','*','?','%','<','>',':','[',']',(,);如果有，不导入该用户.创建一个正则表达式
                            String regEx = "^.*[\\/\'|\"*?%.><=:;()\\[\\]].*$";
                            //使用正则表达式判断字符串是否包含特殊字符
                            boolean isMatch = name.matches(regEx);
                            // A name with any listed character, including a dot, is logged and
                            // skipped, not treated as an error.
                            if(isMatch){
                                LOG.error("=====the username [ "+ name +" ] is not right,\'\\/\'|\"*?%.=:;\' is contained in username====");
                                continue;
                            }
							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = cell.toString().trim();
							// The password is passed as the trimmed cell text, with no numeric
							// conversion.
							String password = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								password = cell.toString().trim();
							String desc = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								desc = cell.toString().trim();
							String enabled = "0";
							cell = row.getCell((short) 5);
							if (cell != null){
								enabled = cell.toString().trim();
                            }
                            // Only the first character of the enabled flag is kept, so "1.0" from
                            // a numeric cell becomes "1".
                            if(enabled.length()>1){
                                enabled  = enabled.substring(0, 1);
                            }
							String groupId = "";
							cell = row.getCell((short) 6);
							if (cell != null)
								groupId = cell.toString().trim();
							String roleId = "";
							cell = row.getCell((short) 7);
							if (cell != null)
								roleId = cell.toString().trim();
							String isEdit = "0";
							cell = row.getCell((short) 8);
							if (cell != null){
								isEdit = cell.toString().trim();
								if(isEdit.length()>1){
									isEdit = isEdit.substring(0, 1);
								}
								// Any value other than "1" means the user is not forced to change
								// password; an empty column leaves it at "0".
								if(!isEdit.equals("1"))
									isEdit = "0";
							}
							// The limit is checked before each save, so a sheet that would push
							// the total past the cap stops partway with earlier rows already
							// saved.
							if (count >= acc) {
								// Example: with a cap of 20 and 18 stored users, the first two
								// data rows save, raising the count to 20, and the third throws
								// with detail "20>=20".
								throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED).setDetail(count + ">=" + acc);
							}
							// saveUser receives the id, name, alias, password, desc, enabled flag,
							// group id and role id in that order.
							UserManager.getInstance().saveUser(id, name, alias, password, desc,enabled, groupId, roleId);

							// 保存或更新用户的'是否要求修改密码'属性
							String isEidtKey = "SYSTEM_user_isEdit";
							// The force-change flag is stored as a user attribute keyed by user
							// id, created on first import and overwritten on later ones.
							UserAttributeKey pk = new UserAttributeKey(id, isEidtKey);
							UserAttribute userAttribute = UserAttributeDAO.getInstance().load(pk);
							if (userAttribute == null) {
								userAttribute = new UserAttribute();
								userAttribute.setKey(isEidtKey);
								userAttribute.setUserId(id);
								userAttribute.setValue(isEdit);
								UserAttributeDAO.getInstance().save(userAttribute);
							}else {
								userAttribute.setValue(isEdit);
								UserAttributeDAO.getInstance().update(userAttribute);
							}
							// Only rows actually saved are counted; rows skipped for a bad name do
							// not use up the allowance.
							count++;
						}
					}
					// Caches are cleared once after all sheets are processed so lookups see the
					// imported data.
					clearCache();
					// The log entry is written only when every sheet was processed without an
					// exception.
					OperationLog.getInstance().addOperationLog(OperationType.MANAGE_USERMANAGEMENT_USER_IMPORT, "");
				}
				catch (IOException ex)
				{
					// Read failures are reported as a generic import failure without the original
					// cause.
					throw new QuararixException(UserManagerErrorCode.IMPORT_FAIL);
				}
			}
		}
	}

	/**
	 * 导出模板
	 * @param wb xls对象
	 * @param sheet sheet页
	 * @param os outputStream
	 * @param dataList List<List<String>> 
	 * @throws IOException 
	 */
	private void exportTemplate(HSSFWorkbook wb, HSSFSheet sheet, OutputStream os, List<List<String>> dataList) throws IOException
	{
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try
		{
			// Every font in the workbook, up to 100, is set to the localised Arial at 12 points.
			for (short index = 0; index < 100; index++)
			{
				HSSFFont font = wb.getFontAt(index);
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints((short) 12);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// Running past the last font ends the loop through this exception.
			; // workbook中的字体可能少于100个,此处捕捉此异常
		}
		for (int i = 0; i < dataList.size(); i++)
		{
			HSSFRow dataRow = sheet.createRow(i);
			List<String> cols = dataList.get(i);
			for (int j = 0; j < cols.size(); j++)
			{
				HSSFCell dataCell = dataRow.createCell((short) j);
				String data = cols.get(j);
				dataCell.setCellStyle(stringCellStyle);
				// Cells are forced to string type so values such as ids keep leading zeros and are
				// not read back as numbers.
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data));
			}
		}
		// The workbook is written to the stream but the stream is left open for the caller.
		wb.write(os);
	}


	/**
	 * Reads the account cap from the license map, with 20 when there is no entry. Example: a cap
	 * of 20 with 21 users throws with detail "21>20", and 20 users pass. createUserWithId and
	 * login call it first.
	 */
	private void assertAuthorizedUsersValid()
	{
		int count = 0;
		Map<Integer, Integer> map = framework.getFrameworkConfiguraion().getLicenseMap();
		Integer accounts = map.get(1287013028);
		int acc = 20;
		if (accounts != null)
			acc = accounts;
		// Throws only when the existing count is strictly above the cap; reaching the cap exactly
		// is allowed here.
		if(acc>10000){//授权超过10000以上时，不再对用户数进行控制
			return;
		}
		count = UserDAO.getInstance().getUsersCount();
		if (count > acc)
		{
			throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED).setDetail(count + ">" + acc);
		}
	}
	/**
	 * A name added after getNotiflyList has built its list is not instantiated, because that list
	 * is cached.
	 */
	public void  addNotifierClass(String notifierClassName)
	{
		if(!StringUtil.isNullOrEmpty(notifierClassName)){
		// Blank names are ignored and names are stored trimmed; duplicates are kept.
		notifierClassList.add(notifierClassName.trim());
		}
	}

	/**
	 * Returns the first success, either the login-as check or the normal login.
	 */
	public boolean clickLogin(String userName,String password){
		// check logged
		boolean login = false;
		// Login-as is tried only when no one is logged in; a normal login is the fallback whenever
		// it does not succeed.
		if(!isLogged()){
			//check loginAs
			login = isLoginAs(userName);	
		}
		if(!login){
			login =login(userName,password);
		}
		return login;
	}
	/**
	 * Every name, including admin when its password is not "manager", falls through to the isEdit
	 * attribute check. A null name gives false.
	 */
	public boolean isNeedEnforceChangePassword(String username){
		// if user is admin, check if is enforce changed pwd
		if(username != null) {

			// The admin user still holding the password "manager" must always change it,
			// regardless of its attribute.
			if(username.equalsIgnoreCase("admin")){
				UserBO user = UserManager.getInstance().getUserByName("admin");
				if(user != null){
						if(user.isPasswordValidate("manager")){
				 return true;
						}
				}
			}

			return checkPasswordByUserAttr(username);
		}

		return false;
	}

	public boolean checkPasswordByUserAttr(String username){
		IExtensionAttribute attr = null;
		boolean isNeedChange = false;
		User user = getUserByName(username);
		if (user != null)
		{
			// Reads the SYSTEM_user_isEdit attribute that changePasswordEx and the Excel import
			// set; an unknown user or a missing attribute gives false.
			attr = getUserAttribute(user.getId(), "SYSTEM_user_isEdit");
			if (attr != null)
			{
				// Only the exact value "1" requires a change.
				if(attr.getValue().equals("1")){
					isNeedChange = true;
				}					
			}
		}
		return isNeedChange;
	}

	public String getWarVersion() throws IOException{
		// Returns null when the version file is absent.
		InputStream is = FrameworkConfiguration.getInstance().getContext().getResourceAsStream("/vision/version.txt");
		if (is != null) {
			// The whole file is read as UTF-8 here, unlike checkVersion's fixed 100-byte buffer in
			// the default charset.
			String content = StringUtil.readFromStream(is, "UTF-8");
			is.close();
			return content;
		}
		return null;
	}
	/**
	 * 获取与V8版本兼容相关的功能id和原说明
	 * 列表 功能id：原说明
	 */
	public Map<String, String> getCompatV8FuncIds(){
		return FunctionHelper.getCompatV8FuncIdsSupplement();
	}
	public List<String> getAutoHiddenFuncIds(){
		// MANAGE is in the list in both modes. filterHiddenFunctions also hides the descendants of
		// every listed id, so everything under MANAGE is hidden.
		List<String> result = new ArrayList<String>();
		result.add("MANAGE");
		// In V8 function mode only MANAGE is hidden; otherwise the listed functions are hidden as
		// well.
		if(securityService.isFunctionInV8Mode()){
			return result;
		}

		result.add("CREATENEW_DATASOURCE_TP");
		result.add("CREATENEW_DATASOURCE_AP");
		result.add("CREATENEW_DATASOURCE_JAVA");
		result.add("CREATENEW_DATASOURCE_SCRIPT");
		result.add("CREATENEW_DATASOURCE_DATAACCESS");
		
		
		result.add("BROWSE_INSIGHT_OTHER");
		result.add("BROWSE_COMBINEDQUERY_OTHER");
		result.add("BROWSE_DASHBOARD_OTHER");
		result.add("BROWSE_ANALYSISREPORT_OTHER");
		result.add("BROWSE_SPREADSHEET_OTHER");
		result.add("BROWSE_OFFICEREPORT_OTHER");
		result.add("BROWSE_FLEXIBLEREPORT_OTHER");
		result.add("BROWSE_DMAP_OTHER");
		
		
		result.add("CUSTOM_SCHEDULETASK_SCHEDULE");
		result.add("CUSTOM_SCHEDULETASK_TASK");
		
		
		result.add("MANAGE_USERMANAGEMENT_DEPARTMENT");
		result.add("MANAGE_USERMANAGEMENT_USER");
		result.add("MANAGE_USERMANAGEMENT_ROLE");
		
		
		
		result.add("MANAGE_SESSION_CLOSE");
		result.add("MANAGE_SESSION_CONFIG");
		
		
		// 数据录入
		
		
		result.add("CUSTOM_DAQ_CREATE");
		result.add("CUSTOM_DAQ_EXCUTE");
		
		return result;
	}

	/**
	 * Each function's parent chain is walked up to the root, so a function several levels under a
	 * hidden id is still removed. The list passed in must allow removal through its iterator.
	 */
	public List<? extends IFunction> filterHiddenFunctions(List<? extends IFunction> funcList){
		if(funcList != null && funcList.size() > 0){
			List<String> hideIds = getAutoHiddenFuncIds();
			Iterator<? extends IFunction> it = funcList.iterator();
			while(it.hasNext()){
				IFunction func = it.next();
				// A function is removed if it or any ancestor is in the hidden list, so hiding a
				// parent hides its whole subtree. The list passed in is changed in place.
				while(func != null){
					if(hideIds.contains(func.getId())){
					it.remove();
					break;	
					}
					func = func.getParentIFunction();
				}
				
			}			
		}
		return funcList;
	}

	/**
	 * 获取当前用户拥有的所有功能id
	 * @param includeParents 是否包含上级功能id
	 */
	public List<String> getAllFuncIdsOfCurrentUser(boolean includeParents){
		// Example: functions C (parent B, parent A) then B. C adds C, B and A. B is added again
		// because its own id is not checked, giving [C, B, A, B]. Without includeParents the
		// result is only the direct ids.
		List<String> result = new ArrayList<>();
		// 获取当前用户所拥有的功能
		List<? extends IFunction> funcs = getAllFunctionsOfCurrentUser();
		if(funcs != null && funcs.size() > 0){
			for(IFunction func : funcs){
				result.add(func.getId());
				if(includeParents){
					IFunction pf = func.getParentIFunction();
					// Walking up stops at the first ancestor already listed, since its own
					// ancestors were added with it; a function listed only as a parent may later
					// be added again as a direct function.
					while(pf != null && !result.contains(pf.getId())){
						result.add(pf.getId());
						pf = pf.getParentIFunction();
					}					
				}

			}
		}
		return result;
	}
	

}
