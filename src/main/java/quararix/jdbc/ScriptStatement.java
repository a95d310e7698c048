package quararix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement of a script connection: the query text is a script that executeQuery runs; it
 * changes no data. execute runs the query and keeps its result set.
 */
public abstract class ScriptStatement implements Statement {
	private ScriptConnection connection;
	private ResultSet resultSet;
	private int maxRows;
	private int queryTimeout;
	private int fetchSize;
	private boolean closed;

	public ScriptStatement(ScriptConnection connection) {
		this.connection = connection;
	}

	public abstract ResultSet executeQuery(String sql) throws SQLException;

	public boolean execute(String sql) throws SQLException {
		resultSet = executeQuery(sql);
		return true;
	}

	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	public int getUpdateCount() throws SQLException {
		return -1;
	}

	public boolean getMoreResults() throws SQLException {
		resultSet = null;
		return false;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public void close() throws SQLException {
		closed = true;
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public int getMaxRows() throws SQLException {
		return maxRows;
	}

	public void setMaxRows(int max) throws SQLException {
		maxRows = max;
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public void setFetchSize(int rows) throws SQLException {
		fetchSize = rows;
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
	}

	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
	}

	public void cancel() throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	// The other members of the JDBC interface.

	public int executeUpdate(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	public int getMaxFieldSize() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMaxFieldSize");
	}

	public void setMaxFieldSize(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setMaxFieldSize");
	}

	public void setCursorName(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCursorName");
	}

	public void addBatch(String arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("addBatch");
	}

	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearBatch");
	}

	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("executeBatch");
	}

	public boolean getMoreResults(int arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getMoreResults");
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException("getGeneratedKeys");
	}

	public int executeUpdate(String arg0, int arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	public boolean execute(String arg0, int arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	public boolean execute(String arg0, int[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	public boolean execute(String arg0, String[] arg1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	public void setPoolable(boolean arg0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setPoolable");
	}

	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException("isPoolable");
	}

	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("closeOnCompletion");
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("isCloseOnCompletion");
	}
}
