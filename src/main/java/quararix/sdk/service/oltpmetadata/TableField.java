/*
 * Describes one database column: its SQL type name as text, its size and its number of decimal
 * digits. It is a plain mutable holder.
 */
package quararix.sdk.service.oltpmetadata;

/**
 * 数据库表字段的属性：SQL类型名、长度和小数位数
 */
public class TableField {
	private String id;

	private String name;

	private String dataType;

	/**
	 * Both size fields are ints that default to 0 when the server does not set them, and no range
	 * is checked.
	 */
	private int columnSize;

	private int decimalDigits;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}
}
