/*
 * Standalone example that opens a connection with credentials read from system properties, with
 * defaults. It creates a group through UserService, then creates a user in that group using the
 * returned group id. Any exception is printed, and the finally block closes the connector either
 * way.
 */
package quararix.freequery.sdk.demo;

import quararix.freequery.sdk.user.UserService;
import quararix.sdk.ClientConnector;

/**
 * Demo的创建用户部分
 *  
 */
public class CreateUserDemo
{
    /**
     * Each setting can be overridden at launch with -Dquararix.url, -Dquararix.user or
     * -Dquararix.password.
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
            /*创建用户组*/
            String groupId = service.createGroup("groupName", "groupAlias", "groupDesc", "GROUP");
            /*创建用户*/
            service.createUser("name", "alias", "desc", "password", groupId);
        }
        catch (Exception e)
        {
            /*如果失败，将异常信息打印出来*/
            e.printStackTrace();
            return;
        }
        finally
        {
            // Runs after the return in the catch as well, so the connection is closed on failure
            // too.
            connector.close();
        }
    }
}
