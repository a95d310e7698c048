package quararix.util;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates the ids of repository objects: "I" followed by 32 hex digits (the host's address, the start
 * time of this JVM, the current time and a counter), 33 characters in all. The leading letter and the
 * missing separators let an id serve as a name in a script (MongoStatement) and be split off at the last
 * '_' of a download key. The first 17 characters are the same for every id one server makes.
 */
public class UUIDGenerator {

	/** Ids of the users, groups and roles that the repository's own upgrade tasks create. */
	private static final Set<String> BUILT_IN_IDS = new HashSet<String>(Arrays.asList("ADMIN", "USER", "SERVICE",
			"GROUP", "DEPARTMENT", "ADMINS", "GROUPADMINS", "POWERUSERS", "USERS"));

	private static final String IP_JVM;

	/**
	 * The counter wraps from 32767 to -32768 (printed as "8000") and repeats after 65536 ids; only
	 * nextCount touches it.
	 */
	private static short counter = 0;

	static {
		int ip;
		try {
			byte[] addr = InetAddress.getLocalHost().getAddress();
			// Only the first four address bytes are used; if the lookup fails, the address part is
			// all zeros.
			ip = ((addr[0] & 0xFF) << 24) | ((addr[1] & 0xFF) << 16) | ((addr[2] & 0xFF) << 8) | (addr[3] & 0xFF);
		} catch (Exception e) {
			ip = 0;
		}
		// >>> 8 drops the low 8 bits of the start time (steps of 256 ms), and the int cast keeps
		// bits 8 to 39.
		IP_JVM = format(ip) + format((int) (System.currentTimeMillis() >>> 8));
	}

	private UUIDGenerator() {
	}

	public static String generate() {
		long now = System.currentTimeMillis();
		// Layout: 'I', 8 digits address, 8 start time, 4 for time bits 32-47, 8 for the low 32
		// time bits, 4 counter: 33 characters.
		return new StringBuilder(33).append('I').append(IP_JVM).append(format((short) (now >>> 32)))
				.append(format((int) now)).append(format(nextCount())).toString();
	}

	/** Whether id names one of the users, groups or roles that come with the repository. */
	public static boolean isBuiltIn(String id) {
		return id != null && BUILT_IN_IDS.contains(id);
	}

	private static synchronized short nextCount() {
		return counter++;
	}

	private static String format(int value) {
		String hex = Integer.toHexString(value);
		// Pads to 8 digits: 255 gives "000000ff"; a negative value already has 8.
		return "00000000".substring(hex.length()) + hex;
	}

	private static String format(short value) {
		String hex = Integer.toHexString(value & 0xFFFF);
		return "0000".substring(hex.length()) + hex;
	}
}
