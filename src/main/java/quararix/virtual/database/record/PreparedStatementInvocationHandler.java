/*
 * Wraps a PreparedStatement so that each executeQuery result is returned as a recording ResultSet
 * proxy carrying the pool name and SQL given at creation. No parameters are captured here, so the
 * result handler gets an empty list; all other calls are forwarded to the real statement.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PreparedStatementInvocationHandler implements InvocationHandler {
	private String poolName;
	private String sql;
	private PreparedStatement preparedStatement;
	
	public PreparedStatementInvocationHandler(String poolName, String sql,
			PreparedStatement ps) {
		this.poolName = poolName;
		this.sql = sql;
		this.preparedStatement = ps;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
		if (method.getName().equals("executeQuery")) {
			ResultSet rs = (ResultSet) method.invoke(preparedStatement,
					args);
			return (ResultSet) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { ResultSet.class },
					new ResultSetInvocationHandler(poolName, sql, rs,"procedure"));
		}  else {
			return method.invoke(preparedStatement, args);
		}
		} catch (InvocationTargetException e) {
			// Unwrapping the cause keeps the driver's exception type visible to callers.
			throw e.getCause();
		}
	}

}
