/*
 * Authenticates users and looks up their roles, groups and descriptions through a remote SOAP
 * user-management service. config reads connection settings and a service account from
 * /WEB-INF/BIOffice.xml, opens one SoapClientManager and logs a shared UserManager in with it.
 * Every later call depends on those two fields, so config must run first. getUser combines the
 * role list, the group list with each group's parent chain, and the user record into one UserInfo,
 * while password checks and changes go to the same remote service.
 */
package quararix.usermanager.auth.impl;

import com.fenet.serverapi.manager.UserManager;
import com.fenet.serverapi.soapclient.SoapClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IAuthentication;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;
import quararix.usermanager.auth.UserNotExistException;

public class BIOfficeAuth implements IAuthentication {
	
	/**
	 * Shared SOAP connection, also reused by isPasswordValidate to build its own UserManager.
	 */
	private SoapClientManager sc = null;
	/**
	 * Session opened with the configured service account; it serves the role, group, user and
	 * password-change calls.
	 */
	private UserManager manager  = null;
	private static final Logger logger = Logger.getLogger(BIOfficeAuth.class);
		
	@Override
	public void config(ServletContext sct) throws IOException {
		InputStream is = sct.getResourceAsStream("/WEB-INF/BIOffice.xml");
		init(is);
		is.close();		
	}	
	
	private void init(InputStream is) throws IOException{		
		// Defaults that stay in place if parsing fails: empty strings and port 0 are then handed
		// to the connection step below.
		String server = "";
		int    port   = 0;
		String name   = "";
		String password = "";
		String serviceName = "";
		String encoding = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Both features turn off resolution of external entities, so the parser reads only the
			// content of the given stream.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			// Each setting is the text of the first element with that tag anywhere in the
			// document, e.g. <port>8080</port> gives 8080, so each tag must exist and hold text.
			NodeList nl = doc.getElementsByTagName("server");
			Node node0 = nl.item(0);
			server = node0.getFirstChild().getNodeValue();

			nl = doc.getElementsByTagName("port");
			Node node1 = nl.item(0);
			port = Integer.parseInt(node1.getFirstChild().getNodeValue());
			
			nl = doc.getElementsByTagName("name");
			Node node2 = nl.item(0);
			name = node2.getFirstChild().getNodeValue();
			
			nl = doc.getElementsByTagName("password");
			Node node3 = nl.item(0);
						
			password = node3.getFirstChild().getNodeValue();
			
			nl = doc.getElementsByTagName("serviceName");
			Node node4 = nl.item(0);
			serviceName = node4.getFirstChild().getNodeValue();
			
			nl = doc.getElementsByTagName("encoding");
		} catch (ParserConfigurationException e) {
			logger.error("Error",e);
		} catch (SAXException e) {
			logger.error("Error",e);
		}
		try {
			// Parse errors above are only logged, so the connection is still attempted. An
			// IOException from this step propagates to config; any other failure is logged and
			// leaves sc and manager set only as far as construction got.
			sc = new SoapClientManager();
			sc.webServiceConInit(server, port, serviceName,encoding);
			manager = new UserManager(sc);			
			// Later calls on manager use this instance logged in with the configured name and
			// password.
			manager.login(name, password);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
	}

