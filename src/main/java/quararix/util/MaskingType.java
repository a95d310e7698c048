package quararix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The masking algorithms a masking rule names (the "name" of its JSON content), each with the class
 * that masks the values. PRESERVING has no class here and is not offered for selection.
 */
public enum MaskingType {
	MASK("quararix.freequery.client.maskingrule.MaskImpl"),
	CHAR_REPLACE("quararix.freequery.client.maskingrule.CharReplaceImpl"),
	REGEX_REPLACE("quararix.freequery.client.maskingrule.RegexReplaceImpl"),
	/**
	 * PRESERVING's class is null, so getAlias returns null for it exactly as for an unknown name.
	 */
	PRESERVING(null);

	private final String className;

	private MaskingType(String className) {
		this.className = className;
	}

	/** The masking class of the algorithm named name, or null for an unknown name or one with no class. */
	public static String getAlias(String name) {
		for (MaskingType type : values()) {
			// Case-sensitive match on the constant name; a null name matches nothing and gives
			// null.
			if (type.name().equals(name))
				return type.className;
		}
		return null;
	}

	/** Every algorithm's name with its masking class, in declaration order. */
	public static Map<String, String> getAll() {
		// LinkedHashMap keeps declaration order; PRESERVING appears with a null value.
		Map<String, String> all = new LinkedHashMap<String, String>();
		for (MaskingType type : values())
			all.put(type.name(), type.className);
		return all;
	}
}
