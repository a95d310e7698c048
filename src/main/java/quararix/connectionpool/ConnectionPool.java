package quararix.connectionpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.util.StringUtil;
import quararix.virtual.database.VirtualDatabaseUtil;
import quararix.virtual.database.record.ConnectionInvocationHandler;
import quararix.virtual.database.restore.VirtualPool;

/**
 * The JDBC connection pools of the server: one pool (commons-pool with commons-dbcp's poolable
 * connections) for each set of connection settings. A data source id is resolved through the provider
 * (the module that owns the data sources); "res" is the repository. Repository connections are shared
 * within a Hibernate call (QuararixRepositoryConnection) and recorded in connStackMap until closed; the
 * other connections are handed out as QuararixConnectionProxy. While the session records its queries
 * (virtual database), a data source connection records what is read through it; while it restores them,
 * the recorded connection of the data source (its pool name) answers instead.
 */
public class ConnectionPool {
	static final Logger log = Logger.getLogger(ConnectionPool.class);

	private static final String REPOSITORY_ID = "res";

	private static final int DEFAULT_MAX_CONNECTION = 100;

	/**
	 * How long a borrow waits for a free connection before it fails, in milliseconds.
	 */
	private static final long MAX_WAIT = 60 * 1000;

	/**
	 * After this many milliseconds of waiting for a connection, the threads are dumped to the log.
	 */
	private static final long STUCK_DUMP_DELAY = 30 * 1000;

	private static final ConnectionPool instance = new ConnectionPool();

	/**
	 * Each repository connection that is open: the stack that took it, the thread and the pool.
	 */
	static final Map<Connection, List<Object>> connStackMap = new ConcurrentHashMap<Connection, List<Object>>();

	/**
	 * A plain HashMap, so every access holds the lock on pools.
	 */
	private static final Map<String, GenericObjectPool> pools = new HashMap<String, GenericObjectPool>();

	private static Timer stuckTimer;

	private IConnectionInfoProvider provider;

	/**
	 * Empty until setNoLicenseDS; the map set there is used as given, so later changes by the
	 * caller show here.
	 */
	private Map<String, QuararixException> noLicenseDS = new HashMap<String, QuararixException>();

	private ConnectionPool() {
	}

	public static ConnectionPool getInstance() {
		return instance;
	}

	public void setProvider(IConnectionInfoProvider provider) {
		this.provider = provider;
	}

	/**
	 * The data sources that the licence refuses, each with the error that a connection to it throws.
	 */
	public void setNoLicenseDS(Map<String, QuararixException> noLicenseDS) {
		this.noLicenseDS = noLicenseDS;
	}

	/**
	 * A connection to the data source of this id: the one kept for it in the session, if any, else one
	 * from its pool.
	 */
	public Connection getConnection(String id) throws SQLException {
		// Checked first: without a provider no id, not even the repository, can be resolved.
		if (provider == null)
			throw new SQLException("No connection provider is registered for data source " + id);
		// A refused data source fails before its kept session connection is looked up.
		assertLicensed(id);
		// The repository never takes a connection kept in the session.
		if (!REPOSITORY_ID.equals(id)) {
			Connection kept;
			try {
				kept = provider.getKeepConnection(id);
			} catch (Exception e) {
				// Any provider failure becomes an SQLException with the original as its cause.
				throw new SQLException(e.getMessage(), e);
			}
			if (kept != null)
				return kept;
		}
		IConnectionInfo info = provider.getConnectionInfo(id);
		if (info == null)
			throw new SQLException("No data source " + id);
		return getConnection(info);
	}

