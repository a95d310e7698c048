package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;

/**
 * The repository module's own jobs besides the upgrade: the system configuration it keeps, the cluster
 * check of a licensed start and the close at shutdown.
 */
public class DAOModuleTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void systemConfigIsKeptInTheRepository() {
		SystemConfigService service = (SystemConfigService) Framework.getInstance().getModule("systemconfig");
		try {
			service.createSystemConfig("DAO_TEST", "v1", null);
			assertEquals("v1", service.getValue("DAO_TEST"));
			service.updateSystemConfig("DAO_TEST", "v2", "long text");
			// The commit writes the update before a new DAO loads it.
			DAOModule.getInstance().doCommit();
			SystemConfig config = new SystemConfigDAO().load("DAO_TEST");
			assertEquals("v2", config.getValue());
			assertEquals("long text", config.getLongValue());
		} finally {
			DAOModule.getInstance().doRollback();
		}
	}

	/** The start hands the loader of the modules to the repository, through which the modules load the classes they name. */
	@Test
	public void theModulesLoadTheClassesTheyNameThroughTheirLoader() throws Exception {
		assertSame(Framework.class.getClassLoader(), DAOModule.classLoader);
		assertSame(SystemConfig.class, DAOModule.getInstance().loadClass("quararix.repository.SystemConfig"));
	}

	/**
	 * The check a licensed start makes: the nodes that beat in the last minute are counted with this one;
	 * a node quiet for longer is not. Each check starts the heartbeat thread of this node anew, which writes
	 * this node's row.
	 */
	@Test
	public void theClusterCheckCountsTheLiveNodes() throws Exception {
		// assertClusterValid is private, so it is reached through reflection.
		Method check = DAOModule.class.getDeclaredMethod("assertClusterValid");
		check.setAccessible(true);
		ServletContext context = FrameworkConfiguration.getInstance().getContext();
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			// Dropping t_cluster shows that the check creates the table itself.
			stat.executeUpdate("drop table if exists t_cluster");
			check.invoke(DAOModule.getInstance());
			assertTrue(TestServer.tables(conn).contains("t_cluster"));
			assertNotNull(context.getAttribute("CLUSTER_UUID"));
			Thread first = (Thread) context.getAttribute("UPDATE_CLUSTER_THREAD");
			assertTrue(first.isAlive());

			// the heartbeat writes this node's own row, which is not another node
			try (PreparedStatement prep = conn.prepareStatement("select count(*) from t_cluster where c_id = ?")) {
				prep.setString(1, (String) context.getAttribute("CLUSTER_UUID"));
				// The heartbeat writes from its own thread, so the row is polled up to 50 × 100 ms
				// = 5 s.
				for (int i = 0; i < 50 && count(prep) == 0; i++)
					Thread.sleep(100);
				assertEquals(1, count(prep));
			}
			try (PreparedStatement prep = conn.prepareStatement("insert into t_cluster(c_id, c_time) values(?, ?)")) {
				prep.setString(1, "other node");
				// The row is two minutes old, outside the last minute, so the second check does
				// not count this node.
				prep.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 2 * 60 * 1000));
				prep.executeUpdate();
			}
			check.invoke(DAOModule.getInstance());
			Thread second = (Thread) context.getAttribute("UPDATE_CLUSTER_THREAD");
			// The second check starts a new heartbeat thread, and the first one ends within 5 s.
			assertNotSame(first, second);
			first.join(5000);
			assertFalse(first.isAlive());
		}
	}

	private static int count(PreparedStatement prep) throws Exception {
		try (ResultSet rs = prep.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** At shutdown the hook logs the stop, closes Hibernate and stops this node's heartbeat. */
	@Test
	public void shutdownClosesTheRepository() throws Exception {
		// This heartbeat is placed under the attribute so that shutdown has a thread to stop.
		UpdateClusterThread heartbeat = new UpdateClusterThread();
		FrameworkConfiguration.getInstance().getContext().setAttribute("UPDATE_CLUSTER_THREAD", heartbeat);
		heartbeat.start();
		try {
			Framework.getInstance().shutdown();
			assertNull(HibernateUtil.getSessionFactory());
			heartbeat.join(5000);
			assertFalse(heartbeat.isAlive());
			try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement();
					ResultSet rs = stat.executeQuery("select count(*) from t_operationlog where c_type = 'Server stopped'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			// The session factory is rebuilt in finally, so later tests still have Hibernate.
			HibernateUtil.buildSessionFactory();
		}
	}
}
