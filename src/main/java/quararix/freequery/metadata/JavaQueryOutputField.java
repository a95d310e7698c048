/*
 * Describes one result field as a bean. It can be filled all at once through the six-argument
 * constructor or field by field through setters. Both routes store the values as given, with no
 * checks. The no-argument constructor leaves every field null.
 */
package quararix.freequery.metadata;

import quararix.util.ValueType;

/**
 * 一个Java数据集的结果集字段。
 */
public class JavaQueryOutputField {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	private String dataFormat;

	public JavaQueryOutputField() {
	}

	/**
	 * The arguments come in field order: id, name, alias, desc, dataType, dataFormat.
	 */
	public JavaQueryOutputField(String id, String name, String alias, String desc, ValueType dataType,
			String dataFormat) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.dataType = dataType;
		this.dataFormat = dataFormat;
	}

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

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
}
