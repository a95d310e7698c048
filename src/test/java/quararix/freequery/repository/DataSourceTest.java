package quararix.freequery.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DataSourceTest {

	/**
	 * The pool connects with the plain password; the repository (and an export) holds it encrypted,
	 * and a row written before passwords were encrypted holds it plain.
	 */
	@Test
	public void passwordIsStoredEncrypted() {
		DataSource ds = new DataSource();
		ds.setPassword("secret");
		// A newly set password gets AES.
		assertEquals("AES", ds.getEncryptType());
		// The stored form differs from the plain text.
		assertFalse("secret".equals(ds.getEncryptedPassword()));
		assertEquals("secret", ds.getPassword());
		DataSource old = new DataSource();
		old.setEncryptedPassword("plain");
		assertEquals("plain", old.getPassword());
	}
}
