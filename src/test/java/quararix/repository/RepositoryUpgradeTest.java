package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.net.sf.json.JSONObject;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The repository upgrade as the program runs it at each start, through RepositoryUpgradeHelper past its
 * licence check, on the modules of the framework. Each task's operation log entry goes to a receiver, in the order the tasks ran.
 */
public class RepositoryUpgradeTest {
	/** the modules' packages that hold upgrade tasks */
	private static final String[] KEYS = { "quararix.beforestartup", "quararix.repository", "quararix.catalogtree", "quararix.metadata",
			"quararix.usermanager", "quararix.uploadimg", "quararix.chart", "quararix.oltp", "quararix.scheduletask" };
	private static final Pattern ENTRY = Pattern.compile("'(.+)' \\((\\w+)=>(.+)\\) (.+)");
	private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());

	/** Receives the operation log instead of the repository. */
	public static class Receiver implements IOperationLogReceiver {
		public void config(ServletContext servletContext) {
		}

		public void addOperationLog(JSONObject log) {
			LOGS.add(log.getString("detail"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		OperationLogConfiguration.getInstance().setPreserverClass(Receiver.class.getName());
	}

	/** RepositoryUpgradeHelper.upgradeRepository past its licence check */
	private static boolean upgrade(boolean count) throws Exception {
		Method upgrade = RepositoryUpgradeHelper.class.getDeclaredMethod("upgrade", List.class, boolean.class);
		upgrade.setAccessible(true);
		try {
			return (Boolean) upgrade.invoke(RepositoryUpgradeHelper.getInstance(), new ArrayList<IModule>(Framework.getInstance().getModules().values()), count);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static String version(Connection conn, String key) throws Exception {
		try (PreparedStatement prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?")) {
			prep.setString(1, key);
			try (ResultSet rs = prep.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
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

	/**
	 * On the empty repository the start's counting run finds no lock table, so it is the first upgrade and
	 * runs every task: each module's chain from UpgradeTask_New, one step after the other, all modules'
	 * tasks by date and then module order; each module's last version is recorded. A second start finds
	 * nothing to do and runs none.
	 */
	@Test
	public void everyChainRunsInOrderOnceAndItsVersionIsRecorded() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			stat.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : TestServer.tables(conn))
				stat.executeUpdate("drop table " + table);
		}
		LOGS.clear();
		assertFalse(upgrade(true));
		assertTrue(RepositoryUpgradeHelper.getInstance().isFirstUpgrade());

		Map<String, List<String>> ran = new LinkedHashMap<String, List<String>>();
		List<UpgradeTask> order = new ArrayList<UpgradeTask>();
		for (String entry : LOGS) {
			Matcher m = ENTRY.matcher(entry);
			assertTrue(entry, m.find());
			assertEquals(entry, "Succeeded", m.group(4));
			if (!ran.containsKey(m.group(1)))
				ran.put(m.group(1), new ArrayList<String>());
			ran.get(m.group(1)).add(m.group(2));
			order.add(task(m.group(1) + ".upgrade." + m.group(2)));
		}
		assertEquals("quararix.beforestartup", ran.keySet().iterator().next());
		for (int i = 1; i < order.size(); i++)
			assertTrue(LOGS.get(i), order.get(i - 1).compareTo(order.get(i)) <= 0);

		Map<String, String> versions = new HashMap<String, String>();
		try (Connection conn = TestServer.connect()) {
			assertEquals(new HashSet<String>(Arrays.asList(KEYS)), ran.keySet());
			for (String key : KEYS) {
				List<String> chain = new ArrayList<String>();
				String version = null;
				for (UpgradeTask task = task(key + ".upgrade.UpgradeTask_New"); task != null; task = task(key + ".upgrade.UpgradeTask_" + version.replace('.', '_'))) {
					chain.add(task.getClass().getSimpleName());
					version = task.getNewVersion();
				}
				assertEquals(key, chain, ran.get(key));
				assertEquals(key, version, version(conn, key));
				versions.put(key, version);
			}
			assertEquals(197, ran.get("quararix.oltp").size());
			assertEquals("2.2.102", versions.get("quararix.oltp"));
		}

		int logs = LOGS.size();
		assertFalse(upgrade(true));
		assertFalse(upgrade(false));
		assertEquals(logs, LOGS.size());
		try (Connection conn = TestServer.connect()) {
			for (Map.Entry<String, String> entry : versions.entrySet())
				assertEquals(entry.getValue(), version(conn, entry.getKey()));
		}
	}

	/** A recorded version that the module's chain does not reach stops the start. */
	@Test
	public void aVersionTheCodeDoesNotKnowFailsTheUpgrade() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			assertEquals("0.0.1", version(conn, "quararix.beforestartup"));
			stat.executeUpdate("update t_systemconfig set c_value = '0.0.9' where c_key = 'quararix.beforestartup'");
			try {
				upgrade(false);
				fail();
			} catch (QuararixException e) {
				assertSame(DAOErrorCode.UPGRADE_FAIL, e.getErrorCode());
				assertTrue(e.getDetail(), e.getDetail().contains("'quararix.beforestartup'"));
			} finally {
				stat.executeUpdate("update t_systemconfig set c_value = '0.0.1' where c_key = 'quararix.beforestartup'");
			}
		}
	}

	/**
	 * UpgradeTask_0_0_16 puts the dashboard, map and column-length log types under the DASHBOARD and MAP
	 * types; UpgradeTask_0_0_17 names the business theme's creation apart from the filter's deletion.
	 */
	@Test
	public void logTypesGetTheirParentsAndOwnNames() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			conn.setAutoCommit(false);
			try {
				stat.executeUpdate("delete from t_operationlog_type");
				assertTrue(task("quararix.repository.upgrade.UpgradeTask_0_0_16").doUpgrade(conn, DBType.MYSQL));
				assertTrue(task("quararix.repository.upgrade.UpgradeTask_0_0_17").doUpgrade(conn, DBType.MYSQL));
				Map<String, String> parents = new HashMap<String, String>(), names = new HashMap<String, String>();
				try (ResultSet rs = stat.executeQuery("select c_id, c_pid, c_name from t_operationlog_type")) {
					while (rs.next()) {
						parents.put(rs.getString(1), rs.getString(2));
						names.put(rs.getString(1), rs.getString(3));
					}
				}
				assertEquals("DASHBOARD", parents.get("UPDATEDASHBOARD"));
				assertEquals("MAP", parents.get("ADDMAP"));
				assertEquals("DASHBOARD", parents.get("COLUMNLENGTHMSG"));
				assertFalse(names.get("DATASOURCES_FILTER_DELETE").equals(names.get("BUSINESS_THEME_CREATE")));
			} finally {
				conn.rollback();
			}
		}
	}

	/**
	 * UpgradeHelper's statements: a ClickHouse string column of a given length keeps its type, KINGBASE sets
	 * a column not null, PostgreSQL drops a key by its constraint, and SQL Server and Sybase drop the key of a
	 * table in a schema.
	 */
	@Test
	public void upgradeHelperStatements() {
		assertEquals("String", UpgradeHelper.getColumnTypeSQL(DBType.CLICK_HOUSE, ValueType.STRING, 100));
		assertTrue(UpgradeHelper.getAlterColumnNotNullSQL(DBType.KINGBASE, null, "t_a", "c_id").contains(" SET NOT NULL"));
		assertEquals("alter table T_A drop constraint T_A_PKEY", UpgradeHelper.getDropPrimaryKeySQL(DBType.POSTGRESQL, null, "t_a"));
		// a table in a schema: the key is looked up and dropped on that table
		assertTrue(UpgradeHelper.getDropPrimaryKeySQL(DBType.MSSQL, "sales", "t_a").contains("'ALTER TABLE sales.t_a DROP CONSTRAINT ' + @pkName"));
		String sybase = UpgradeHelper.getDropPrimaryKeySQL(DBType.SYBASE, "sales", "t_a");
		assertTrue(sybase, sybase.contains("where name = 't_a' and uid = user_id('sales')") && sybase.contains("'ALTER TABLE sales.t_a DROP CONSTRAINT t_a_'"));
	}

	/** UpgradeTask_0_0_24 runs again over the temporary table that a failed run left and keeps the role-function pairs. */
	@Test
	public void theRoleFunctionTaskRunsAgainOverItsLeftTable() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			int pairs;
			try (ResultSet rs = stat.executeQuery("select count(*) from t_role_func")) {
				rs.next();
				pairs = rs.getInt(1);
			}
			stat.executeUpdate("create table t_role_func_tmp(c_roleid varchar(255) not null, c_funcid varchar(255) not null, primary key(c_roleid, c_funcid))");
			try {
				assertTrue(task("quararix.usermanager.upgrade.UpgradeTask_0_0_24").doUpgrade(conn, DBType.MYSQL));
			} finally {
				stat.executeUpdate("drop table if exists t_role_func_tmp");
			}
			try (ResultSet rs = stat.executeQuery("select count(*) from t_role_func")) {
				rs.next();
				assertEquals(pairs, rs.getInt(1));
			}
		}
	}

	/** UpgradeTask_2_0_77 makes every RAWTEXT type of a business view's definition RAWSQL and passes a view without one. */
	@Test
	public void everyRawTextOfAViewDefinitionBecomesRawSql() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			conn.setAutoCommit(false);
			try {
				stat.executeUpdate("insert into t_bizview(c_viewid, c_viewdefine) values('view_two', '<a type=\"RAWTEXT\"/><b type=\"RAWTEXT\"/>')");
				stat.executeUpdate("insert into t_bizview(c_viewid) values('view_none')");
				assertTrue(task("quararix.oltp.upgrade.UpgradeTask_2_0_77").doUpgrade(conn, DBType.MYSQL));
				try (ResultSet rs = stat.executeQuery("select c_viewdefine from t_bizview where c_viewid = 'view_two'")) {
					assertTrue(rs.next());
					assertEquals("<a type=\"RAWSQL\"/><b type=\"RAWSQL\"/>", rs.getString(1));
				}
			} finally {
				conn.rollback();
			}
		}
	}
}
