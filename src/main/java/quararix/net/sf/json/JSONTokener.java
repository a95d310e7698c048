/*
 * Parses JSON text into JSONObject, JSONArray, String, Boolean, Integer, Long, Double or JSONNull
 * by recursive descent over one string. parse reads a single value with nextValue, then end
 * requires only whitespace after it. nextValue picks a reader from the first non-blank character:
 * readObject, readArray, nextString or nextUnquoted. readObject and readArray call nextValue again
 * for each member, and every reader advances the one shared cursor pos.
 */
package quararix.net.sf.json;

/**
 * JSON 文本解析器。除标准 JSON 外，也接受不带引号的键和值以及单引号字符串，
 * 例如 {viewState:[]}。整数按大小解析为 Integer 或 Long，其余数字为 Double，null 为 JSONNull。
 * 
 * 
 */
class JSONTokener {

	private final String source;
	private int pos;

	JSONTokener(String source) {
		if (source == null)
			throw new JSONException("JSON text is null");
		this.source = source;
	}

	/**
	 * 解析整个文本为一个值，值之后只允许空白。
	 */
	Object parse() {
		Object value = nextValue();
		end();
		return value;
	}

	void end() {
		// nextClean gives 0 at the end of the text, so any other non-blank character left over, as
		// in [1] x, is an error.
		if (nextClean() != 0)
			throw syntaxError("Unexpected text after the JSON value");
	}

	Object nextValue() {
		char c = nextClean();
		switch (c) {
		case '{':
			// Steps back over the brace so readObject can check it itself; the array case does the
			// same.
			pos--;
			JSONObject obj = new JSONObject();
			readObject(obj);
			return obj;
		case '[':
			pos--;
			JSONArray array = new JSONArray();
			readArray(array);
			return array;
		case '"':
		case '\'':
			return nextString(c);
		case 0:
			throw syntaxError("Missing value");
		default:
			pos--;
			return stringToValue(nextUnquoted());
		}
	}

	void readObject(JSONObject obj) {
		if (nextClean() != '{')
			throw syntaxError("A JSONObject text must begin with '{'");
		char c = nextClean();
		if (c == '}')
			return;
		pos--;
		while (true) {
			c = nextClean();
			String key;
			if (c == '"' || c == '\'') {
				key = nextString(c);
			} else if (c == 0 || c == '}' || c == ',') {
				throw syntaxError("Missing key");
			} else {
				pos--;
				key = nextUnquoted();
			}
			if (nextClean() != ':')
				throw syntaxError("Expected a ':' after a key");
			obj.put(key, nextValue());
			c = nextClean();
			if (c == '}')
				return;
			if (c != ',')
				throw syntaxError("Expected a ',' or '}'");
		}
	}

	void readArray(JSONArray array) {
		if (nextClean() != '[')
			throw syntaxError("A JSONArray text must begin with '['");
		char c = nextClean();
		if (c == ']')
			return;
		pos--;
		while (true) {
			array.put(nextValue());
			c = nextClean();
			if (c == ']')
				return;
			if (c != ',')
				throw syntaxError("Expected a ',' or ']'");
		}
	}

	private char nextClean() {
		while (pos < source.length()) {
			char c = source.charAt(pos++);
			if (!Character.isWhitespace(c))
				return c;
		}
		pos++; // 让 pos-- 之后仍停在文本末尾
		return 0;
	}

	private String nextString(char quote) {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= source.length())
				throw syntaxError("Unterminated string");
			char c = source.charAt(pos++);
			if (c == quote)
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= source.length())
				throw syntaxError("Unterminated string");
			c = source.charAt(pos++);
			switch (c) {
			case 'b':
				sb.append('\b');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'r':
				sb.append('\r');
				break;
			// A u escape needs four hex digits, so u0041 gives A; fewer remaining characters or a
			// non-hex digit is an illegal escape.
			case 'u':
				if (pos + 4 > source.length())
					throw syntaxError("Illegal escape");
				try {
					sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw syntaxError("Illegal escape");
				}
				pos += 4;
				break;
			default: // \" \' \\ \/
				sb.append(c);
			}
		}
	}

	private String nextUnquoted() {
		int start = pos;
		while (pos < source.length()) {
			char c = source.charAt(pos);
			// A bare word ends at whitespace or at any structural or quote character, so {a:b}
			// yields key a and value b.
			if (Character.isWhitespace(c) || ",:]}[{\"'".indexOf(c) >= 0)
				break;
			pos++;
		}
		if (start == pos)
			throw syntaxError("Missing value");
		return source.substring(start, pos);
	}

	/**
	 * 不带引号的文本：true、false、null、数字，其余当作字符串。
	 */
	static Object stringToValue(String s) {
		if (s.equals("true"))
			return Boolean.TRUE;
		if (s.equals("false"))
			return Boolean.FALSE;
		if (s.equals("null"))
			return JSONNull.getInstance();
		char c = s.charAt(0);
		if ((c >= '0' && c <= '9') || c == '-') {
			try {
				// Text without '.', 'e' or 'E' is tried as a long: 42 becomes Integer 42, while
				// 2147483648 does not fit an int and becomes Long.
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
					long l = Long.parseLong(s);
					if (l == (int) l)
						return Integer.valueOf((int) l);
					return Long.valueOf(l);
				}
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				// When the long parse fails, Double is tried next, so 99999999999999999999 becomes
				// 1.0E20; text such as 12ab fails both and stays a string.
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e2) {
					// 不是数字，按字符串处理
				}
			}
		}
		return s;
	}

	private JSONException syntaxError(String message) {
		// nextClean can leave pos at length + 1, so the reported position is clamped to the text
		// length.
		return new JSONException(message + " at character " + Math.min(pos, source.length()) + " of " + source);
	}
}
