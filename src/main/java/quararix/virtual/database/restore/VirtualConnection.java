package quararix.virtual.database.restore;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

import quararix.jdbc.ScriptConnection;

/**
 * A connection of a restored data source: its statements answer the result sets recorded for their
 * SQL (VirtualPool), a prepared statement as well as a plain one. It holds nothing open, so closing
 * it does nothing.
 */
public class VirtualConnection extends ScriptConnection {
	private String poolName;

	public VirtualConnection(String poolName) {
		// The URL is only a label built from the pool name, and no connection properties are
		// passed.
		super("virtual:" + poolName, new Properties());
		this.poolName = poolName;
	}

	public Statement createStatement() throws SQLException {
		try {
			return VirtualPool.getStatement(poolName);
		} catch (RuntimeException e) {
			// VirtualPool lookups fail with runtime exceptions. JDBC callers expect SQLException,
			// so the failure is wrapped and keeps its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return VirtualPool.getPreparedStatement(poolName, sql);
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		// The result set type and concurrency are dropped: the recorded result set is answered as
		// it is.
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// Holdability is dropped as well, for the same reason.
		return prepareStatement(sql);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMetaData");
	}

	/**
	 * Holds nothing open, so there is nothing to release, and isClosed stays false.
	 */
	public void close() throws SQLException {
	}

	public boolean isClosed() throws SQLException {
		return false;
	}
}
