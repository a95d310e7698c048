/*
 * Keeps a number with its value type and renders it as plain decimal text.
 */
package quararix.freequery.expression;

import java.math.BigDecimal;

import quararix.util.ValueType;

/**
 * 数值参数值
 */
public class NumValue extends ParamValue {
	private final Double value;
	private final ValueType type;

	public NumValue(Double value, ValueType type) {
		this.value = value;
		this.type = type;
	}

	public double getNumber() {
		return value;
	}

	public ValueType getType() {
		return type;
	}

	/**
	 * The number without exponent or trailing zeros: 3.0 gives 3, 2.50 gives 2.5.
	 */
	@Override
	public String getValue() {
		// valueOf starts from the double's shortest decimal text, so 1e7 gives 10000000; a null
		// value fails when it is unboxed.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
