package quararix.freequery.querydata;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import quararix.util.ValueType;

/**
 * 查询结果中的一个单元格：值、值的类型和显示值。
 * <p>
 * 单元格只保存一个值；每个 setXxxValue 同时设置值和类型。各 getXxxValue 按所要的类型换算保存的值，
 * 所以把类型改为 INTEGER 的 DOUBLE 单元格，getIntValue 给出取整后的值。
 */
public class CellData implements Serializable, Cloneable {
	private static final long serialVersionUID = 3818417460431387542L;

	private ValueType type;
	private Object value;
	/**
	 * Kept apart from value: setValue(null) sets it, but setDoubleValue(null) leaves it false with
	 * a null value.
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

	public Object getValue() {
		return value;
	}

	/**
	 * Takes the type from the value's class: Integer, Long, other numbers as DOUBLE, String,
	 * java.sql.Date as DATE, java.sql.Time as TIME, other dates as DATETIME, byte[] as BINARY. A
	 * null value marks the cell null and keeps its type.
	 */
	public void setValue(Object value) {
		// Cleared first so any non-null value undoes an earlier null mark; the typed setters never
		// touch the flag.
		this.isNull = false;
		if (value == null) {
			this.value = null;
			this.isNull = true;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			setIntValue(((Number) value).intValue());
		} else if (value instanceof Long) {
			setLongValue((Long) value);
		} else if (value instanceof Number) {
			setDoubleValue(((Number) value).doubleValue());
		} else if (value instanceof java.sql.Date) {
			setDateValue(ValueType.DATE, (Date) value);
		} else if (value instanceof java.sql.Time) {
			setDateValue(ValueType.TIME, (Date) value);
		} else if (value instanceof Date) {
			setDateValue(ValueType.DATETIME, (Date) value);
		} else if (value instanceof byte[]) {
			setByteArrayValue((byte[]) value);
		} else {
			setStringValue(value.toString());
		}
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public int getIntValue() {
		// Narrowing: a DOUBLE 2.9 gives 2. Non-numbers and null give 0, so check isNull to tell
		// them apart.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setIntValue(int value) {
		this.type = ValueType.INTEGER;
		this.value = value;
	}

	public long getLongValue() {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	public void setLongValue(long value) {
		this.type = ValueType.LONG;
		this.value = value;
	}

	public double getDoubleValue() {
		return value instanceof Number ? ((Number) value).doubleValue() : 0d;
	}

	/**
	 * A null value is kept: the cell is a DOUBLE cell without a value.
	 */
	public void setDoubleValue(Double value) {
		this.type = ValueType.DOUBLE;
		this.value = value;
	}

	/**
	 * Byte arrays give their Base64 text, other values their text form.
	 */
	public String getStringValue() {
		if (value == null || value instanceof String)
			return (String) value;
		// For example bytes 1, 2, 3 give "AQID".
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		return value.toString();
	}

	public void setStringValue(String value) {
		this.type = ValueType.STRING;
		this.value = value;
	}

	public Date getDateValue() {
		return value instanceof Date ? (Date) value : null;
	}

	/**
	 * @param type DATE, TIME or DATETIME
	 */
	public void setDateValue(ValueType type, Date value) {
		this.type = type;
		this.value = value;
	}

	public byte[] getByteArrayValue() {
		// Returns the stored array itself; changing it changes the cell.
		return value instanceof byte[] ? (byte[]) value : null;
	}

	public void setByteArrayValue(byte[] value) {
		this.type = ValueType.BINARY;
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/**
	 * Text shown in place of the display value when set.
	 */
	public String getExtendValue() {
		return extendValue;
	}

	public void setExtendValue(String extendValue) {
		this.extendValue = extendValue;
	}

	/**
	 * True when the display value came from a transform rule rather than from the format.
	 */
	public boolean isUseTransformRule() {
		return useTransformRule;
	}

	public void setUseTransformRule(boolean useTransformRule) {
		this.useTransformRule = useTransformRule;
	}

	/**
	 * Cells are equal when type, null flag and value are equal; the display value does not count.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CellData))
			return false;
		CellData other = (CellData) obj;
		if (type != other.type || isNull != other.isNull)
			return false;
		// byte[] equals is identity, so arrays are compared by content.
		if (value instanceof byte[] && other.value instanceof byte[])
			return Arrays.equals((byte[]) value, (byte[]) other.value);
		return value == null ? other.value == null : value.equals(other.value);
	}

	@Override
	public int hashCode() {
		int h = type == null ? 0 : type.hashCode();
		if (value instanceof byte[])
			return h * 31 + Arrays.hashCode((byte[]) value);
		return h * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public CellData clone() {
		try {
			// Shallow: the clone shares the value object, so a Date or byte[] changed in place
			// shows in both.
			return (CellData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
