/*
 * Describes one column of a temporary table as plain mutable properties: name, alias, value type,
 * the field type it refers to, and a length.
 */
package quararix.freequery.uniondata;

import quararix.freequery.util.FieldType;
import quararix.util.ValueType;

/**
 * 建临时表时的一列：名称、别名、类型与长度（-1 表示不限）
 */
public class DBField {
	private String name;
	private String alias;
	private ValueType dataType;
	/**
	 * Kept separately from dataType; nothing in this class keeps the two consistent.
	 */
	private FieldType referencedFieldType;
	/**
	 * A new DBField starts at 0, not the unlimited value, until setLength is called.
	 */
	private int length;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public FieldType getReferencedFieldType() {
		return referencedFieldType;
	}

	public void setReferencedFieldType(FieldType referencedFieldType) {
		this.referencedFieldType = referencedFieldType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
