/*
 * Wraps a JDBC connection in a dynamic proxy with a reference count so nested code on one thread
 * can share it. While beginGetConnection is in effect, wrap records the new proxy for the current
 * thread, and getCurrentConnection returns that proxy with its count raised. close reaches the
 * real connection only when the count falls to zero, and setAutoCommit passes through only at a
 * count of one. All other calls go straight to the real connection.
 */
package quararix.connectionpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

public class QuararixRepositoryConnection implements InvocationHandler {
	private static final Logger				log		= ConnectionPool.log;
	private static final Logger				thisLogger	= Logger
															.getLogger(QuararixRepositoryConnection.class);

	/**
	 * Per-thread state: fromHibernate is set between beginGetConnection and endGetConnection, and
	 * wrap/handler keep the proxy made in that window until it is really closed.
	 */
	private static class QuararixRepositoryConnectionHolder {
		private boolean						fromHibernate;
		private Connection					wrap;
		private QuararixRepositoryConnection	handler;
	}

	private static final ThreadLocal<QuararixRepositoryConnectionHolder>	holderLocal	= new ThreadLocal<QuararixRepositoryConnectionHolder>();
	private Connection									conn;

	public static Connection wrap(Connection conn) {
		QuararixRepositoryConnection handler = new QuararixRepositoryConnection(conn);
		Connection wrap = (Connection) Proxy.newProxyInstance(
				QuararixRepositoryConnection.class.getClassLoader(),
				new Class[] { Connection.class }, handler);
		QuararixRepositoryConnectionHolder holder = holderLocal.get();
		if (holder != null && holder.fromHibernate) {
			holder.wrap = wrap;
			holder.handler = handler;   
		}
		return wrap;
	}

	public static Connection getCurrentConnection() {
		QuararixRepositoryConnectionHolder holder = holderLocal.get();
		if (holder != null && holder.fromHibernate && holder.wrap != null) {
			holder.handler.increment();
			return holder.wrap;
		}
		return null;
	}

	/**
	 * Starts at one for whoever called wrap; each getCurrentConnection adds one.
	 */
	private int	refs	= 1;

	public QuararixRepositoryConnection(Connection conn) {
		this.conn = conn;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// 屏蔽连接上的特定方法，方法不生效
		String methodName = method.getName();
		if (methodName.equals("close")) {
			if (!this.decrement())
				return null;
			// The shared wrapper is cleared before the real close so later calls on this thread
			// create a new wrapper.
			QuararixRepositoryConnectionHolder holder = holderLocal.get();
			// Checks the handler so that closing an older proxy cannot clear a newer shared one.
			if (holder != null && holder.handler == this) {
				holder.wrap = null;
				holder.handler = null;
			}
			if (log.isTraceEnabled())
				log.trace("Thread [" + Thread.currentThread().getName()
						+ "]: Before close():" + ConnectionPool.getDebugInfo());
			// Forgets the real connection in the pool's map, whose entries check reads for stack
			// traces.
			ConnectionPool.connStackMap.remove(conn);
			Object ret;
			try {
				ret = method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				// Rethrows the real connection's own exception instead of the reflection wrapper.
				throw e.getCause();
			}
			if (log.isTraceEnabled())
				log.trace("Thread [" + Thread.currentThread().getName()
						+ "]: close():" + conn.getClass() + ":"
						+ Integer.toHexString(System.identityHashCode(conn)));
			if (log.isTraceEnabled())
				synchronized (ConnectionPool.getInstance()) {
					StackTraceElement[] trace = Thread.currentThread().getStackTrace();
					for (int i = 0; i < trace.length; i++) {
						log.trace("\tat " + trace[i]);
					}
					log.trace("Thread [" + Thread.currentThread().getName()
							+ "]: After close():" + ConnectionPool.getDebugInfo());
				}
			return ret;
		} else if (methodName.equals("setAutoCommit")) {
			//在嵌套调用时不应该关闭事务
			if(refs == 1)
				try {
					return method.invoke(conn, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			return null;
		}
		try {
			return method.invoke(conn, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

	}

	@Override
	public boolean equals(Object obj) {
		// Identity on the handler itself; equals called on the proxy goes through invoke to the
		// real connection instead.
		return obj == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * With trace logging on, logs the stack trace of each map entry whose elements 1 and 2 equal
	 * those of objs, numbered from 1, then objs' own trace with the next number; logs nothing if
	 * none match. Element 0 of each list must hold a StackTraceElement array.
	 */
	public static void check(List<Object> objs) {
		if (!thisLogger.isTraceEnabled())
			return;
		StringBuilder buff = new StringBuilder();
		int prefix = 0;
		for (List<Object> list : ConnectionPool.connStackMap.values()) {
			if (list.get(1).equals(objs.get(1)) && list.get(2).equals(objs.get(2))) {
				prefix++;
				StackTraceElement[] trace = (StackTraceElement[]) (list.get(0));
				buff.append("GetConnection:").append(prefix).append("\r\n");
				for (StackTraceElement s : trace) {
					buff.append(prefix).append('\t').append(s).append("\r\n");
				}
			}
		}
		if (prefix > 0) {
			prefix += 1;
			StackTraceElement[] trace = (StackTraceElement[]) (objs.get(0));
			buff.append("GetConnection:").append(prefix).append("\r\n");
			for (StackTraceElement s : trace) {
				buff.append(prefix).append('\t').append(s).append("\r\n");
			}
			buff.append("End Check Connection");
			thisLogger.trace(buff);
		}
	}

	public static void beginGetConnection() {
		QuararixRepositoryConnectionHolder holder = holderLocal.get();
		if (holder == null) {
			holder = new QuararixRepositoryConnectionHolder();
			holderLocal.set(holder);
		}
		holder.fromHibernate = true;
	}

	public static void endGetConnection() {
		// Must follow beginGetConnection on this thread, which is where the holder is created.
		holderLocal.get().fromHibernate = false;
	}

	private void increment() {
		refs++;
	}

	private boolean decrement() {
		// True only when this call reaches zero: from 2 it gives false, from 1 it gives true.
		return --refs == 0;
	}
}
