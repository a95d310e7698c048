package quararix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Reversible AES encryption of the values the server stores or exports (data source passwords, the mail
 * password, the url and user of an exported data source), with the server's own 128-bit key. The text
 * is hex digits; null stays null.
 */
public class AESCryption {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private static final SecretKeySpec KEY = createKey("quararix.util.AESCryption");

	private AESCryption() {
	}

	/**
	 * Output is whole 16-byte blocks in hex. For example, 5 UTF-8 bytes pad to 16 bytes, giving 32
	 * hex digits, and 16 bytes pad to 32 bytes, giving 64 digits.
	 */
	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text of a value that encrypt made; a value that is no such text throws. */
	public static String decrypt(String secure) {
		if (secure == null)
			return null;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Hex.decodeHex(secure)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A new Cipher per call, because a Cipher instance is not thread-safe.
	 */
	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, KEY);
		return cipher;
	}

	private static SecretKeySpec createKey(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
