/*
 * Checks the pool's connections for the sampledb data source through two tests. The pool is never
 * asked directly how many connections are out; counts() reads the active and idle numbers from the
 * pool's debug text. One test borrows and closes connections and checks that they come back. The
 * other gives the pool a map from data source id to a licence exception and expects that exact
 * exception back for that id.
 */
package quararix.connectionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;

/**
 * Data source connections from the pool: a closed connection goes back to its pool, also when the
 * caller closes the pool's connection behind the proxy (as the query code does); the licence refuses
 * the data sources it names.
 */
public class ConnectionPoolTest {
	/**
	 * The id is also used as the name, so each test picks its own pool id (DS.a, DS.b,
	 * DS.QuararixCache) against the same database and account.
	 */
	private static DefaultConnectionInfo sampledb(String id) {
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		info.setId(id);
		info.setName(id);
		info.setDriverType(DBType.MYSQL);
		info.setDriver("org.mariadb.jdbc.Driver");
		info.setUrl("jdbc:mariadb://localhost:3306/sampledb");
		info.setUser("quararix");
		info.setPassword("quararix");
		// Two at most: the loop below borrows three times in a row, so its third borrow relies on
		// the earlier connections having been returned.
		info.setMaxConnection(2);
		return info;
	}

	/** active and idle connections of the pool of sampledb */
	private static int[] counts() {
		// Finds the first debug entry containing "sampledb|" up to a "]" and reads its counts, for
		// example "...sampledb|x] active=1, idle=0" gives {1, 0}.
		Matcher m = Pattern.compile("sampledb\\|[^\\]]*\\] active=(\\d+), idle=(\\d+)").matcher(ConnectionPool.getDebugInfo());
		// The message is the whole debug text, so a failed match shows what the pool reported.
		assertTrue(ConnectionPool.getDebugInfo(), m.find());
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	@Test
	public void closedConnectionsGoBackToThePool() throws Exception {
		ConnectionPool pool = ConnectionPool.getInstance();
		for (int i = 0; i < 3; i++) {
			// The resources close in reverse order: result set, statement, then connection, which
			// is what returns it to the pool.
			try (Connection conn = pool.getConnection(sampledb("DS.a")); Statement stat = conn.createStatement();
					ResultSet rs = stat.executeQuery("select count(*) from customers")) {
				assertTrue(rs.next());
				assertEquals(10, rs.getInt(1));
			}
		}
		// No connection stays active after the three closed borrows.
		assertEquals(0, counts()[0]);
		// Left open on purpose, so the counts show one active connection.
		Connection conn = pool.getConnection(sampledb("DS.b"));
		assertEquals(1, counts()[0]);
		((QuararixConnectionProxy) conn).getOriginalConnection().close();
		// Closing the connection behind the proxy also moves it from active to idle.
		assertEquals(0, counts()[0]);
		assertEquals(1, counts()[1]);
	}

	@Test
	public void theLicenceRefusesTheDataSourcesItNames() throws Exception {
		QuararixException refused = new QuararixException(CommonErrorCode.LICENSE_ERROR);
		// The refusal is set before the request, so getConnection must throw the mapped exception
		// itself.
		ConnectionPool.getInstance().setNoLicenseDS(Collections.singletonMap("DS.QuararixCache", refused));
		try {
			ConnectionPool.getInstance().getConnection(sampledb("DS.QuararixCache"));
			fail();
		} catch (QuararixException e) {
			assertSame(refused, e);
		} finally {
			// Reset to an empty map so later users of the shared pool instance are not refused.
			ConnectionPool.getInstance().setNoLicenseDS(Collections.<String, QuararixException> emptyMap());
		}
	}
}
