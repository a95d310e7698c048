package quararix;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.repository.RepositoryUpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * The server as the tests of the jobs use it, started once per test run: the web application in Jetty
 * (web.xml, its listener, the framework configuration) on the emptied test repository quararix_test.
 * Without a licence the server upgrades no repository and builds no Hibernate; the tests begin behind that
 * check: the repository upgrade of every module of the framework, in the order and chain of
 * RepositoryUpgradeHelper, then the session factory.
 */
public final class TestServer {
	/** The test repository: quararix_test, or the system property quararix.test.database (one per checkout). */
	public static final String DATABASE = System.getProperty("quararix.test.database", "quararix_test");

	private static Server server;

	private TestServer() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		System.setProperty("quararix.repository.database", DATABASE);
		try (Connection conn = connect(); Statement stat = conn.createStatement()) {
			stat.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : tables(conn))
				stat.executeUpdate("drop table " + table);
		}
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/quararix");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		upgradeRepository();
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		if (DAOModule.classLoader != null)
			Thread.currentThread().setContextClassLoader(DAOModule.classLoader);
		try {
			HibernateUtil.buildSessionFactory();
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
	}

	/** http://localhost:port/quararix */
	public static String url() {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/quararix";
	}

	/** A connection to the test repository. */
	public static Connection connect() throws SQLException {
		// registered by hand: a driver of the class path that fails to load stops DriverManager's search
		new org.mariadb.jdbc.Driver();
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + DATABASE + "?createDatabaseIfNotExist=true", "quararix", "quararix");
	}

	public static List<String> tables(Connection conn) throws SQLException {
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = conn.getMetaData().getTables(DATABASE, null, "%", new String[] { "TABLE" })) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME").toLowerCase());
		}
		return tables;
	}

	/**
	 * What RepositoryUpgradeHelper.upgradeRepository does past its licence check on an empty repository:
	 * beforestartup and dao first, composite last; every module's chain from UpgradeTask_New, the tasks of
	 * all modules in the order UpgradeTask sorts them.
	 */
	private static void upgradeRepository() throws Exception {
		List<IModule> list = new ArrayList<IModule>(Framework.getInstance().getModules().values());
		IModule first = null, last = null;
		for (Iterator<IModule> it = list.iterator(); it.hasNext();) {
			IModule mod = it.next();
			String name = mod.getClass().getName();
			if (mod == DAOModule.getInstance() || name.equals("quararix.beforestartup.BeforeStartupModule")
					|| name.equals("quararix.composite.CompositeModule")) {
				it.remove();
				if (name.startsWith("quararix.beforestartup"))
					first = mod;
				else if (name.startsWith("quararix.composite"))
					last = mod;
			}
		}
		list.add(0, DAOModule.getInstance());
		if (first != null)
			list.add(0, first);
		if (last != null)
			list.add(last);
		Map<String, Integer> orders = new HashMap<String, Integer>();
		TreeSet<UpgradeTask> tasks = new TreeSet<UpgradeTask>();
		for (IModule mod : list) {
			String key = RepositoryUpgradeHelper.getDBVersionKey(mod);
			if (!orders.containsKey(key))
				orders.put(key, orders.size());
		}
		UpgradeTask.moduleOrders = orders;
		for (String key : orders.keySet()) {
			UpgradeTask task = task(key + ".upgrade.UpgradeTask_New");
			if (task != null)
				tasks.add(task);
		}
		Method doUpgrade = RepositoryUpgradeHelper.class.getDeclaredMethod("doUpgrade", Connection.class, UpgradeTask.class, DBType.class);
		doUpgrade.setAccessible(true);
		try (Connection conn = connect()) {
			conn.setAutoCommit(false);
			while (!tasks.isEmpty()) {
				UpgradeTask task = tasks.pollFirst();
				if (!(Boolean) doUpgrade.invoke(RepositoryUpgradeHelper.getInstance(), conn, task, DBType.MYSQL))
					throw new IllegalStateException("upgrade failed: " + task.getClass().getName());
				String name = task.getClass().getName();
				UpgradeTask next = task(name.substring(0, name.lastIndexOf('.')) + ".UpgradeTask_" + task.getNewVersion().replace('.', '_'));
				if (next != null)
					tasks.add(next);
			}
		}
	}

	private static UpgradeTask task(String className) throws Exception {
		try {
			return (UpgradeTask) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
