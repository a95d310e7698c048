/*
 * Removes the user named "name" and the group named "groupName", the ones CreateUserDemo creates.
 * It logs in with the URL and credentials taken from system properties, then looks each one up by
 * name through the user manager stub and deletes it. The connector is closed whether the deletions
 * succeed or not.
 */
package quararix.sdk.demo;

import quararix.sdk.ClientConnector;
import quararix.sdk.user.UserManagerFactory;
import quararix.usermanager.IUserManagerModule;

/**
 * 管理用户服务<br/>
 * 当连接方式不同时，其它实现方法相同。<br/>
 * 1、使用HTTP连接方式时，使用 new ClientConnector(url)<br/>
 * 2、使用单机版连接方式时，使用 new ClientConnector()<br/>
 */
public class DeleteUserDemo {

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
		ClientConnector connector = new ClientConnector(QUARARIX_URL);
		connector.open(USERNAME,PASSWORD);
		IUserManagerModule service = UserManagerFactory.getInstance().createServiceStub(connector);
		try{
			// Any exception here, including one from the user lookup, is only printed and skips
			// the group deletion that follows.
			String userId = service.getUserByName("name").getId();
			if(userId != null){
			service.deleteUser(userId);;
			}
			String groupId = service.getGroupByName("groupName").getId();
			if(groupId != null){
			service.deleteGroup(groupId);	
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// close runs in finally, so it happens after success or failure of either deletion.
			connector.close();
		}
	}

}
