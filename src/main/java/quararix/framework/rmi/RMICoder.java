package quararix.framework.rmi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The "encode" form of a remote call: a request carries its class name, method name and params as
 * one parameter, Base64 of their UTF-8 text joined by line breaks, and its answer comes back as
 * Base64 of the UTF-8 JSON text.
 */
public class RMICoder {

	private RMICoder() {
	}

	/**
	 * @return the class name, the method name and the params of an encoded request
	 */
	public static String[] decode(String encoded) {
		String text = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		// Limit 3 keeps line breaks inside the params: "A\nb\n[1,\n2]" gives A, b and "[1,\n2]".
		String[] parts = text.split("\n", 3);
		String[] result = new String[3];
		// Missing parts stay null: a text without line breaks gives only a class name.
		System.arraycopy(parts, 0, result, 0, parts.length);
		return result;
	}

	/**
	 * Encodes an answer.
	 */
	public static char[] encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).toCharArray();
	}
}
