/*
 * Starts the recording chain by wrapping a Connection so that the statements it creates come back
 * as proxies whose handlers capture SQL and result data under this pool name. Each proxy
 * implements only the single interface it was created for. Every call other than the wrapped
 * factory methods goes straight to the real connection.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class ConnectionInvocationHandler implements InvocationHandler {
	private String poolName;
	private Connection connection;

	public ConnectionInvocationHandler(String poolName, Connection conn) {
		this.poolName = poolName;
		this.connection = conn;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
		// Only the one-argument prepareStatement(String) is wrapped; overloads taking key or
		// cursor options return the plain driver statement.
		if ((method.getName().equals("prepareStatement"))&&(args.length==1)) {
			String sql = (String) args[0];
			PreparedStatement ps = (PreparedStatement) method.invoke(
					this.connection, args);
			return (PreparedStatement) Proxy
					.newProxyInstance(getClass().getClassLoader(),
							new Class[] { PreparedStatement.class },
							new PreparedStatementInvocationHandler(poolName,
									sql, ps));
		} else if(method.getName().equals("createStatement")){
			Statement statement = (Statement) method.invoke(
					this.connection, args);
			return (Statement) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { Statement.class },
					new StatementInvocationHandler(poolName,
							statement));
		} else if (method.getName().equals("prepareCall")) {
			// Every prepareCall overload takes the SQL as its first argument, so all of them are
			// wrapped.
			String sql = (String)args[0];
			CallableStatement statement = (CallableStatement) method.invoke(
					this.connection, args);
			return (CallableStatement) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { CallableStatement.class },
					new CallableStatementInvocationHandler(poolName,sql,
							statement));
		} else {
			return method.invoke(connection, args);		
		}
		} catch (InvocationTargetException e) {
			// Unwrapping the cause keeps the driver's exception type visible to callers.
			throw e.getCause();
		}
	}

}
