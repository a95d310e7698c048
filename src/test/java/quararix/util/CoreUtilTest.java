/*
 * Checks small utilities that need no server: UUIDGenerator ids, AES round trips, zip header
 * detection and the masking type table.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CoreUtilTest {

	@Test
	public void generatedIdsAreScriptNamesWithoutUnderscoreAndNotBuiltIn() {
		String id = UUIDGenerator.generate();
		assertTrue(id, id.matches("I[0-9a-f]{32}"));
		assertNotEquals(id, UUIDGenerator.generate());
		assertEquals(id.substring(0, 17), UUIDGenerator.generate().substring(0, 17));
		assertFalse(UUIDGenerator.isBuiltIn(id));
		// ADMIN and ADMINS count as built-in, while a generated id does not.
		assertTrue(UUIDGenerator.isBuiltIn("ADMIN") && UUIDGenerator.isBuiltIn("ADMINS"));
	}

	@Test
	public void aesEncryptsReversibly() {
		String secret = AESCryption.encrypt("p\u00e4ss");
		assertNotEquals("p\u00e4ss", secret);
		assertEquals("p\u00e4ss", AESCryption.decrypt(secret));
		// A null input gives null rather than an exception.
		assertNull(AESCryption.encrypt(null));
	}

	@Test
	public void zipHeaderAndMaskingClasses() throws Exception {
		// isZipField gives a hex string of the stream's leading bytes, so 50 4B 03 04 14 make it
		// start with 504B030414.
		assertTrue(ZipUtil.isZipField(new ByteArrayInputStream(new byte[] { 0x50, 0x4B, 3, 4, 0x14, 0 }))
				.startsWith("504B030414"));
		assertEquals("quararix.freequery.client.maskingrule.MaskImpl", MaskingType.getAlias("MASK"));
		// PRESERVING is listed in getAll yet has no alias class.
		assertNull(MaskingType.getAlias("PRESERVING"));
		assertTrue(MaskingType.getAll().containsKey("PRESERVING"));
	}
}
