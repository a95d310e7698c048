package quararix.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * The Presto server's HTTP address from the JDBC URL of the union data source.
 */
public class PrestoDriverUriTest {
	@Test
	public void theHttpAddressFollowsTheUrl() throws Exception {
		Properties props = new Properties();
		props.setProperty("user", "u");
		PrestoDriverUri plain = new PrestoDriverUri("jdbc:presto://localhost:38080/hive/default", props);
		assertEquals("http://localhost:38080", plain.getHttpUri().toString());
		assertFalse(plain.isUseBasicAuth());
		props.setProperty("password", "p");
		PrestoDriverUri ssl = new PrestoDriverUri("jdbc:presto://localhost/hive?SSL=true", props);
		assertEquals("https://localhost:443", ssl.getHttpUri().toString());
		assertTrue(ssl.isUseBasicAuth());
		assertEquals("u", ssl.getUser());
		try {
			new PrestoDriverUri("jdbc:presto://<servername>:38080/<database>", props);
			fail();
		} catch (SQLException e) {
		}
	}
}
