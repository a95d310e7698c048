/*
 * Boots the web application once for the class against a repository database emptied of the
 * repository tables, then checks start-up in order. The system property and the dropped tables
 * must be in place before Jetty starts, because start-up reads the configuration and the database
 * then. The first test compares the activated modules with the configuration. The second shows
 * that without licences no table or Hibernate session factory exists. The last runs the upgrade
 * chain by reflection and then writes and reads an operation log through Hibernate, rolling back
 * and tearing the factory down afterwards.
 */
package quararix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.repository.OperationLog;
import quararix.repository.OperationLogDAO;
import quararix.repository.OperationLogModule;
import quararix.repository.RepositoryUpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.XmlUtility;

/**
 * Starts the web application in Jetty (web.xml, its listener, the framework configuration) on the test
 * repository quararix_test, its repository tables dropped first. The tests run in name order: the upgrade
 * comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest {

	/**
	 * Names in lower case, matching tables(). The first entry, t_upgradelock, is dropped at start
	 * but is not required after the upgrade (subList(1, ...) below).
	 */
	private static final List<String> REPOSITORY_TABLES = Arrays.asList("t_upgradelock", "t_test", "t_systemconfig",
			"t_operationlog", "t_operationlog_type", "t_operationlog_detail", "t_builtin_reports");

	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Set before the server starts, so the configuration's repository URL takes the test
		// database; the first test checks this in the URL.
		System.setProperty("quararix.repository.database", quararix.TestServer.DATABASE);
		try (Connection conn = connect(); Statement stat = conn.createStatement()) {
			// Only the listed repository tables are dropped; any other tables of the database
			// stay.
			for (String table : tables(conn))
				if (REPOSITORY_TABLES.contains(table))
					stat.executeUpdate("drop table " + table);
		}
		// Port 0 lets the server pick a free port.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/quararix");
		// Parent-first loading makes the webapp use the test classpath's classes, so the
		// singletons the tests call (Framework, DAOModule, HibernateUtil) are the ones the running
		// webapp set up.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static Connection connect() throws SQLException {
		return quararix.TestServer.connect();
	}

	private static List<String> tables(Connection conn) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// Only base tables of the test database's catalog are listed, not views.
		try (ResultSet rs = conn.getMetaData().getTables(quararix.TestServer.DATABASE, null, "%", new String[] { "TABLE" })) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME").toLowerCase());
		}
		return tables;
	}

	@Test
	public void everyModuleOfTheConfigurationInTheBuildIsActivated() throws Exception {
		Framework framework = Framework.getInstance();
		List<String> expected = new ArrayList<String>();
		Element root = FrameworkConfiguration.getInstance().getDocument().getDocumentElement();
		// The expected modules are those whose class can be loaded, in the configuration's order.
		for (Node node : XmlUtility.getChildNodesByTagName(root, "module")) {
			Element module = (Element) node;
			try {
				Class.forName(module.getAttribute("class"));
				expected.add(module.getAttribute("name"));
			} catch (ClassNotFoundException e) {
				// not in the build: skipped
			}
		}
		assertTrue(expected.containsAll(Arrays.asList("dao", "operationlog")));
		// Compared as lists, so the framework's module map must also keep the configuration's
		// order.
		assertEquals(expected, new ArrayList<String>(framework.getModules().keySet()));
		// the repository of the configuration, with the test database put in by the system property
		assertSame(DAOModule.getInstance(), framework.getModule("dao"));
		// The "/" and "?" around the name make sure the database is a whole path segment of the
		// URL.
		assertTrue(DAOModule.getInstance().getRepository().getConnectionInfo().getUrl().contains("/" + quararix.TestServer.DATABASE + "?"));
		assertTrue(framework.getShutdownHooks().containsKey("dao"));
	}

	@Test
	public void noUpgradeNorHibernateWithoutLicence() throws Exception {
		assertTrue(FrameworkConfiguration.getInstance().getLicenseMap().isEmpty());
		// The false argument and the empty licence map make upgradeRepository answer false without
		// creating tables.
		assertFalse(RepositoryUpgradeHelper.getInstance().upgradeRepository(new ArrayList<IModule>(Framework.getInstance().getModules().values()), false));
		try (Connection conn = connect()) {
			for (String table : tables(conn))
				assertFalse(table, REPOSITORY_TABLES.contains(table));
		}
		// No session factory is built when the repository was not upgraded.
		assertNull(HibernateUtil.getSessionFactory());
	}

	/**
	 * Behind the licence check: the repository module's upgrade tasks, one after the other as the
	 * helper chains them, create the repository's tables on the empty database and record its version;
	 * then Hibernate maps the entities on those tables.
	 */
	@Test
	public void upgradeCreatesTheRepositoryTables() throws Exception {
		RepositoryUpgradeHelper helper = RepositoryUpgradeHelper.getInstance();
		// doUpgrade is called by reflection, bypassing the licence check of upgradeRepository.
		Method doUpgrade = RepositoryUpgradeHelper.class.getDeclaredMethod("doUpgrade", Connection.class, UpgradeTask.class, DBType.class);
		doUpgrade.setAccessible(true);
		String version = null;
		try (Connection conn = connect()) {
			// Auto-commit is turned off, so the statements doUpgrade issues go through one
			// explicit transaction.
			conn.setAutoCommit(false);
			// The chain starts at UpgradeTask_New, the task for an empty repository.
			UpgradeTask task = (UpgradeTask) Class.forName("quararix.repository.upgrade.UpgradeTask_New").newInstance();
			while (task != null) {
				assertTrue(task.getClass().getSimpleName(), (Boolean) doUpgrade.invoke(helper, conn, task, DBType.MYSQL));
				version = task.getNewVersion();
				try {
					// The next task is named after the version just reached, dots turned into
					// underscores, e.g. "2.1" gives UpgradeTask_2_1. A missing class ends the
					// chain, so version keeps the last version reached.
					task = (UpgradeTask) Class.forName("quararix.repository.upgrade.UpgradeTask_" + version.replace('.', '_')).newInstance();
				} catch (ClassNotFoundException e) {
					task = null;
				}
			}
			// t_upgradelock, the first entry, is not required.
			assertTrue(tables(conn).containsAll(REPOSITORY_TABLES.subList(1, REPOSITORY_TABLES.size())));
			try (Statement stat = conn.createStatement();
					ResultSet rs = stat.executeQuery("select c_value from t_systemconfig where c_key = 'quararix.repository'")) {
				assertTrue(rs.next());
				// The stored repository version must be the one the last task reached.
				assertEquals(version, rs.getString(1));
			}
		}

		// Built only now, after the tables it maps exist.
		HibernateUtil.buildSessionFactory();
		try {
			OperationLogModule.getInstance().addOperationLog("admin", "Admin", "TEST_START", "detail", "s1");
			// Committed so the DAO read below sees the new row.
			DAOModule.getInstance().doCommit();
			List<OperationLog> logs = OperationLogDAO.getInstance().getAllByType("TEST_START");
			assertEquals(1, logs.size());
			assertEquals("Admin", logs.get(0).getUserAlias());
			assertNotNull(OperationLogModule.getInstance().getOperationLogTypeAllRoots());
		} finally {
			// Rolled back and destroyed in finally, so a failed assertion still leaves no open
			// transaction or session factory.
			DAOModule.getInstance().doRollback();
			HibernateUtil.destroy();
		}
	}
}
