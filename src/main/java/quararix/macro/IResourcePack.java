package quararix.macro;

import java.util.Map;

/**
 * A resource pack: macros that apply to the resources its conditions match.
 */
public interface IResourcePack {
	String getId();

	/**
	 * Whether the pack applies to the resource described by the values (SIMPLEREPORTID, DATASOURCEID,
	 * BUSINESSVIEWID, ...).
	 */
	boolean matches(Map<String, String> values);
}
