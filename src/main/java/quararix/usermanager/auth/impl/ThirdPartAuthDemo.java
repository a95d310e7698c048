/*
 * Authenticates users whose names carry the "thirdPart:" prefix against name and password pairs
 * loaded from an XML resource. config must run before the other methods, since it parses every
 * User element into the nameAndPassword map. getUser and isPasswordValidate strip the prefix with
 * getRealName and look the result up in that map. Every known user gets the same fixed role list
 * and group list, and password changes are refused with UnsupportedOperationException.
 */
package quararix.usermanager.auth.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IAuthentication;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;
import quararix.usermanager.auth.UserNotExistException;
import quararix.util.XmlUtility;

/**
 * demo文件
 * 演示使用第三方计算用户信息
 */
public class ThirdPartAuthDemo implements IAuthentication {
	 
	/**
	 * 用于存放用户帐号与密码，demo将帐号信息存放在usernameandpassword.xml文件中
	 */
	private HashMap<String, String> nameAndPassword;
	
	/**
	 * 构造方法
	 */
	public ThirdPartAuthDemo()
	{
		
	}
	
	/**
	 * 修改密码，不支持此操作
	 */
	@Override
	public boolean changePassword(String userName, String oldPassword, String newPassword) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 配置参数（初始化）
	 */
	@Override
	public void config(ServletContext ctx) throws IOException {
		InputStream is = ctx.getResourceAsStream("/WEB-INF/usernameandpassword.xml");
		init(is);
	}

	/**
	 * 通过用户名计算用户信息，包括role, group等
	 */
	@Override
	public UserInfo getUser(String userName) throws IOException, UserNotExistException {
		String name = getRealName(userName);
		String password = "";
		// Unknown names raise UserNotExistException, and the UserInfo carries the stripped name
		// rather than the prefixed one passed in.
		if (!nameAndPassword.containsKey(name)) throw new UserNotExistException();
		password = nameAndPassword.get(name);
		UserInfo info = new UserInfo();
		List<RoleInfo> roleList = getRoleList(name);
		List<GroupInfo> groupList = getGroupList(name);
		//UserInfo里面放入用户名、密码、用户所属角色和分组的集合
		info.setName(name);
		info.setAlias(name);
		info.setDesc("");
		info.setPassword(password);		
		info.setRoles(roleList);
		info.setGroups(groupList);
		return info;
	}

	/**
	 * 验证用户名和密码
	 */
	@Override
	public boolean isPasswordValidate(String userName, String password) throws IOException {
		String name = getRealName(userName);
		if (!nameAndPassword.containsKey(name)) return false;
		String realPassword = nameAndPassword.get(name);
		// The comparison is exact and case-sensitive, and a null password argument throws
		// NullPointerException.
		if (password.equals(realPassword)) 
			return true;
		return false;
	}

	/**
	 * 判断当前的用户名是否可以在这里认证
	 */
	@Override
	public boolean shallUserValidateInAuthentication(String userName) throws IOException {
		// This is a case-sensitive prefix test, and it picks exactly the names that getRealName
		// strips.
		return userName.startsWith("thirdPart:");
	}
	/**
	 * 从usernameandpassword.xml文件中取得用户帐号与密码
	 * @param is 配置文件输入流
	 * @throws IOException 读取失败
	 */
	private void init(InputStream is) throws IOException {

		String name = "", password = "";
		// Each init builds a new map, so calling config again replaces the earlier entries; a
		// later User with the same name overwrites the earlier password.
		nameAndPassword = new HashMap<String, String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList alluesr = doc.getElementsByTagName("User");// 得到所有用户
			//循环得到用户信息，name,password
			for (int i = 0; i < alluesr.getLength(); i++) {
				Element user = (Element) alluesr.item(i);		
				// Only the first name and the first password child of each User element are read.
				name = XmlUtility.getTextContent(user.getElementsByTagName("name").item(0));
				password = XmlUtility.getTextContent(user.getElementsByTagName("password").item(0));
				//用map存放用户姓名,密码
				nameAndPassword.put(name, password);
			}
		
		} catch (ParserConfigurationException e) {
			// Both failures happen before any entry is added, so the map stays empty and every
			// lookup fails.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取用户名，本DEMO中用户名以“thirdPart:”做前缀
	 * @param userName 带前缀的用户名
	 * @return 去掉前缀后的用户名
	 */
	private String getRealName(String userName) {
		String realName = userName;
		if (userName.startsWith("thirdPart:")) {
			// 10 is the length of "thirdPart:", so "thirdPart:demo" becomes "demo"; names without
			// the prefix pass through unchanged.
			realName = userName.substring(10);
		}
		return realName;
	}

	/**
	 * 通过用户名计算用户roles。
	 * @param name 用户名
	 * @return 角色列表
	 */
	private List<RoleInfo> getRoleList(String name) {
		List<RoleInfo> lst = new ArrayList<RoleInfo>();
		// Every user gets this same single role, whatever the name.
		RoleInfo roleInfo = new RoleInfo("Users","普通角色","普通角色");
		lst.add(roleInfo);
		return lst;
	}

	/**
	 * 通过用户名计算用户groups。
	 * @param name 用户名
	 * @return 组列表
	 */
	private List<GroupInfo> getGroupList(String name) {
		List<GroupInfo> lst = new ArrayList<GroupInfo>();
		// Likewise, every user belongs to this one fixed group.
		GroupInfo group = new GroupInfo();
		group.setName("默认组");
		group.setAlias("默认组");
		group.setDesc("系统默认组");
		lst.add(group);
		return lst;
	}
}
