/*
 * Holds one typed cell value plus its null flag, display text and extra text, and is Serializable
 * so it can be sent as a whole. The value lives in a single Object field, and each typed setter
 * also records the matching ValueType in type. Each typed getter converts from that one field, so
 * reading a type other than the one set still gives a result instead of failing.
 */
package quararix.sdk.service.datasource;

import java.io.Serializable;
import java.util.Date;

import quararix.util.ValueType;

/**
 * 表格的一个单元格：值的类型、值、是否为空和显示值。每个setXxxValue同时设置值和类型
 */
public class SDKCellData implements Serializable {
	private static final long serialVersionUID = 1L;

	private ValueType type;

	private Object value;

	/**
	 * Kept apart from value: the setXxxValue methods never change it, so callers must set it
	 * themselves.
	 */
	private boolean isNull;

	private String displayValue;

	private String extendValue;

	private boolean useTransformRule;

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	/**
	 * @return 单元格的值（Integer、Double、Long、String或Date），空单元格为null
	 */
	public Object getValue() {
		return value;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public int getIntValue() {
		// Any Number is narrowed, for example a stored Double 2.7 gives 2, and a String, Date or
		// null value gives 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setIntValue(int value) {
		this.type = ValueType.INTEGER;
		this.value = value;
	}

	public double getDoubleValue() {
		// A stored Integer 3 gives 3.0, and a non-number or null value gives 0.0.
		return value instanceof Number ? ((Number) value).doubleValue() : 0d;
	}

	public void setDoubleValue(double value) {
		this.type = ValueType.DOUBLE;
		this.value = value;
	}

	public long getLongValue() {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	public void setLongValue(long value) {
		this.type = ValueType.LONG;
		this.value = value;
	}

	public String getStringValue() {
		// Works for every stored type through toString, for example an Integer 5 gives "5", and
		// only a null value gives null.
		return value == null ? null : value.toString();
	}

	public void setStringValue(String value) {
		this.type = ValueType.STRING;
		this.value = value;
	}

	public Date getDateValue() {
		// Returns the stored Date object itself, and null when the value is a number, a String or
		// null.
		return value instanceof Date ? (Date) value : null;
	}

	/**
	 * @param type DATE、TIME或DATETIME
	 */
	public void setDateValue(ValueType type, Date value) {
		// The given type is stored as is, with no check that it is one of the date kinds.
		this.type = type;
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getExtendValue() {
		return extendValue;
	}

	public void setExtendValue(String extendValue) {
		this.extendValue = extendValue;
	}

	/**
	 * @return 显示值是否由转换规则得到
	 */
	public boolean isUseTransformRule() {
		return useTransformRule;
	}

	public void setUseTransformRule(boolean useTransformRule) {
		this.useTransformRule = useTransformRule;
	}
}
