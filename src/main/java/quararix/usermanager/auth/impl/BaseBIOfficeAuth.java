/*
 * Serves user lookups and password changes from the local UserManagerModule singleton instead of a
 * remote service, so config and init do nothing. getUser builds a UserInfo from the stored user
 * and the static role and group lookups. isPasswordValidate always returns false and
 * shallUserValidateInAuthentication always returns true.
 */
package quararix.usermanager.auth.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.usermanager.User;
import quararix.usermanager.UserManagerModule;
import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IAuthentication;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;
import quararix.usermanager.auth.UserNotExistException;

public class BaseBIOfficeAuth implements IAuthentication {
	
	private static final Logger logger = Logger.getLogger(BaseBIOfficeAuth.class);
	private String userName;
	
	public BaseBIOfficeAuth() {
	}
	
	 @Override
	 public void config(ServletContext sct) throws IOException {
	 }

	private void init(InputStream is) throws IOException{
		
		
	}

	/**
	 * 修改当前用户密码
	 */
	@Override
	public boolean changePassword(String userName, String oldPassword,
			String newPassword) throws IOException, UnsupportedOperationException {		
			   // The change goes to the module with only the two passwords, and userName is not
			   // passed on. True is returned whenever the call does not throw.
			   UserManagerModule.getInstance().changePassword(oldPassword, newPassword);
			   return true;
	}


	
	public  List<RoleInfo> getRoleList(String userName){
		new RoleInfo();
		return RoleInfo.getRoleList(userName);
	}

	public List<GroupInfo>  getGroupList(String userName){
		new GroupInfo();
		return GroupInfo.getGroupList(userName);
	}
	
	
	@Override
	public UserInfo getUser(String userName) throws IOException,
			UserNotExistException {
		return getUserInfo(userName);
	}

	/**
	 * Returns null both for an unknown name and, after logging, when any lookup throws; the
	 * password in the result is always null.
	 */
	public UserInfo getUserInfo(String userName) {

		try {
			User user = UserManagerModule.getInstance().getUserByName(userName);
			if(user == null){
				return null;
			}
			UserInfo info = new UserInfo();
			info.setName(userName);
			info.setAlias(user.getAlias());
			info.setDesc(user.getDesc());
			info.setEnabled(user.isEnabled());
			info.setPassword(null);
			List<RoleInfo> roleList = getRoleList(userName);
			List<GroupInfo> groupList = getGroupList(userName);

			info.setRoles(roleList);
			info.setGroups(groupList);

			this.userName = userName;
			return info;
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public boolean isPasswordValidate(String userName, String password)
			throws IOException {
			return false;
	}
	
	/**
	 * Reads the stored password for the named user directly from the module.
	 */
	public String getBIOfficeDBPassword(String userName){
		return UserManagerModule.getInstance().getPassword(userName);
	}

	@Override
	public boolean shallUserValidateInAuthentication(String userName)
			throws IOException {

		return true;
	}



}