	public Connection getConnection(IConnectionInfo info) throws SQLException {
		// Checked again here because callers may pass settings directly, without an id lookup.
		assertLicensed(info.getId());
		boolean repository = REPOSITORY_ID.equals(info.getId());
		if (repository) {
			// Inside a Hibernate call the repository connection already open is returned, so no
			// second one is borrowed.
			Connection current = QuararixRepositoryConnection.getCurrentConnection();
			if (current != null)
				return current;
		} else if (VirtualDatabaseUtil.isRestoreDatabase()) {
			Connection restored = VirtualPool.getConnection(info.getPoolName());
			if (restored != null)
				return restored;
		}
		String key = getPoolKey(info);
		GenericObjectPool pool = getPool(key, info);
		// Scheduled before the borrow and cancelled in finally, so only a borrow still waiting
		// after 30 s dumps the threads.
		BorrowStuckTask stuckTask = new BorrowStuckTask();
		getStuckTimer().schedule(stuckTask, STUCK_DUMP_DELAY);
		Connection conn;
		try {
			conn = (Connection) pool.borrowObject();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			stuckTask.cancel();
		}
		if (!repository) {
			// Wrapped before the recording proxy; while recording, the outer proxy implements only
			// Connection, so the result is then not a QuararixConnectionProxy.
			conn = wrapDataSourceConnection(conn);
			if (VirtualDatabaseUtil.isRecordDatabase())
				conn = (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(), new Class[] { Connection.class },
						new ConnectionInvocationHandler(info.getPoolName(), conn));
			return conn;
		}
		// Item 0 is the stack trace, 1 the thread name and 2 the pool key; printConnStackMap reads
		// them by these positions.
		List<Object> stack = new ArrayList<Object>(Arrays.asList(new Object[] { Thread.currentThread().getStackTrace(),
				Thread.currentThread().getName(), key }));
		// The check runs before this connection is added to connStackMap.
		QuararixRepositoryConnection.check(stack);
		connStackMap.put(conn, stack);
		if (log.isTraceEnabled())
			log.trace("Thread [" + Thread.currentThread().getName() + "]: getConnection():" + getDebugInfo());
		return QuararixRepositoryConnection.wrap(conn);
	}

	/**
	 * Closes the pool of these settings; null stands for the repository's pool.
	 */
	public void closePool(IConnectionInfo info) throws SQLException {
		// A pool that is not open is passed on as null, which close ignores.
		String key = info == null ? REPOSITORY_ID : getPoolKey(info);
		GenericObjectPool pool;
		synchronized (pools) {
			// Removed under the lock but closed outside it, so other threads are not held while
			// the pool closes.
			pool = pools.remove(key);
		}
		close(pool);
	}

	/**
	 * Closes every pool; the next connection of each data source opens a new one.
	 */
	public static void clearAll() {
		closePools(false);
	}

	/**
	 * Closes the pool of every data source, not the repository's; the next connection of each opens a
	 * new one.
	 */
	public void closeAllPoolExceptRep() throws SQLException {
		closePools(true);
	}

