/*
 * Holds text that getValue returns untouched, so any quotes must already be in it.
 */
package quararix.freequery.expression;

/**
 * 字符串参数值，文本即SQL中的写法（带引号的字符串或原样的SQL）
 */
public class StrValue extends ParamValue {
	private final String value;

	public StrValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
