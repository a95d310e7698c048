/*
 * Writes JSON text to a Writer one token at a time, with mode and a stack of open containers
 * checking the call order. A value or new container is allowed only at the top level, inside an
 * array, or after key; key is allowed only inside an object. comma records whether the next array
 * element or key needs a separator, and each write failure is rethrown as JSONException.
 */
package quararix.net.sf.json;

import java.io.IOException;
import java.io.Writer;

/**
 * 顺序写出 JSON 文本：object()/endObject()、array()/endArray()、key() 和 value() 依次调用。
 * mode：'i' 初始，'o' 对象中等待键，'k' 等待键对应的值，'a' 数组中，'d' 完成。
 * 
 * 
 */
public class JSONBuilder {

	/**
	 * Opening a 21st nested container throws "Nesting too deep."
	 */
	private static final int MAXDEPTH = 20;

	private boolean comma;

	protected char mode;

	private final char[] stack = new char[MAXDEPTH];

	private int top;

	protected Writer writer;

	public JSONBuilder(Writer w) {
		this.comma = false;
		this.mode = 'i';
		this.top = 0;
		this.writer = w;
	}

	private JSONBuilder append(String s) {
		if (mode != 'i' && mode != 'a' && mode != 'k')
			throw new JSONException("Value out of sequence.");
		try {
			if (comma && mode == 'a')
				writer.write(',');
			writer.write(s);
		} catch (IOException e) {
			throw new JSONException(e.getMessage(), e);
		}
		// After a key's value, the mode returns to 'o' for the next key; a top-level value moves
		// to 'd', after which nothing more may be written.
		if (mode == 'k')
			mode = 'o';
		else if (mode == 'i')
			mode = 'd';
		comma = true;
		return this;
	}

	public JSONBuilder array() {
		return begin('a', "[");
	}

	public JSONBuilder object() {
		return begin('o', "{");
	}

	private JSONBuilder begin(char newMode, String s) {
		if (mode != 'i' && mode != 'a' && mode != 'k')
			throw new JSONException("Misplaced " + (newMode == 'a' ? "array." : "object."));
		if (top >= MAXDEPTH)
			throw new JSONException("Nesting too deep.");
		// The bracket is written through append, in the enclosing mode, so it gets the enclosing
		// comma; then the new mode is pushed and comma is cleared, so the first member gets none.
		append(s);
		stack[top++] = newMode;
		mode = newMode;
		comma = false;
		return this;
	}

	public JSONBuilder endArray() {
		return end('a', ']');
	}

	public JSONBuilder endObject() {
		return end('o', '}');
	}

	private JSONBuilder end(char m, char c) {
		// endObject right after key (mode 'k') throws, because the mode must equal the container
		// being closed.
		if (mode != m || top == 0 || stack[top - 1] != m)
			throw new JSONException(m == 'o' ? "Misplaced endObject." : "Misplaced endArray.");
		top--;
		mode = top == 0 ? 'd' : stack[top - 1];
		try {
			writer.write(c);
		} catch (IOException e) {
			throw new JSONException(e.getMessage(), e);
		}
		comma = true;
		return this;
	}

	public JSONBuilder key(String s) {
		if (s == null)
			throw new JSONException("Null key.");
		if (mode != 'o')
			throw new JSONException("Misplaced key.");
		try {
			if (comma)
				writer.write(',');
			writer.write(JSONObject.quote(s));
			writer.write(':');
		} catch (IOException e) {
			throw new JSONException(e.getMessage(), e);
		}
		comma = false;
		mode = 'k';
		return this;
	}

	/**
	 * 写出一个值；Map、集合、数组和 Bean 按 JSONObject 的规则转换。
	 */
	public JSONBuilder value(Object o) {
		// A null value is wrapped to JSONNull and written as null.
		return append(JSONObject.valueToString(JSONObject.wrap(o)));
	}
}
