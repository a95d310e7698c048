package quararix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

import quararix.framework.Framework;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;

/**
 * Starts the server with the web application (the listener of web.xml: the framework starts the
 * modules of its configuration, and stops them with it). Also the server's own encryption of stored
 * secrets (DES with the server's key, or AES with a key the caller gives) as hex text, and the system
 * settings (t_systemconfig) that the style sheets read, cached until clear().
 */
public class Bootstrap implements ServletContextListener {
	private static final Logger log = Logger.getLogger(Bootstrap.class);

	/**
	 * Eight ASCII bytes, the length a DES key takes. Every text that enDES has stored can only be
	 * read back with these same bytes.
	 */
	private static final byte[] DES_KEY = "qrx-bof1".getBytes(StandardCharsets.US_ASCII);

	private static final Map<String, String> sysConfigCache = new ConcurrentHashMap<String, String>();

	public void contextInitialized(ServletContextEvent event) {
		Framework.getInstance().startup(event.getServletContext());
	}

	public void contextDestroyed(ServletContextEvent event) {
		Framework.getInstance().shutdown();
	}

	/**
	 * Cipher objects keep state between calls, so each call builds and initializes its own.
	 */
	public static Cipher getEncryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
		return cipher;
	}

	public static Cipher getDecryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
		return cipher;
	}

	/**
	 * null stays null.
	 */
	public static String enDES(String str) {
		if (str == null)
			return null;
		try {
			// The output is lower-case hex, two characters per byte. PKCS5 padding rounds up to
			// 8-byte blocks, so "abc" (3 bytes) becomes 8 bytes, or 16 hex characters.
			return byte2hex(getEncryptCipher().doFinal(str.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public static String deDES(String str) {
		if (str == null)
			return null;
		try {
			// A wrong key or altered text fails the padding check, which is a
			// GeneralSecurityException and ends as UNKOWN_ERROR. A non-hex character throws
			// NumberFormatException, which is not caught here.
			return new String(getDecryptCipher().doFinal(hex2byte(str)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * AES with a 128-bit key taken from the SHA-256 digest of key, through the named provider.
	 */
	public static String enAES(String str, String key, String provider) {
		if (str == null)
			return null;
		try {
			return byte2hex(getAESCipher(Cipher.ENCRYPT_MODE, key, provider).doFinal(str.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public static String doAES(String str, String key, String provider) {
		if (str == null)
			return null;
		try {
			return new String(getAESCipher(Cipher.DECRYPT_MODE, key, provider).doFinal(hex2byte(str)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private static Cipher getAESCipher(int mode, String key, String provider) throws GeneralSecurityException {
		// A null key throws NullPointerException. SHA-256 gives 32 bytes and only the first 16 are
		// kept, so the cipher is AES-128 and one key string always gives one AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// A null provider takes the platform's default. A provider name that is not installed
		// throws NoSuchProviderException, a GeneralSecurityException.
		Cipher cipher = provider == null ? Cipher.getInstance("AES/ECB/PKCS5Padding") : Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}

	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// The mask after the shift keeps the sign bits of a negative byte out: (byte) 0xA5
			// gives "a5", not a negative digit.
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}

	private static byte[] hex2byte(String s) {
		// An odd length drops the last character: "abc" gives the single byte 0xab.
		byte[] ret = new byte[s.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	/**
	 * The value (c_value) or, with value false, the long value (c_long) of a system setting; null when
	 * the setting does not exist or the repository cannot be read.
	 */
	public static String getSysConfigByKey(boolean value, String key) {
		// The prefix keeps the two columns of one key apart in the cache: "v:k" and "l:k".
		String cacheKey = (value ? "v:" : "l:") + key;
		// A missing setting is never cached, so each call for it queries the repository again.
		if (sysConfigCache.containsKey(cacheKey))
			return sysConfigCache.get(cacheKey);
		String result = null;
		Connection conn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getRepoConnection();
			// The column is one of two literals. The key is only ever bound as a parameter.
			stat = conn.prepareStatement("select " + (value ? "c_value" : "c_long") + " from t_systemconfig where c_key = ?");
			stat.setString(1, key);
			rs = stat.executeQuery();
			if (rs.next())
				result = rs.getString(1);
			// ConcurrentHashMap refuses null values, so a missing or null setting stays uncached.
			if (result != null)
				sysConfigCache.put(cacheKey, result);
		} catch (Exception e) {
			// Any failure, a missing repository connection included, gives null as if the setting
			// did not exist.
			log.warn(e.getMessage(), e);
		} finally {
			DbUtil.closeDBObject(rs, stat, conn);
		}
		return result;
	}

	/**
	 * Forgets the system settings read so far.
	 */
	public static void clear() {
		sysConfigCache.clear();
	}
}
