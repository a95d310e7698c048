/*
 * Wraps a CallableStatement so that parameter values set on it are captured and result sets read
 * from it are recorded. ConnectionInvocationHandler builds this handler for prepareCall. Each
 * recognised setter appends an index and value to the parameters list before forwarding the call.
 * getObject or getResultSet then hands that same list, the SQL and the pool name to a
 * ResultSetInvocationHandler tagged "procedure", so parameters must be set before the result set
 * is fetched.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import quararix.virtual.database.ParameterInfo;

public class CallableStatementInvocationHandler implements InvocationHandler {
	private String poolName;
	private String sql;
	private CallableStatement preparedStatement;
	/**
	 * Entries are kept in call order, so setting the same index twice leaves two entries rather
	 * than replacing the first; later setters also add to the list a result handler already holds.
	 */
	private List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
	public CallableStatementInvocationHandler(String poolName, String sql,
			CallableStatement ps) {
		this.poolName = poolName;
		this.sql = sql;
		this.preparedStatement = ps;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
		// Dispatch is by method name only: args[0] is cast to int as the parameter index, args[1]
		// is kept as the value, and the real statement is then called with the unchanged
		// arguments.
		if (method.getName().equals("setString")) {
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setInt")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setDouble")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setDate")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setTime")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setTimestamp")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			param.setValue(args[1]);
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("setNull")){
			ParameterInfo param = new ParameterInfo();
			param.setIndex((int)args[0]);
			// The SQL type code passed in args[1] is not recorded; an empty string is stored as
			// the value instead.
			param.setValue("");
			parameters.add(param);
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("execute")){
			return method.invoke(preparedStatement, args);
		} else if(method.getName().equals("getObject")){
			Object result = method.invoke(preparedStatement, args);
			// getObject can return any column value, so only ResultSet results are wrapped and
			// other values pass through unchanged.
			if (!(result instanceof ResultSet)) {
				return result;
			}
			ResultSet rs = (ResultSet) result;
			return (ResultSet) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { ResultSet.class },
					new ResultSetInvocationHandler(poolName, sql, parameters, rs,"procedure"));
		} else if (method.getName().equals("getResultSet")) {
			ResultSet rs = (ResultSet) method.invoke(preparedStatement, args);
			return (ResultSet) Proxy.newProxyInstance(getClass()
					.getClassLoader(), new Class[] { ResultSet.class },
					new ResultSetInvocationHandler(poolName, sql, parameters, rs,"procedure"));
		} else {
			return method.invoke(preparedStatement, args);
		}
		} catch (InvocationTargetException e) {
			// Rethrowing the cause lets callers see the driver's own SQLException instead of the
			// reflection wrapper.
			throw e.getCause();
		}
	}

}
