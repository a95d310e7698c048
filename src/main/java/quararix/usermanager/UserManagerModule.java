package quararix.usermanager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * UserManagerService
 * <p/>
 * userManager module Webservice.
 */

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware {

    private static UserManagerModule userManagerModule;
    private IStateModule stateModule;
    private IFramework framework;
    private IMetadataModule metadataModule;
    private SecurityService securityService;
    private String password;
    private List<IUserManagerNotifier> notiflyList = null;
    private static final Logger LOG =  Logger.getLogger(UserManagerModule.class);

    static {
        userManagerModule = new UserManagerModule();
    }

    @Override
    public boolean login(String user, String password) {
        /**
         * system information: server startup failed
        */
        if (!framework.isServerStartupSucceed())
        {
        	QuararixException e = new QuararixException(CommonErrorCode.SERVER_STARTUP_FAIL);
        	e.setStackTrace( new StackTraceElement[0] );
        	throw e ;
        }
        
        try{
        	assertAuthorizedUsersValid();
        }catch (QuararixException e) {
        	if(user==null&&password==null)
            	throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED_CONFIG);
	        else
	            throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED_LOGIN);
		}

        IUser currentUser = getCurrentUser();
        // if currentUser exists and user name to login is same with current user.
        if (currentUser != null) {
            if (
                    (currentUser.getName().equals(user)) &&
                            (
                                    ((this.password != null) && this.password.equals(password)) ||
                                            ((this.password == null) && (password == null))
                            )
                    ) {
                return true;
            }
            // write end log
            OperationLog.getInstance().addOperationLog(OperationType.LOGOUT, OperationType.LOGOUT.getMsg());
            stateModule.removeCurrentDepartment();
            stateModule.setCurrentUser(null);
        }

        this.password = password;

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

    public boolean loginFromDB(String user, String password) {
        this.password = password;
        return securityService.loginFromDB(user, password);
    }

    public boolean switchUser(String user) {
        this.password = "";
        return securityService.switchUser(user);
    }

    @Override
    public boolean loginFor(String user, String password, String systemId) {
        this.password = password;
        boolean passed = securityService.login(user, password);
        setSystemId(systemId);
        return passed;
    }

    @Override
    public boolean logout() {
        return logoutMsg("");
    }

    public boolean logoutMsg(String msg) {
        if (getCurrentUser() != null) {
            // write end log
            OperationLog.getInstance().addOperationLog(OperationType.LOGOUT, OperationType.LOGOUT.getMsg()+msg);
        }

        boolean isLogged = isLogged();
        stateModule.invalidate();
        this.password = null;

        return isLogged;
    }


    @Override
    public boolean isLogged() {
        try {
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

    public Map getMyAccountInfo() {
        Map ret = new HashMap();
        
        IUser user = stateModule.getCurrentUser();
        if (user == null)
            return null;

        ret.put("userId", user.getId());

        ret.put("userName", user.getName());

        ret.put("userAlias", user.getAlias());

        ret.put("groupsOfUser", getGroupsOfUserIntern(user.getId(), false));

        ret.put("groupsToUser", getGroupsOfUser(user.getId()));

        ret.put("departmentsToUser", getAllDepartmentsOfUser(user.getId()));

        ret.put("allRolesOfUser", getAllRolesOfUserForClient(user.getId()));

        ret.put("allFunctionsOfCurrentUser", getAllFunctionsOfCurrentUser());
        
        ret.put("allFuncIdsIncludeParentOfCurrentUser", getAllFuncIdsOfCurrentUser(true));

        List<String> licenses = getLicenses();
        ret.put("licenses", licenses);
        return ret;
    }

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
       return framework.getFrameworkConfiguraion().getLicenseKeyMap();
    }

    @Override
    public boolean hasLicense(String name) {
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

    public void assertCurFunctionAccessible(String name) {
        if (!securityService.isFuncTypeAccessible(name))
            throw new QuararixException(UserManagerErrorCode.NO_PERMISSION).setDetail(name);
    }

    @Override
    public boolean isCurUserFuncTypeAccessible(String name) {
        return securityService.isFuncTypeAccessible(name);
    }

    @Override
    public List<? extends IFunction> getAllFunctionsOfCurrentUser() {
        IFunctionAuth auth = getFunctionAuth();

        if (auth == null) {
            UserBO userBO = new UserBO((User)stateModule.getCurrentUser());
            HttpServletRequest req = userManagerModule.getStateModule().getRequest();
            String key = "REQ_ATTR_ALLFUNC_" + userBO.getId();

            List<? extends IFunction> allFunc = (List<? extends IFunction>)req.getAttribute(key);
            if(allFunc != null)
                return allFunc;
            if (userBO.isAdmin()) {
                ServletContext context = FrameworkConfiguration.getInstance().getContext();
                List<? extends IFunction> cacheAllFunc = (List<? extends IFunction>)context
                        .getAttribute("SYS_ALLFUNC");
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
            List<? extends IFunction> result = filterFunctionsByCurrentUser(getAllFunctions());
            return result;
        }
    }


    /**
     * Removes the functions the current user may not access.
     *
     * @param functions all functions
     */
    private List<? extends IFunction> filterFunctionsByCurrentUser(List<? extends IFunction> functions) {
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
    	return updateUserEx(userId, alias, desc, password, isEnabled, null);
    }

    @Override
    public boolean updateUser(String userId, String alias, String desc, String password, boolean isEnabled) {
    	return updateUserEx( userId,  alias,  desc,  password,  isEnabled, null);
    }

    public boolean updateUserByEncryptedPassword(String userId, String alias, String desc, String password, boolean isEnabled) {
        return updateUserExtend(userId, alias, desc, password, isEnabled, null, true);
    }

    public boolean updateUserEx(String userId, String alias, String desc, String password, boolean isEnabled,
                                List<? extends IExtensionAttribute> extendedAttributes) {
        return updateUserExtend(userId, alias, desc, password, isEnabled, extendedAttributes, false);
    }
    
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
        
        userBO.setEncryptedPassword(encryptedPassword);
        if (isEnableUpdateUser()) {
            userBO.update(alias, desc, password, isEnabled);
        }
        userBO.setEncryptedPassword(false);
        if(null != extendedAttributes) {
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

    @Override
    public boolean deleteUser(String userId) {
        if ( (userId == null) || (userId.equals("")) ) {
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        }

        User user = this.getUserById(userId);
        if (user == null)
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
        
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

}