	private static void closePools(boolean exceptRepository) {
		List<GenericObjectPool> closing = new ArrayList<GenericObjectPool>();
		synchronized (pools) {
			for (Iterator<Map.Entry<String, GenericObjectPool>> it = pools.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, GenericObjectPool> entry = it.next();
				// The repository pool stays only when exceptRepository is set.
				if (!exceptRepository || !REPOSITORY_ID.equals(entry.getKey())) {
					closing.add(entry.getValue());
					it.remove();
				}
			}
		}
		for (GenericObjectPool pool : closing) {
			try {
				// A failed close is logged, and the remaining pools still close.
				close(pool);
			} catch (SQLException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * The stacks that took the repository connections still open, one block each.
	 */
	public String printConnStackMap() {
		StringBuilder buff = new StringBuilder();
		for (List<Object> item : connStackMap.values()) {
			buff.append("Thread [").append(item.get(1)).append("] pool [").append(item.get(2)).append("]\r\n");
			for (StackTraceElement element : (StackTraceElement[]) item.get(0))
				buff.append("\tat ").append(element).append("\r\n");
		}
		return buff.toString();
	}

	/**
	 * The number of active and idle connections of each pool.
	 */
	public static String getDebugInfo() {
		StringBuilder buff = new StringBuilder();
		synchronized (pools) {
			for (Map.Entry<String, GenericObjectPool> entry : pools.entrySet()) {
				buff.append('[').append(entry.getKey()).append("] active=").append(entry.getValue().getNumActive())
						.append(", idle=").append(entry.getValue().getNumIdle()).append("; ");
			}
		}
		return buff.toString();
	}

	/**
	 * The active and idle connections of each pool (name: its key, "res" for the repository).
	 */
	public static List<Map<String, Object>> getPoolsInfo() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		synchronized (pools) {
			for (Map.Entry<String, GenericObjectPool> entry : pools.entrySet()) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("name", entry.getKey());
				item.put("active", entry.getValue().getNumActive());
				item.put("idle", entry.getValue().getNumIdle());
				result.add(item);
			}
		}
		return result;
	}

	private void assertLicensed(String id) {
		// A null id is never refused.
		QuararixException e = id == null ? null : noLicenseDS.get(id);
		if (e != null)
			throw e;
	}

	/**
	 * The repository's pool is kept under its id, so that closePool(null) finds it; the other pools are
	 * kept under their settings, so that connections opened with the same settings share one pool.
	 */
	private static String getPoolKey(IConnectionInfo info) {
		if (REPOSITORY_ID.equals(info.getId()))
			return REPOSITORY_ID;
		// The key reads driver|url|user|password hash, so the password itself never appears in
		// getDebugInfo or getPoolsInfo; a null password hashes as an empty one.
		return info.getDriver() + '|' + info.getUrl() + '|' + getUser(info) + '|' + StringUtil.nullToEmpty(getPassword(info)).hashCode();
	}

	private static boolean isDynamic(IConnectionInfo info) {
		// Only the exact value DYNAMIC selects the dynamic user and password; null or any other
		// value uses the static ones.
		return "DYNAMIC".equals(info.getAuthenticationType());
	}

	private static String getUser(IConnectionInfo info) {
		return isDynamic(info) ? info.getDynamicUser() : info.getUser();
	}

	private static String getPassword(IConnectionInfo info) {
		return isDynamic(info) ? info.getDynamicPassword() : info.getPassword();
	}

	private GenericObjectPool getPool(String key, IConnectionInfo info) throws SQLException {
		synchronized (pools) {
			GenericObjectPool pool = pools.get(key);
			// Created under the lock, so two threads with the same key never make two pools;
			// driver loading also holds the lock.
			if (pool == null) {
				pool = createPool(info);
				pools.put(key, pool);
			}
			return pool;
		}
	}

	private GenericObjectPool createPool(IConnectionInfo info) throws SQLException {
		Driver driver = loadDriver(info);
		Properties props = new Properties();
		// A null user or password is passed as empty, since Properties rejects null values.
		props.setProperty("user", StringUtil.nullToEmpty(getUser(info)));
		props.setProperty("password", StringUtil.nullToEmpty(getPassword(info)));
		GenericObjectPool pool = new GenericObjectPool();
		// A limit of 0 or less means 100 connections.
		pool.setMaxActive(info.getMaxConnection() > 0 ? info.getMaxConnection() : DEFAULT_MAX_CONNECTION);
		// The idle limit equals the active limit, so returned connections are kept rather than
		// closed.
		pool.setMaxIdle(pool.getMaxActive());
		pool.setMaxWait(MAX_WAIT);
		pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		String validationQuery = StringUtil.isNullOrEmpty(info.getValidationQuery()) ? null : info.getValidationQuery();
		// Connections are validated on borrow only when a query is given; an empty query counts as
		// none.
		pool.setTestOnBorrow(validationQuery != null);
		// -1: the driver's own isolation
		int isolation = info.getTransactionIsolation() != 0 ? info.getTransactionIsolation() : -1;
		// The factory registers itself with the pool.
		new PoolableConnectionFactory(new DriverConnectionFactory(driver, info.getUrl(), props), pool, null,
				validationQuery, false, true, isolation);
		return pool;
	}

	private static Driver loadDriver(IConnectionInfo info) throws SQLException {
		Class<?> clazz;
		try {
			// The driver catalog's libraries are tried first, then the server's class path.
			clazz = DynamicLoadLibManager.loadClass(info.getDriverCatalog(), info.getDriver());
		} catch (ClassNotFoundException e) {
			try {
				clazz = Class.forName(info.getDriver());
			} catch (ClassNotFoundException ex) {
				throw new SQLException("JDBC driver not found: " + info.getDriver(), ex);
			}
		}
		try {
			// The driver instance is used directly rather than through DriverManager, so it need
			// not be registered there.
			return (Driver) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new SQLException("JDBC driver cannot be created: " + info.getDriver(), e);
		}
	}

	private static void close(GenericObjectPool pool) throws SQLException {
		if (pool == null)
			return;
		try {
			pool.close();
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private static synchronized Timer getStuckTimer() {
		if (stuckTimer == null)
			stuckTimer = new Timer("ConnectionPoolStuckTimer", true);
		return stuckTimer;
	}

	/**
	 * A data source connection as a QuararixConnectionProxy, whose original connection is the pool's
	 * (closing it gives it back; its innermost delegate is the driver's).
	 */
	private static Connection wrapDataSourceConnection(final Connection conn) {
		return (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(),
				new Class[] { Connection.class, QuararixConnectionProxy.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Every QuararixConnectionProxy method returns the pooled connection
						// itself.
						if (method.getDeclaringClass() == QuararixConnectionProxy.class)
							return conn;
						try {
							return method.invoke(conn, args);
						} catch (InvocationTargetException e) {
							// The target's own exception is rethrown, so callers see the
							// SQLException rather than the reflection wrapper.
							throw e.getCause();
						}
					}
				});
	}
}
