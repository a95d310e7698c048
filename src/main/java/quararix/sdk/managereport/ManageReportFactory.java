/*
 * Keeps one shared factory that builds dynamic proxies of ISDKManageReportModule, so each
 * interface call goes through RemoteInvocationHandler to the remote service named
 * ManageReportService over the given connector.
 */
package quararix.sdk.managereport;

import java.lang.reflect.Proxy;

import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;

/**
 * 多维表接口
 */
public class ManageReportFactory {

	private static ManageReportFactory instance;
	/**
	 * 获取实例
	 */
	public static ManageReportFactory getInstance() {
		// Created on the first call; later calls return the same instance.
		if (null == instance) {
			instance = new ManageReportFactory();
		}
		return instance;
	}

	private ManageReportFactory(){
	}

	/**
	 * 创建远程调用ManageReportService的代理对象
	 */
	public ISDKManageReportModule createServiceStub(ClientConnector conn) {
		return (ISDKManageReportModule) Proxy.newProxyInstance(
				ISDKManageReportModule.class.getClassLoader(),
				new Class[]{ISDKManageReportModule.class},
				new RemoteInvocationHandler(conn, "ManageReportService"));
	}
}
