/*
 * Holds one report cell in which type names which of the separate value fields is meaningful. The
 * stringValue, intValue, doubleValue and dateValue fields all exist side by side, and nothing
 * clears the others when one is set. Numeric fields default to 0 and the others to null, so a
 * reader must check type first.
 */
package quararix.sdk.service.simplereport;

import java.util.Date;

/**
 * 表格的一个单元格：type（INTEGER、DOUBLE、STRING、DATE、TIME、DATETIME等）说明哪个值有效，displayValue是显示文本
 */
public class CellData {
	private String type;

	private String displayValue;

	private String stringValue;

	/**
	 * Defaults to 0, which cannot be told apart from a real 0 without checking type.
	 */
	private int intValue;

	private double doubleValue;

	private Date dateValue;

	private String extendValue;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	/**
	 * Subclasses such as java.sql.Timestamp are kept as a plain Date of the same time.
	 */
	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
		// The exact-class test lets a plain Date through as the same object. Only subclass
		// instances are replaced by a new Date with the same millisecond value, and null stays
		// null.
		if (this.dateValue != null && this.dateValue.getClass() != Date.class)
			this.dateValue = new Date(this.dateValue.getTime());
	}

	public String getExtendValue() {
		return extendValue;
	}

	public void setExtendValue(String extendValue) {
		this.extendValue = extendValue;
	}
}
