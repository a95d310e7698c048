package quararix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import quararix.framework.Framework;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.repository.RepositoryUpgradeHelper;
import quararix.sdk.ClientConnector;

/**
 * The server as the tests of the jobs use it, started once per test run: the web application in Jetty
 * (web.xml, its listener, the framework configuration) on the emptied test repository quararix_test.
 * Without a licence the server upgrades no repository and builds no Hibernate; the tests begin behind that
 * check: the repository upgrade of every module of the framework (RepositoryUpgradeHelper's own), the
 * session factory, then the rest of the start that needs them.
 */
public final class TestServer {
	/** The test repository: quararix_test, or the system property quararix.test.database (one per checkout). */
	public static final String DATABASE = System.getProperty("quararix.test.database", "quararix_test");

	/**
	 * admin's password once the server has started: while it is the initial one (manager), the server
	 * refuses every remote call of admin but the user service's (ChangePasswordFilter), so the start
	 * changes it as the user would.
	 */
	public static final String ADMIN_PASSWORD = "admin-test";

	/**
	 * Shared by every test class of the run; null until start() has run, and url() needs it set.
	 */
	private static Server server;

	private TestServer() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		// Synchronized with this check, so test classes share one server and the repository is
		// emptied only once per run.
		if (server != null)
			return;
		// Set before the web application starts, so the property is already in place when the
		// application reads it.
		System.setProperty("quararix.repository.database", DATABASE);
		try (Connection conn = connect(); Statement stat = conn.createStatement()) {
			// MariaDB switches this off for this connection only; the tables then drop in any
			// order, whatever references them.
			stat.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : tables(conn))
				stat.executeUpdate("drop table " + table);
		}
		// Port 0 lets the system pick a free port; url() reads the port that was chosen.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/quararix");
		// The web application loads classes from the test class path first. Its singletons
		// (Framework, CatalogTreeModule, DAOModule) are therefore the same objects the tests call
		// directly.
		webapp.setParentLoaderPriority(true);
		// JSP support, as the ServletContainerInitializer of jetty:run starts it
		webapp.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		// Registered as a managed bean, so it starts with the context and runs the initializers
		// set in the attribute above.
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		// Order matters: the modules' tables are needed before Hibernate is built, and both are
		// needed before afterStartup reads the repository.
		upgradeRepository();
		// The factory is built with DAOModule's class loader as the thread's context loader, when
		// one is set. The finally block restores the test thread's own loader even if the build
		// throws.
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		if (DAOModule.classLoader != null)
			Thread.currentThread().setContextClassLoader(DAOModule.classLoader);
		try {
			HibernateUtil.buildSessionFactory();
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
		finishStartup();
		// Last, because the remote call needs a server that is fully started.
		changeAdminPassword();
	}

	private static void changeAdminPassword() {
		ClientConnector admin = new ClientConnector(url());
		// The repository was emptied above, so admin always begins a run with the initial
		// password.
		if (!admin.open("admin", "manager"))
			throw new IllegalStateException("admin can't log in");
		admin.remoteInvoke("UserService", "changePassword", new Object[] { "manager", ADMIN_PASSWORD });
		admin.close();
	}

	/** http://localhost:port/quararix */
	public static String url() {
		// Call only after start(): before that server is null.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/quararix";
	}

	/** A connection to the test repository. */
	public static Connection connect() throws SQLException {
		// registered by hand: a driver of the class path that fails to load stops DriverManager's search
		new org.mariadb.jdbc.Driver();
		// createDatabaseIfNotExist lets a new database name work without any manual setup.
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + DATABASE + "?createDatabaseIfNotExist=true", "quararix", "quararix");
	}

	public static List<String> tables(Connection conn) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// Only base tables of the test database are listed, and their names are lowercased.
		try (ResultSet rs = conn.getMetaData().getTables(DATABASE, null, "%", new String[] { "TABLE" })) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME").toLowerCase());
		}
		return tables;
	}

	/**
	 * The rest of Framework.startup past the repository: without Hibernate the modules' afterStartup (the
	 * first of them reads the repository) stopped the start; with it, they run, and the server is up.
	 */
	private static void finishStartup() throws Exception {
		Framework framework = Framework.getInstance();
		// Runs afterStartup of every module that listens to the framework, in the order of the
		// modules map.
		for (IModule module : framework.getModules().values())
			if (module instanceof IFrameworkListener)
				((IFrameworkListener) module).afterStartup();
		// the start ends as a request does: its work committed, the thread's session closed
		DAOModule.getInstance().doCommit();
		framework.setActived(true);
		// Set directly because the field is not accessible from here; it is the flag a completed
		// startup leaves.
		Field succeed = Framework.class.getDeclaredField("serverStartupSucceed");
		succeed.setAccessible(true);
		succeed.setBoolean(framework, true);
	}

	/** RepositoryUpgradeHelper.upgradeRepository past its licence check: the upgrade of every module. */
	private static void upgradeRepository() throws Exception {
		// Exceptions thrown inside upgrade reach the caller wrapped in an
		// InvocationTargetException.
		Method upgrade = RepositoryUpgradeHelper.class.getDeclaredMethod("upgrade", List.class, boolean.class);
		upgrade.setAccessible(true);
		upgrade.invoke(RepositoryUpgradeHelper.getInstance(), new ArrayList<IModule>(Framework.getInstance().getModules().values()), false);
	}
}
