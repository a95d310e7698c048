package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
		// Non-ASCII text and the XML characters <, > and & must survive the round trip through
		// XML.
		config.setLongValue("long 中文 <value> & more");
		new SystemConfigDAO().save(config);
		// This gives t_operationlog a row to restore.
		OperationLogModule.getInstance().addOperationLog("admin", "Admin", "TEST_BACKUP", "backed up", "s1");

		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		// The second argument is a JSON array naming tables the backup leaves out.
		dao.backupRepository(backup, "[\"t_operationlog_type\"]");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()));
		assertEquals("backup.xml", zip.getNextEntry().getName());

		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			// With foreign key checks off, the tables can be dropped in any order.
			stat.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String table : TestServer.tables(conn))
				stat.executeUpdate("drop table " + table);
		}
		HibernateUtil.closeSession();
		try {
			// zip is still positioned at the backup.xml entry, which restore reads.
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
			// The rollback in finally leaves no transaction open after the reads.
			DAOModule.getInstance().doRollback();
		}
	}

	/** A NULL number is written with the null marker, not as 0, so it is restored as NULL. */
	@Test
	public void aNullNumberIsBackedUpAsNull() throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
			// c_order is left out of the insert, so this row holds NULL there.
			stat.executeUpdate("insert into t_publish_catalog(c_id, c_themeid, c_catid) values ('BACKUP_NULL', 'T', 'C')");
		}
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		try {
			DAOModule.getInstance().backupRepository(backup, null);
		} finally {
			// The row is deleted in finally, so it never stays in the repository, even when the
			// backup fails.
			try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement()) {
				stat.executeUpdate("delete from t_publish_catalog where c_id = 'BACKUP_NULL'");
			}
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()));
		zip.getNextEntry();
		Element table = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip)
				.getElementsByTagName("t_publish_catalog").item(0);
		// columnsName lists the columns in the order of a row's C cells, so a cell is found by its
		// column's index.
		List<String> columns = Arrays.asList(table.getAttribute("columnsName").split(","));
		NodeList rows = table.getElementsByTagName("R");
		int found = 0;
		for (int i = 0; i < rows.getLength(); i++) {
			NodeList cells = ((Element) rows.item(i)).getElementsByTagName("C");
			if ("BACKUP_NULL".equals(cells.item(columns.indexOf("c_id")).getTextContent())) {
				// The null marker is the attribute null="true" on the cell.
				assertEquals("true", ((Element) cells.item(columns.indexOf("c_order"))).getAttribute("null"));
				found++;
			}
		}
		assertEquals(1, found);
	}
}
