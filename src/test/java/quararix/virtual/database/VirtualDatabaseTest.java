/*
 * Records what a session's queries read from the sampledb data source, then answers the same query
 * from that recording after the table is dropped. The class setup creates the data source through
 * DataSourceServiceTest's admin connection, while probe creates or drops virtual_probe directly
 * over JDBC against a MariaDB on localhost. Each test binds a session on StateModule, starts
 * recording, runs query, binds the session again before stopRecordData, drops the table, restores
 * the pool and marks the session as restoring. The finally block unbinds the session. query wraps
 * SQLExecutor between doStartRequest and doEndRequest and commits afterwards, as one request of
 * the program.
 */
package quararix.virtual.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.state.StateModule;

/**
 * The virtual database: while a session records, what its queries read from a data source is written
 * to a file; restored from that file, the same queries answer the recorded rows without the database.
 */
public class VirtualDatabaseTest {
	@BeforeClass
	public static void start() throws Exception {
		// The created data source is the one queried below as DS.sampledb.
		ClientConnector admin = DataSourceServiceTest.admin();
		admin.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", DataSourceServiceTest.sampledb("sampledb", "quararix") });
	}

	/** the query in a request of the session, as the program runs it */
	private static String query(FakeHttpSession session) {
		// A fake request bound to the session. doStartRequest runs before SQLExecutor, and
		// doEndRequest runs after it in finally, even when the query throws.
		FakeHttpRequest request = new FakeHttpRequest(session);
		StateModule.getInstance().doStartRequest(request);
		try {
			// Reads at most 10 rows of virtual_probe ordered by id; they are joined as id=label;
			// so two rows give 1=one;2=two;.
			GridData data = SQLExecutor.execute("DS.sampledb", "select id, label from virtual_probe order by id", 10, true, false);
			StringBuilder buff = new StringBuilder();
			for (int r = 0; r < data.getRowsCount(); r++)
				buff.append(data.get(r, 0).getIntValue()).append('=').append(data.get(r, 1).getStringValue()).append(';');
			return buff.toString();
		} finally {
			StateModule.getInstance().doEndRequest(request);
			// Commits after the request ends, whether or not the query succeeded.
			DAOModule.getInstance().doCommit();
		}
	}

	/** virtual_probe in sampledb holding these rows; null, the table dropped */
	private static void probe(String rows) throws SQLException {
		// Plain JDBC that bypasses the data source, so creating, filling and dropping the table is
		// never recorded.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/sampledb", "quararix", "quararix");
				Statement stat = conn.createStatement()) {
			stat.executeUpdate("drop table if exists virtual_probe");
			if (rows != null) {
				stat.executeUpdate("create table virtual_probe(id int, label varchar(10))");
				// rows is SQL values text appended as it is, e.g. (1, 'one'), (2, 'two').
				stat.executeUpdate("insert into virtual_probe values " + rows);
			}
		}
	}

	@Test
	public void recordedQueriesAnswerWithoutTheDatabase() throws Exception {
		FakeHttpSession session = new FakeHttpSession();
		StateModule.getInstance().setSession(session);
		try {
			probe("(1, 'one'), (2, 'two')");
			VirtualDatabaseUtil.startRecordData();
			assertTrue(VirtualDatabaseUtil.isRecordDatabase());
			// While recording, the query still reads the live table.
			assertEquals("1=one;2=two;", query(session));
			// Binds the session again after the request, so stopRecordData works on this session.
			StateModule.getInstance().setSession(session);
			VirtualDatabaseUtil.stopRecordData();
			probe(null);
			// The recording's File is kept in the session attribute RecordDataFile, and
			// initRestorePool reads it as a stream.
			try (InputStream in = new FileInputStream((File) session.getAttribute("RecordDataFile"))) {
				VirtualDatabaseUtil.initRestorePool(in);
			}
			VirtualDatabaseUtil.setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RESTORE_DATABASE, true);
			// The table is gone, so this answer can only come from the restored recording.
			assertEquals("1=one;2=two;", query(session));
		} finally {
			StateModule.getInstance().setSession(null);
		}
	}

	@Test
	public void restoredFromTheRecordingOfTheSession() throws Exception {
		FakeHttpSession session = new FakeHttpSession();
		StateModule.getInstance().setSession(session);
		try {
			// Row 1 has an empty label; only the tail of the recording is checked, and then the
			// restored query must reproduce the whole string.
			probe("(1, ''), (2, 'two')");
			VirtualDatabaseUtil.startRecordData();
			String recorded = query(session);
			assertTrue(recorded, recorded.endsWith(";2=two;"));
			StateModule.getInstance().setSession(session);
			VirtualDatabaseUtil.stopRecordData();
			probe(null);
			// the recording of this session, an empty text stays empty
			VirtualDatabaseUtil.initRestorePool();
			VirtualDatabaseUtil.setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RESTORE_DATABASE, true);
			// The same text as recorded, including how the empty label came out.
			assertEquals(recorded, query(session));
		} finally {
			StateModule.getInstance().setSession(null);
		}
	}

	@Test
	public void aFailingQueryWhileRecordingGivesTheDatabasesError() throws Exception {
		FakeHttpSession session = new FakeHttpSession();
		StateModule.getInstance().setSession(session);
		try {
			probe(null);
			// The table was dropped, so the query fails while recording, and the
			// QuararixException's cause is the driver's SQLException.
			VirtualDatabaseUtil.startRecordData();
			query(session);
			fail();
		} catch (QuararixException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
		} finally {
			// Binds the session again and stops recording even after the failure, so recording is
			// not left on.
			StateModule.getInstance().setSession(session);
			VirtualDatabaseUtil.stopRecordData();
			StateModule.getInstance().setSession(null);
		}
	}
}
