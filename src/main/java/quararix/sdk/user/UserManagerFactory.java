/*
 * Hands out a single lazily created factory, built on the first getInstance call. Each
 * createServiceStub call builds a new dynamic proxy whose handler receives every call made on
 * IUserManagerModule, together with the connector and the service name "UserService".
 */
package quararix.sdk.user;

import java.lang.reflect.Proxy;

import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.usermanager.IUserManagerModule;

@SuppressWarnings("deprecation") 
public class UserManagerFactory
{
	private UserManagerFactory(){
	}

	private static UserManagerFactory instance;

	public static UserManagerFactory getInstance()
	{
		if (null == instance) {
			instance = new UserManagerFactory();
		}
		return instance;
	}

	public IUserManagerModule createServiceStub(ClientConnector conn)
	{
		return (IUserManagerModule) Proxy.newProxyInstance(
				IUserManagerModule.class.getClassLoader(),
				new Class[] { IUserManagerModule.class },
				new RemoteInvocationHandler(conn, "UserService"));
	}
}
