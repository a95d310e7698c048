/*
 * Chooses which ClientConnector implementation to build, loading classes through the context class
 * loader. A null URL loads the local connector class by name. Otherwise the class named by the
 * ClientConnector key in clientconnector.properties is constructed with the URL. Any exception is
 * logged and, like a missing properties file, falls back to a plain ClientConnector for the URL.
 */
package quararix.sdk;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import quararix.debug.Tools;

/**
 * 构造客户端连接器
 */
public class ClientConnectorFactory {
	/**
	 * 构造客户端连接器<br/>
	 * 注意：<br/>
	 *    如果使用CAS方式登录，则必须要使用clientconnector.properties文件指定可用的CasClientConnector子类<br/>
	 * @param url 连接地址，如 : <br/>
	 *     http://localhost:8080/quararix/vision/openController.jsp 或者: http://localhost:8080/quararix/ <br/>
	 *     null代表创建单机版的连接器
	 * @return 创建的客户端连接器
	 */
	public static ClientConnector getClientConnector(String url){
		ClientConnector clientConnector = null;
		try {
			if(url == null){//为null，表示创建单机版的连接器
				Class clazz = Tools.getContextClassLoader().loadClass("quararix.usermanager.local.LocalClientConnector");
				Constructor constructor = clazz.getConstructor();
				clientConnector = (ClientConnector) constructor.newInstance();
			}else{//不为null，表示创建智能BISE远程服务连接器
				InputStream pis = Tools.getContextClassLoader().getResourceAsStream("clientconnector.properties");
				if(pis != null){
					ResourceBundle bundle = new PropertyResourceBundle(pis);
					String listenerClzName = bundle.getString("ClientConnector");
					Class clazz = Tools.getContextClassLoader().loadClass(listenerClzName);
					// The configured class must have a public constructor that takes only the URL
					// String, as CASClientConnector does.
					Constructor constructor = clazz.getConstructor(String.class);
					clientConnector = (ClientConnector) constructor.newInstance(url);
				}
			}
		} catch (Exception e) {
			Logger.getLogger(ClientConnectorFactory.class).error(e.getMessage(), e);
		}
		// Also reached when the properties file is absent, so without it even a CAS setup gets the
		// plain connector.
		if(clientConnector == null){
			clientConnector = new ClientConnector(url);
		}
		return clientConnector;
	}

}
