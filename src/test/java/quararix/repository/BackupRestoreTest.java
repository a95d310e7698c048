package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;

/**
 * Backup and restore of the repository: BackupResources writes the repository's tables into a zipped XML
 * file and RestoreResources reads it back into an empty repository.
 */
public class BackupRestoreTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void aBackupIsRestoredIntoAnEmptyRepository() throws Exception {
		DAOModule dao = DAOModule.getInstance();
		SystemConfig config = new SystemConfig();
		config.setKey("BACKUP_TEST");
		config.setValue("short");
		config.setLongValue("long 中文 <value> & more");
		new SystemConfigDAO().save(config);
		OperationLogModule.getInstance().addOperationLog("admin", "Admin", "TEST_BACKUP", "backed up", "s1");

		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		dao.backupRepository(backup, "[\"t_operationlog_type\"]");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()));
		assertEquals("backup.xml", zip.getNextEntry().getName());

		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			stat.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : TestServer.tables(conn))
				stat.executeUpdate("drop table " + table);
		}
		HibernateUtil.closeSession();
		try {
			new RestoreResources().restore(zip);
			fail();
		} catch (NullPointerException e) {
			// the restore is committed; without a licence no Hibernate is built, and the start that follows the
			// restore stops where a module first reads the repository (afterStartup), as the server's own start does
		}

		try (Connection conn = TestServer.connect()) {
			assertTrue(TestServer.tables(conn).containsAll(Arrays.asList("t_systemconfig", "t_operationlog", "t_restree")));
			// a table the backup leaves out is not restored
			assertTrue(!TestServer.tables(conn).contains("t_operationlog_type"));
		}
		// behind the licence check
		HibernateUtil.buildSessionFactory();
		try {
			SystemConfig restored = new SystemConfigDAO().load("BACKUP_TEST");
			assertEquals("short", restored.getValue());
			assertEquals("long 中文 <value> & more", restored.getLongValue());
			assertEquals("Admin", OperationLogDAO.getInstance().getAllByType("TEST_BACKUP").get(0).getUserAlias());
			assertEquals("0.0.32", new SystemConfigDAO().load("quararix.repository").getValue());
		} finally {
			DAOModule.getInstance().doRollback();
		}
	}
}
