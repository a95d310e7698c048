/*
 * Holds one table field of a data source as plain text properties, including its data type and
 * format. Nothing here validates the values.
 */
package quararix.sdk.service.datasource;

/**
 * 数据源中表的字段：名称、别名、描述、数据类型（ValueType的名称）和数据格式
 */
public class BasicField {
	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Kept as text: nothing here checks that it names a real ValueType, so any string, including
	 * null, is accepted.
	 */
	private String dataType;

	/**
	 * A free-form string with no parsing done here.
	 */
	private String dataFormat;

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
}
