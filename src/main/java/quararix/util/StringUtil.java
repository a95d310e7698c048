package quararix.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * String helpers shared by all modules: null-safe comparisons, literal replace and split, HTML and XML
 * escaping, charset repair of database strings, and the language texts ("${Key}" placeholders) read from
 * the language bundle quararix/util/Language*.properties. A key the bundle does not hold is its own text.
 */
public class StringUtil {

	private static final Logger log = Logger.getLogger(StringUtil.class);

	/** Base name of the language bundle. */
	private static final String LANGUAGE_BUNDLE = "quararix.util.Language";

	/** The charset a driver reads single-byte data in when the database holds another charset. */
	private static final String RAW_CHARSET = "ISO-8859-1";

	/**
	 * A key may hold only letters, digits, '_' and '.'; "${a b}" is left as it is.
	 */
	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

	private static final Pattern RGB_COLOR = Pattern
			.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);

	/** Start times of the running profile labels, see {@link #profile(String)}. */
	private static final Map<String, Long> profiles = new ConcurrentHashMap<String, Long>();

	private StringUtil() {
	}

	// ---- null and comparison ----

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/** Null-safe: two nulls are equal, a null and a string are not. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Null and the empty string count as the same value. */
	public static boolean equalsIgnoreNull(String a, String b) {
		return nullToEmpty(a).equals(nullToEmpty(b));
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		// Null-safe in the same way as equals.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Null-safe compareTo: null sorts before any string. */
	public static int compareTo(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	public static boolean isInArray(String str, String[] array) {
		// The array must not be null; a null str matches a null element.
		return indexOf(Arrays.asList(array), str) >= 0;
	}

	/** Index of the first element equal to str (null-safe), or -1. */
	public static int indexOf(List<String> list, String str) {
		if (list == null)
			return -1;
		for (int i = 0; i < list.size(); i++) {
			if (equals(list.get(i), str))
				return i;
		}
		return -1;
	}

	// ---- replace, split, trim ----

	/** Replaces every occurrence of the literal text from by to. */
	public static String replace(String str, String from, String to) {
		// An empty from would match at every position without advancing, so it returns str
		// unchanged.
		if (str == null || isNullOrEmpty(from))
			return str;
		StringBuilder buff = new StringBuilder(str.length());
		int start = 0;
		int index;
		// Search resumes after each match, so matches never overlap: replace("aaa", "aa", "b")
		// gives "ba".
		while ((index = str.indexOf(from, start)) >= 0) {
			buff.append(str, start, index).append(to);
			start = index + from.length();
		}
		return buff.append(str, start, str.length()).toString();
	}

	/** Splits at every occurrence of the literal delimiter; empty pieces are kept. */
	public static List<String> split(String str, String delimiter) {
		List<String> result = new ArrayList<String>();
		if (str == null)
			return result;
		int start = 0;
		int index;
		// split("a,,b", ",") gives ["a", "", "b"]; split("", ",") gives [""].
		while ((index = str.indexOf(delimiter, start)) >= 0) {
			result.add(str.substring(start, index));
			start = index + delimiter.length();
		}
		result.add(str.substring(start));
		return result;
	}

	/** Removes the trailing white space. */
	public static String trimEnd(String str) {
		if (str == null)
			return null;
		int end = str.length();
		while (end > 0 && Character.isWhitespace(str.charAt(end - 1)))
			end--;
		return str.substring(0, end);
	}

	/** Cuts the text to the 255 characters a name or alias column holds. */
	public static String limit255(String str) {
		return str != null && str.length() > 255 ? str.substring(0, 255) : str;
	}

	/** Removes the NUL characters that fixed-width database columns may pad a value with. */
	public static String suppressZero(String str) {
		return str == null || str.indexOf('\0') < 0 ? str : str.replace("\0", "");
	}

	/**
	 * Returns str, or str followed by the smallest number from 1 on that makes it unlike every name
	 * already taken.
	 */
	public static String addSuffixToString(String str, Collection<String> taken) {
		// taken must not be null unless str is null. "Sales" with {"Sales", "Sales1"} taken gives
		// "Sales2".
		if (str == null || !taken.contains(str))
			return str;
		int i = 1;
		while (taken.contains(str + i))
			i++;
		return str + i;
	}

	public static int parseIntWithDefault(String str, int defaultValue) {
		if (isNullOrEmpty(str))
			return defaultValue;
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42; "4.2" or a value beyond the int
			// range gives the default.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// ---- formatting ----

	/** A double without exponent and without trailing zeros: 1.0 gives "1", 1.5E10 gives "15000000000". */
	public static String formatDoubleValue(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		// valueOf goes through Double.toString, so 0.1 gives "0.1", not its binary expansion;
		// 100.0 strips to 1E+2, which toPlainString prints as "100".
		String str = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		return "-0".equals(str) ? "0" : str;
	}

	public static String DateToyyyyMMddHHmmss(Date date) {
		// A null date gives the empty string, not null.
		return date == null ? "" : DateUtil.dateTimeFormatLocal.get().format(date);
	}

	public static String DateToyyyyMMdd(Date date) {
		return date == null ? "" : DateUtil.dateFormatLocal.get().format(date);
	}

	public static String DateToHHmmss(Date date) {
		return date == null ? "" : DateUtil.timeFormatLocal.get().format(date);
	}

	/** "#RRGGBB", "#RGB" or "rgb(r, g, b)" as a Color; null for anything else. */
	public static Color parseToColor(String str) {
		if (isNullOrEmpty(str))
			return null;
		str = str.trim();
		try {
			if (str.startsWith("#")) {
				String hex = str.substring(1);
				// Short form doubles each digit: "#abc" becomes "aabbcc".
				if (hex.length() == 3)
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2)
							+ hex.charAt(2);
				// Any other length falls through to null.
				if (hex.length() == 6)
					return new Color(Integer.parseInt(hex, 16));
			} else {
				Matcher m = RGB_COLOR.matcher(str);
				if (m.matches())
					return new Color(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
							Integer.parseInt(m.group(3)));
			}
		} catch (IllegalArgumentException e) {
			log.debug("not a color: " + str);
		}
		return null;
	}

	// ---- HTML and XML ----

	/** Escapes & < > " and ' for HTML text and quoted attribute values. */
	public static String replaceHTML(String str) {
		if (str == null)
			return null;
		StringBuilder buff = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			// Every character is handled once, so an existing entity's '&' is escaped and never
			// left as an entity.
			case '&':
				buff.append("&amp;");
				break;
			case '<':
				buff.append("&lt;");
				break;
			case '>':
				buff.append("&gt;");
				break;
			case '"':
				buff.append("&quot;");
				break;
			case '\'':
				buff.append("&#39;");
				break;
			default:
				buff.append(c);
			}
		}
		return buff.toString();
	}

	/** Escapes & < and > so that a text such as a generic type name shows as it is in HTML. */
	public static String replaceHTML2(String str) {
		if (str == null)
			return null;
		// '&' must go first; otherwise the "&lt;" written for '<' would turn into "&amp;lt;".
		return replaceLTGTHTML(replace(str, "&", "&amp;"));
	}

	/** Escapes like {@link #replaceHTML(String)} and keeps the line breaks of a cell text as &lt;br&gt;. */
	public static String replaceHTML3(String str) {
		if (str == null)
			return null;
		// Breaks are replaced after escaping so the inserted <br> is not escaped; "\r\n" goes
		// first so a CRLF gives one <br>. A lone "\r" stays.
		return replace(replace(replaceHTML(str), "\r\n", "<br>"), "\n", "<br>");
	}

	/** Escapes only < and >. */
	public static String replaceLTGTHTML(String str) {
		if (str == null)
			return null;
		return replace(replace(str, "<", "&lt;"), ">", "&gt;");
	}

	/** Drops the characters that XML 1.0 does not allow. */
	public static String stripNonValidXMLCharacters(String str) {
		if (str == null)
			return "";
		StringBuilder buff = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			int c = str.codePointAt(i);
			// codePointAt returns a supplementary code point for a surrogate pair; a lone
			// surrogate yields a value in 0xD800-0xDFFF and is dropped.
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| (c >= 0x10000 && c <= 0x10FFFF))
				buff.appendCodePoint(c);
			// Skips the low half of a pair already appended as one code point.
			if (c >= 0x10000)
				i++;
		}
		return buff.toString();
	}

	/**
	 * Turns an HTML fragment into well-formed XML: every tag is closed, empty tags (br, img, ...) end with
	 * "/>", attribute values are quoted and texts escaped.
	 */
	public static String parseHtmlToXml(String html) {
		final StringBuilder buff = new StringBuilder();
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
			/** For each open tag, whether its start tag was written. */
			private final List<Boolean> written = new ArrayList<Boolean>();

			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				// Tags the parser adds itself are not written, but still pushed as false so their
				// end tag is skipped too.
				boolean implied = a.isDefined(HTMLEditorKit.ParserCallback.IMPLIED);
				written.add(!implied);
				if (implied)
					return;
				buff.append('<').append(t).append(attributes(a)).append('>');
			}

			@Override
			public void handleEndTag(HTML.Tag t, int pos) {
				// Assumes end tags arrive in the reverse order of start tags; an end tag with
				// nothing open is ignored.
				if (!written.isEmpty() && written.remove(written.size() - 1))
					buff.append("</").append(t).append('>');
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				// The parser reports a stray end tag as a simple tag with the ENDTAG attribute; it
				// is dropped.
				if (a.isDefined(HTMLEditorKit.ParserCallback.IMPLIED) || a.isDefined(HTML.Attribute.ENDTAG))
					return;
				buff.append('<').append(t).append(attributes(a)).append("/>");
			}

			@Override
			public void handleText(char[] data, int pos) {
				// Invalid XML characters are removed before escaping.
				buff.append(replaceHTML(stripNonValidXMLCharacters(new String(data))));
			}
		};
		try {
			// true makes the parser ignore charset declarations inside the HTML.
			new ParserDelegator().parse(new StringReader(html), callback, true);
		} catch (IOException e) {
			// Whatever was written before the error is still returned.
			log.error(e.getMessage(), e);
		}
		return buff.toString();
	}

	private static String attributes(MutableAttributeSet a) {
		StringBuilder buff = new StringBuilder();
		Enumeration<?> names = a.getAttributeNames();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			// Identity comparison works because these keys are shared constant objects.
			if (name == HTMLEditorKit.ParserCallback.IMPLIED || name == HTML.Attribute.ENDTAG)
				continue;
			// Values are escaped, quotes included, so a value cannot end its quoted attribute
			// early.
			buff.append(' ').append(name).append("=\"").append(replaceHTML(String.valueOf(a.getAttribute(name))))
					.append('"');
		}
		return buff.toString();
	}

	// ---- charsets and bytes ----

	/**
	 * Repairs a string that a driver read as ISO-8859-1 from a database whose data is in charset. An
	 * empty charset leaves the string as it is.
	 */
	public static String changeCharsetFrom(String str, String charset) {
		// ISO-8859-1 maps every byte to one character, so getBytes recovers the original bytes
		// unchanged before they are decoded as charset.
		return changeCharset(str, RAW_CHARSET, charset);
	}

	/** The reverse of {@link #changeCharsetFrom}: prepares a string (SQL) for such a database. */
	public static String changeCharsetTo(String str, String charset) {
		return changeCharset(str, charset, RAW_CHARSET);
	}

	/**
	 * Like {@link #changeCharsetTo}, for a driver that reads the database as toCharset rather than
	 * ISO-8859-1: the string's bytes in charset are taken as toCharset.
	 */
	public static String changeCharsetFromTo(String str, String toCharset, String charset) {
		return changeCharset(str, charset, toCharset);
	}

	private static String changeCharset(String str, String bytesCharset, String readCharset) {
		// A null or empty charset on either side returns str unchanged.
		if (str == null || isNullOrEmpty(bytesCharset) || isNullOrEmpty(readCharset))
			return str;
		try {
			return new String(str.getBytes(bytesCharset), readCharset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name only logs a warning and leaves str as it is.
			log.warn(e.getMessage());
			return str;
		}
	}

	/** Reads the whole stream as text; the stream stays open. */
	public static String readFromStream(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int len;
		while ((len = in.read(buff)) > 0)
			out.write(buff, 0, len);
		// An unsupported charset name throws UnsupportedEncodingException, an IOException.
		return out.toString(charset);
	}

	/** The UTF-8 bytes of str as upper-case hex digits, e.g. for a file name inside an id. */
	public static String strToHexStr(String str) {
		// false selects upper case: "A" gives "41".
		return str == null ? null : Hex.encodeHexString(str.getBytes(StandardCharsets.UTF_8), false);
	}

	/** The reverse of {@link #strToHexStr}; a text that is no such hex string is returned as it is. */
	public static String hexStrToStr(String hex) {
		if (hex == null)
			return null;
		try {
			// Odd length or a non-hex digit throws DecoderException. A plain text made only of hex
			// digits, such as "CAFE", is still decoded.
			return new String(Hex.decodeHex(hex), StandardCharsets.UTF_8);
		} catch (DecoderException e) {
			return hex;
		}
	}

	// ---- language texts ----

	/** The text of key in the current thread's locale (see MessageHelper.setCurrentLocale). */
	public static String getLanguageValue(String key) {
		return getLanguageValue(key, MessageHelper.getCurrentLocale());
	}

	/** The text of key in locale; a key the bundle does not hold is its own text. */
	public static String getLanguageValue(String key, Locale locale) {
		if (key == null)
			return null;
		try {
			// A null locale falls back to the current thread's locale.
			return ResourceBundle.getBundle(LANGUAGE_BUNDLE, locale == null ? MessageHelper.getCurrentLocale() : locale)
					.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** Replaces every "${Key}" in str by the text of Key in locale. */
	public static String replaceLanguage(String str, Locale locale) {
		// Skips the regex when no placeholder can be present.
		if (str == null || str.indexOf("${") < 0)
			return str;
		Matcher m = LANGUAGE_KEY.matcher(str);
		StringBuffer buff = new StringBuffer(str.length());
		while (m.find())
			m.appendReplacement(buff, Matcher.quoteReplacement(getLanguageValue(m.group(1), locale)));
		m.appendTail(buff);
		return buff.toString();
	}

	/** The language bundles are loaded once and stay cached, so texts built from them may be cached too. */
	public static boolean isCacheLanguageBundle() {
		return true;
	}

	// ---- debugging ----

	/**
	 * Times a step: the first call with a label starts it, the next call with the same label logs the
	 * milliseconds since then.
	 */
	public static void profile(String label) {
		// remove-then-put makes calls alternate between start and stop for one label.
		Long start = profiles.remove(label);
		if (start == null)
			profiles.put(label, System.currentTimeMillis());
		else
			log.info(label + ": " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Lists a map of weak or soft references: its size and each entry whose object still lives.
	 */
	public static String getDebugMapInfo(Map<String, ?> map) {
		StringBuilder buff = new StringBuilder();
		int alive = 0;
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			// Entries whose referent was collected are skipped, but still counted in the map's
			// size.
			if (value instanceof Reference)
				value = ((Reference<?>) value).get();
			if (value == null)
				continue;
			alive++;
			buff.append(entry.getKey()).append(": ").append(value).append('\n');
		}
		return "size: " + map.size() + ", alive: " + alive + "\n" + buff;
	}
}
