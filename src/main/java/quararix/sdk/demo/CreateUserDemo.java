package quararix.sdk.demo;

import org.apache.log4j.Logger;

import quararix.sdk.ClientConnector;
import quararix.sdk.user.UserManagerFactory;
import quararix.usermanager.IUserManagerModule;

/**
 * 管理用户服务<br/>
 * 当连接方式不同时，其它实现方法相同。<br/>
 * 1、使用HTTP连接方式时，使用 new ClientConnector(url)<br/>
 * 2、使用单机版连接方式时，使用 new ClientConnector()<br/>
 */
public class CreateUserDemo {

	/**
	 * 智能BI网站连接地址
	 */
	private static final String QUARARIX_URL = System.getProperty("quararix.url", "http://localhost:8080/quararix");

	/**
	 * 用户名
	 */
	private static final String USERNAME = System.getProperty("quararix.user", "admin");

	/**
	 * 用户密码
	 */
	private static final String PASSWORD = System.getProperty("quararix.password", "manager");

	public static void main(String[] args) {
		// Login happens before the try, so close in finally runs only once open has returned.
		ClientConnector connector = new ClientConnector(QUARARIX_URL);
		connector.open(USERNAME,PASSWORD);
		IUserManagerModule service = UserManagerFactory.getInstance().createServiceStub(connector);
		try{
			// The group is created first because createUser takes its id as the first argument.
			// createGroup takes the parent group's id first, then the name, alias and description.
			String groupId = service.createGroup("GROUP", "groupName", "groupAlias", "groupDesc");
			String userId = service.createUser(groupId,"name","alias","desc","password",true);
			Logger.getLogger(CreateUserDemo.class).info(userId);
		}catch(Exception ex){
			// Errors are printed and swallowed; main still ends normally.
			ex.printStackTrace();
		}finally{
			connector.close();
		}
	}

}
