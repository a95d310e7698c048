/*
 * Wraps a plain Statement so that each executeQuery returns a recording ResultSet proxy tagged
 * "sql", with the query text taken from the call's own argument and an empty parameter list. All
 * other calls go to the real statement.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

public class StatementInvocationHandler implements InvocationHandler {
	private String poolName;
	private Statement statement;

	public StatementInvocationHandler(String poolName, Statement ps) {
		this.poolName = poolName;
		this.statement = ps;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
		if (method.getName().equals("executeQuery")) {
			// A plain statement gets its SQL with each call rather than at creation, so it is read
			// from args[0] here.
			String sql = (String) args[0];
			ResultSet rs = (ResultSet) method.invoke(statement,
					args);
			return (ResultSet) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { ResultSet.class },
					new ResultSetInvocationHandler(poolName, sql, rs,"sql"));
		}  else {
			return method.invoke(statement, args);
		}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

}
