package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.List;

import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 多选参数值：以逗号分隔的多个值，用于 in (...) 等条件
 */
public class MultiValue extends ParamValue {
	private final List<String> values = new ArrayList<String>();
	private final ValueType type;

	/**
	 * values is the comma separated list the parameter holds; empty entries are dropped.
	 */
	public MultiValue(String values, ValueType type) {
		this.type = type;
		// Blank entries are dropped after trimming, but only numbers are stored trimmed: " a, b"
		// keeps " a" and " b".
		for (String value : values.split(",")) {
			if (!StringUtil.isNullOrEmpty(value.trim()))
				this.values.add(isNumber(type) ? value.trim() : value);
		}
	}

	public List<String> getValues() {
		return values;
	}

	public ValueType getType() {
		return type;
	}

	static boolean isNumber(ValueType type) {
		return type == ValueType.INTEGER || type == ValueType.DOUBLE || type == ValueType.LONG
				|| type == ValueType.BIGINT || type == ValueType.BIGDECIMAL;
	}

	/**
	 * Numbers as they are, other values quoted: 1,2 or 'a','b'.
	 */
	@Override
	public String getValue() {
		// The comma goes only between values, so a value with no entries gives an empty string.
		StringBuilder buff = new StringBuilder();
		for (String value : values) {
			if (buff.length() > 0)
				buff.append(',');
			if (isNumber(type))
				buff.append(value);
			else
				buff.append('\'').append(value).append('\'');
		}
		return buff.toString();
	}
}
