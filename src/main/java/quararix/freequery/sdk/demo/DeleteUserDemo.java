/*
 * Undoes CreateUserDemo by looking up the user and the group under the same fixed names used
 * there, and deleting each one when an id is found. The user is removed before its group. Failures
 * are printed as stack traces, and the connector is closed in the finally block.
 */
package quararix.freequery.sdk.demo;

import quararix.freequery.sdk.user.UserService;
import quararix.sdk.ClientConnector;

/**
 * Demo的用户删除、查找部分
 *  
 */
public class DeleteUserDemo
{
    /**
     * Same property names and defaults as CreateUserDemo, so both demos reach the same server and
     * account unless overridden.
     */
    private static final String FREEQUERY_URL = System.getProperty("quararix.url", "http://localhost:8080/quararix");
    
    private static final String USERNAME = System.getProperty("quararix.user", "admin");
    
    private static final String PASSWORD = System.getProperty("quararix.password", "manager");
    
    public static void main(String[] args)
    {
        /*创建连接客户端*/
        ClientConnector connector = new ClientConnector(FREEQUERY_URL);
        
        connector.open(USERNAME, PASSWORD);
        UserService service = new UserService(connector);
        try
        {
        	/*根据用户名获得用户ID*/
        	String userId = service.getUserByName("name").getId();
        	/*根据获得的用户ID删除用户*/
            if(null != userId)
            service.deleteUser(userId);
            
            /*根据组名获得组ID*/
            String groupId = service.getGroupByName("groupName").getId();
            /*根据获得的组ID删除组*/
            if(null != groupId)
            service.deleteGroup(groupId);
            
        }        
        catch (Exception e)
        {
            /*如果失败，将异常信息打印出来*/
            e.printStackTrace();
            return;
        }
        finally
        {
            // Also runs when the catch returns early.
            connector.close();
        }
    }
}
