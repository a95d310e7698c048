package quararix.freequery.basicdata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.DelegatingResultSet;

/**
 * A result set read through another connection than its statement's (a script data source's rows,
 * read from the driver's connection): its statement answers the given connection, so that closing
 * the result set with its statement and connection gives that connection back to the pool.
 */
public class ResultSetDelegate extends DelegatingResultSet {
	private final Connection conn;

	public ResultSetDelegate(Connection conn, ResultSet rs) {
		// No statement of its own: getStatement builds one around the delegate's.
		super((Statement) null, rs);
		this.conn = conn;
	}

	public Statement getStatement() throws SQLException {
		// A new proxy on each call; the delegate's statement may be null.
		final Statement stat = getDelegate().getStatement();
		return (Statement) Proxy.newProxyInstance(ResultSetDelegate.class.getClassLoader(),
				new Class<?>[] { Statement.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Always the given connection, never the statement's own.
						if (method.getName().equals("getConnection"))
							return conn;
						if (stat == null) {
							// Without a statement, close does nothing and any other method fails.
							if (method.getName().equals("close"))
								return null;
							throw new SQLException("The result set has no statement");
						}
						try {
							return method.invoke(stat, args);
						} catch (InvocationTargetException e) {
							// The statement's own exception is thrown, not the reflection wrapper.
							throw e.getCause();
						}
					}
				});
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnLabel, type);
	}
}
