/*
 * Supplies Hibernate with repository connections, either looked up from a JNDI data source or
 * taken from ConnectionPool. The no-argument getConnection uses the repository's own connection
 * info and applies the isolation level read in configure. Each acquisition is bracketed by begin
 * and end calls on QuararixRepositoryConnection. close shuts the pool down through
 * closePool(null).
 */
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.util.PropertiesHelper;

import quararix.QuararixException;
import quararix.repository.DAOErrorCode;
import quararix.repository.DAOModule;
import quararix.repository.Repository;

public class RepositoryConnectionProvider implements ConnectionProvider
{
	/**
	 * Transaction isolation for the Connection
	 */
	private Integer isolation;

	/**
	 * Read the transaction isolation setting
	 * 
	 * @see ConnectionProvider#configure(Properties)
	 */
	public void configure(Properties props) throws HibernateException
	{
		// This is null when the property is absent, and then connections keep the isolation the
		// source gives them.
		isolation = PropertiesHelper.getInteger("hibernate.connection.isolation", props);
	}

	/**
	 * @see ConnectionProvider#getConnection()
	 */
	public Connection getConnection() throws HibernateException, SQLException
	{
		Connection conn = getConnection(null);
		if (isolation != null)
			conn.setTransactionIsolation(isolation);
		return conn;
	}

	/**
	 * Get a connection for the given info, or for the repository when it is null
	 */
	public Connection getConnection(IConnectionInfo connInfo)
			throws HibernateException
	{
		Connection conn = null;
		try
		{
			// The matching endGetConnection is in the finally block, so it runs even when
			// acquisition fails.
			QuararixRepositoryConnection.beginGetConnection();
			IConnectionInfo connectionInfo = connInfo; 
			if (connectionInfo == null) {
				connectionInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
				if (Repository.getInstance().getEncryptor() != null) {
					// When an encryptor is configured, the stored password is decrypted and
					// written back into the info object before it is used to connect.
					connectionInfo.setPassword(Repository.getInstance().getEncryptor().decrypt(connectionInfo.getPassword()));
				}
			}
			// For example, the URL "JNDI:java:comp/env/jdbc/ds" makes the code look up
			// "java:comp/env/jdbc/ds" as a DataSource.
			if (connectionInfo.getUrl().startsWith("JNDI:"))
			{
				InitialContext cxt = new InitialContext();
				javax.sql.DataSource ds = (DataSource) cxt
						.lookup(connectionInfo.getUrl().substring("JNDI:".length()));
				conn = ds.getConnection();
			}
			else
				conn = ConnectionPool.getInstance().getConnection(connectionInfo);
		}
		catch (Exception e)
		{
			// Any failure, including naming lookup and pool errors, is rethrown with the
			// repository-connect error code.
			throw new QuararixException(DAOErrorCode.CONNECT_TO_REPOSITORY_FAIL,
					e);
		}
		finally
		{
			QuararixRepositoryConnection.endGetConnection();
		}
		return conn;
	}

	public void closeConnection(Connection connection)
			throws HibernateException
	{
		try
		{
			// Connections that are already closed are skipped rather than closed again.
			if (!connection.isClosed())
			{
				connection.close();
			}
		}
		catch (SQLException e)
		{
			throw new HibernateException(e);
		}
	}

	/**
	 * @see ConnectionProvider#close()
	 */
	public void close() throws HibernateException
	{
		try
		{
			ConnectionPool.getInstance().closePool(null);
		}
		catch (SQLException e)
		{
			throw new HibernateException(e);
		}
	}

	/**
	 * @see org.hibernate.connection.ConnectionProvider#supportsAggressiveRelease()
	 */
	public boolean supportsAggressiveRelease()
	{
		// Returning false tells Hibernate not to release connections after each statement.
		return false;
	}

}
