/*
 * Answers a query with the result set VirtualPool holds for this pool name and SQL, and turns
 * runtime failures into SQLException.
 */
package quararix.virtual.database.restore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.jdbc.ScriptStatement;

/**
 * A statement of a restored data source: a query answers the result set recorded for its SQL.
 */
public class VirtualStatement extends ScriptStatement {
	private String poolName;

	public VirtualStatement(String poolName) {
		// No connection is handed to the parent; getConnection below answers from VirtualPool
		// instead.
		super(null);
		this.poolName = poolName;
	}

	protected String getPoolName() {
		return poolName;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			return VirtualPool.getResultSet(poolName, sql);
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The connection is looked up by pool name on each call rather than held.
		return VirtualPool.getConnection(poolName);
	}

	@Override
	public void close() throws SQLException {
	}

	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}
}
