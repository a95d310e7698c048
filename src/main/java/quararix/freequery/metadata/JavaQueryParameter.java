/*
 * A mutable bean for one parameter of a Java data set: id, name, alias, description, value type
 * and whether it may be left without a value. The two constructors differ only in that the
 * no-argument one leaves every reference field null and nullable false until the setters fill
 * them.
 */
package quararix.freequery.metadata;

import quararix.util.ValueType;

/**
 * 一个Java数据集的参数。可为空的参数没有值时不参与查询。
 */
public class JavaQueryParameter {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private ValueType dataType;
	/**
	 * When true a missing value is allowed; when false the parameter needs a value.
	 */
	private boolean nullable;

	public JavaQueryParameter() {
	}

	public JavaQueryParameter(String id, String name, String alias, String desc, ValueType dataType,
			boolean nullable) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.dataType = dataType;
		this.nullable = nullable;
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

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