	/**
	 * 修改用户密码，修改失败时返回false
	 */
	@Override
	public boolean changePassword(String userName, String oldPassword,
			String newPassword) throws IOException, UnsupportedOperationException {		
			// The old password is checked by a fresh login first, and a wrong one returns false
			// without calling the service. The UnsupportedOperationException raised when the
			// service refuses the change is caught by the generic handler below, so the caller
			// receives false in that case too.
			try {
				if (!isPasswordValidate(userName, oldPassword)) {
					return false;
				}
				if( manager.changePassword(userName, newPassword)) {
					return true;
				} else {
					throw new UnsupportedOperationException();
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			return false;
	}


	
	/**
	 * Each role row gives the name at index 1 and the description at index 2, and the name doubles
	 * as alias. For rows named FBISysAdmin and Tester the result is Admins, Tester, then Users
	 * appended because none was present; order follows Hashtable enumeration.
	 */
	private List<RoleInfo> roleList(String userName){
		
		List<RoleInfo> l = new ArrayList<RoleInfo>();
		try{
			Hashtable<String, String[]> h = manager.getAllRolesByUser(userName);			
			Enumeration<String> enumModigy = h.keys();
			
			 while(enumModigy.hasMoreElements()){
				 String key = enumModigy.nextElement();
				 String[] obj = h.get(key);
				 String name = obj[1];
				 String desc = obj[2];
				 if (name.equals("FBISysAdmin")) name = "Admins";
				 RoleInfo roleInfo = new RoleInfo(name, name, desc);
				 l.add(roleInfo);				 
			 }
			 //所有用户都需要加入角色Users
			 boolean hasUsers = false;
			 for (RoleInfo info : l) {
				if (info.getName().equals("Users")) {
					hasUsers = true;
					break;
				}
			}
			 if (!hasUsers) {
				 RoleInfo roleInfo = new RoleInfo("Users", "Users", "Users");
				 l.add(roleInfo);
			}
			 
			 return l;
		} catch (Exception e) {
			// A failure before the Users check returns the roles read so far, without Users.
			logger.error(e.getMessage());
		}
		//发生异常，返回当前已获取的列表
		return l;
	}

	/**
	 * Indexes every group row by its id at index 0. It then keeps each group whose name at index 1
	 * contains the user, asking the service once per group, and expands that group with its parent
	 * chain.
	 */
	private List<GroupInfo> groupList(String userName){
		List<GroupInfo> l = new ArrayList<GroupInfo>();
		try{
			Hashtable<String, String[]> allGroups = manager.getAllGroups();
			HashMap<String, String[]> groupIdToGroup = new HashMap<String, String[]>();
			for (String[] value : allGroups.values()) {
				groupIdToGroup.put(value[0], value);
			}
			Enumeration<String> enumModigy = allGroups.keys();
			while(enumModigy.hasMoreElements()){
				 String key = enumModigy.nextElement();
				 String[] obj = allGroups.get(key);
				 String name = obj[1];
				 if(!manager.isUserInGroup(userName, name)) continue;				 
				 GroupInfo info = buildGroupInfo(obj[0], groupIdToGroup);
				 l.add(info);
			 }			 	
		}catch(Exception e){
			logger.error(e.getMessage());
		}
		//发生异常，返回当前已获取的列表
		return l;
	}
	
	/**
	 * Index 1 fills name, alias and description, and index 2 holds the parent id. Example: row
	 * {"7","Sales","3"} plus row {"3","Org","0"} with no id "0" gives Sales, whose parent is Org,
	 * whose parent is null.
	 */
	private GroupInfo buildGroupInfo(String groupId, HashMap<String, String[]> groupIdToGroup) {
		// 通过id获取当前分组，并递归获取父分组
		String[] info = groupIdToGroup.get(groupId);
		if (info == null)
			return null;
		GroupInfo group = new GroupInfo();
		group.setName(info[1]);
		group.setAlias(info[1]);
		group.setDesc(info[1]);
		group.setParentGroup(buildGroupInfo(info[2], groupIdToGroup));
		return group;
	}

	/**
	 * 调用api，返回用户信息，必须要返回别名（也就是BI中的用户名）
	 */
	@Override
	public UserInfo getUser(String userName) throws IOException,
			UserNotExistException {
		// Roles and groups are fetched before the existence check, so those remote calls happen
		// even for an unknown user.
		String[] BIinfo = new String[5];
		List<RoleInfo> roleList = this.roleList(userName);
		List<GroupInfo> groupList = this.groupList(userName);
		try {
			if (manager.isUserExist(userName)) {
				BIinfo = manager.getUserInfo(userName);
				// Index 2 of the user record is the description; name and alias are both set to
				// the login name passed in.
				String desc = BIinfo[2];
				UserInfo info = new UserInfo();
				info.setAlias(userName);
				info.setName(userName);
				info.setDesc(desc);
				info.setGroups(groupList);
				info.setRoles(roleList);
				// The UserNotExistException thrown here is rethrown below, so callers get the
				// exception rather than null.
				return info;
			}else throw new UserNotExistException();
		} catch (IOException e) {
			throw e;
		} catch (UserNotExistException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and the method returns null.
			logger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public boolean isPasswordValidate(String userName, String password)
			throws IOException {
		try {
			// Logs in through a separate UserManager on the shared connection, so the check does
			// not go through the service-account manager.
			UserManager manager = new UserManager(sc);			
			return manager.login(userName, password);
		} catch (IOException e) {
			throw e;
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
		return false;
	}

	
	
	

	/**
	 * Only the exact, case-sensitive name admin gives false; null or any other name gives true.
	 */
	@Override
	public boolean shallUserValidateInAuthentication(String userName)
			throws IOException {
		// 如果用户名为admin，则从用户管理获取
		if ("admin".equals(userName)) {
			return false;
		} else {
			return true;
		}
	}
	
	
	public static void main(String[] args) {
		BIOfficeAuth b = new BIOfficeAuth();
		try {
			b.init(null);
		} catch (IOException e) {
			logger.error("Error", e);
		}
	}

}
