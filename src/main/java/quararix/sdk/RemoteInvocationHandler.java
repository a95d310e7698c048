/*
 * Turns calls on a dynamic proxy into remote calls through a ClientConnector. invoke sends the
 * service name, the method name and the arguments to remoteInvoke. It then converts the JSON
 * result to the method's declared return type, generic type arguments included, through JSONUtil.
 */
package quararix.sdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import quararix.util.JSONUtil;

/**
 * 动态代理类(核心类)<br/>
 * 将接口方法调用转发为远程服务调用
 */
public class RemoteInvocationHandler implements InvocationHandler{
	
	private ClientConnector conn;
	private String service;

	/**
	 * 构造动态代理类
	 * @param conn 客户端连接器
	 * @param service 模块名
	 */
	public RemoteInvocationHandler(ClientConnector conn, String service) {
		if(conn == null){
			throw new IllegalArgumentException("ClientConnetor is null");
		}
		if(service == null){
			throw new IllegalArgumentException("Service name is null");
		}
		this.conn = conn;
		this.service = service;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
		// Only toString is answered locally; every other method, including equals and hashCode,
		// goes to the server.
		if(method.getName().equals("toString")){
			return "This is the RemoteInvocationHandler for: " + this.service;
		}
		// A call with no arguments reaches invoke with null args, so an empty array is sent
		// instead.
		if(args==null)
			args=new Object[0];
		InvokeResult iret = conn.remoteInvoke(service, method.getName(), args);
		// A null reply or a null result becomes null, which makes the proxy throw for a method
		// with a primitive return type.
		if(iret==null) return null;
		Object json = iret.getResult();
		if(json==null) return null;
		Class<?> targetClass = method.getReturnType();
		Type genericType = method.getGenericReturnType();
		return JSONUtil.jsonToObject(json, targetClass, genericType);
	}
}
