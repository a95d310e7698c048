/*
 * Holds one table cell's value in typed slots next to its type and display text; only code in this
 * package can set them. setDateValue turns a Date subclass, such as java.sql.Timestamp, into a
 * plain Date with the same getTime() milliseconds, while a plain Date or null is stored as given.
 */
package quararix.sdk.simplereport;

import java.util.Date;

/**
 * 此类代表一个表格的单元格数据
 */
@Deprecated
public class CellData
{
	private String type;
	private String displayValue;
	private String stringValue;
	private int intValue;
	private double doubleValue;
	private Date dateValue;

	public Date getDateValue() {
		return dateValue;
	}

	void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
		if(this.dateValue != null && this.dateValue.getClass() != Date.class){
			this.dateValue = new Date(this.dateValue.getTime());
		}
	}

	public String getDisplayValue() {
		return displayValue;
	}

	void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public int getIntValue() {
		return intValue;
	}

	void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}
}
