/*
 * Checks logins and reads basic user records through a remote SOAP user-management service, with
 * the same setup as the role-aware variant. config parses /WEB-INF/BIOffice.xml, opens one
 * SoapClientManager and logs a shared UserManager in, so it must precede every other call. getUser
 * still queries roles and groups but discards them, and returns a UserInfo whose roles and groups
 * are null and whose alias is the user's description. Password checks log in through a separate
 * UserManager on the shared connection.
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

/*
 *    只进行登录验证，返回的用户信息中不包含角色和分组，不对接权限
 */
public class BIOfficeAuth4GuoShui implements IAuthentication {
	
	/**
	 * Shared SOAP connection, reused by isPasswordValidate for its own UserManager.
	 */
	private SoapClientManager sc = null;
	/**
	 * Service-account session used for lookups and password changes.
	 */
	private UserManager manager  = null;
	private static final Logger logger = Logger.getLogger(BIOfficeAuth4GuoShui.class);
		
	@Override
	public void config(ServletContext sct) throws IOException {
		InputStream is = sct.getResourceAsStream("/WEB-INF/BIOffice.xml");
		init(is);
		is.close();		
	}	
	
	private void init(InputStream is) throws IOException{		
		// If parsing fails, these defaults (empty strings, port 0) reach the connection step
		// below.
		String server = "";
		int    port   = 0;
		String name   = "";
		String password = "";
		String serviceName = "";
		String encoding = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Both features turn off external entity resolution, so only the stream's own content
			// is read.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			// Each value is the text of the first element with that tag, e.g.
			// <server>host</server> gives host, so every tag must be present and non-empty.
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
		// Parse errors were only logged, so the connection is still attempted. An IOException here
		// reaches config; other failures are logged and leave the fields set only as far as
		// construction got.
		try {
			sc = new SoapClientManager();
			sc.webServiceConInit(server, port, serviceName,encoding);
			manager = new UserManager(sc);			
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
			// A failed login with the old password returns false before any change is sent. A
			// refusal from the service raises UnsupportedOperationException, which the generic
			// handler below catches, so the caller gets false then as well.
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
	 * Maps each role row to a RoleInfo using index 1 as name and alias and index 2 as description,
	 * renames FBISysAdmin to Admins, and appends Users when missing. Example: rows Users and
	 * FBISysAdmin give Admins and Users with nothing appended.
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
			// An exception returns whatever was collected so far, possibly without Users.
			logger.error(e.getMessage());
		}
		//发生异常，返回当前已获取的列表
		return l;
	}

	/**
	 * Builds an id-to-row map from index 0, then for each group checks membership by the name at
	 * index 1, one remote call per group, and adds the group with its ancestors.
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
	 * Follows parent ids at index 2 until an id has no row, which ends the chain with null.
	 * Example: {"5","Dept","2"} and {"2","Root","-"} give Dept, then Root, then null.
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
		String[] BIinfo = new String[5];
		// Both lookups still run remotely, but their results are dropped.
		this.roleList(userName);
		this.groupList(userName);
		try {
			if (manager.isUserExist(userName)) {
				BIinfo = manager.getUserInfo(userName);
				String desc = BIinfo[2];
				UserInfo info = new UserInfo();
				// The alias is the description at index 2 of the user record, not the login name.
				info.setAlias(desc);
				info.setName(userName);
				info.setDesc(desc);
				// Roles and groups are set to null rather than to empty lists.
				info.setGroups(null);
				info.setRoles(null);
				return info;
			}else throw new UserNotExistException();
		} catch (IOException e) {
			throw e;
		} catch (UserNotExistException e) {
			throw e;
		} catch (Exception e) {
			// Non-IO failures other than a missing user are logged and yield null.
			logger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public boolean isPasswordValidate(String userName, String password)
			throws IOException {
		try {
			// A fresh UserManager on the shared connection performs the login check, so the shared
			// manager is not used for it.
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
	 * Returns false only for exactly admin; null and every other name return true.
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
		BIOfficeAuth4GuoShui b = new BIOfficeAuth4GuoShui();
		try {
			b.init(null);
		} catch (IOException e) {
			logger.error("Error", e);
		}
	}

}
