package quararix.olap.meta;

/**
 * A member property of a level: its name, caption and data type.
 */
public class PropertyInfo {
	/**
	 * dataType is kept as the string given; nothing here restricts its values.
	 */
	private String name;
	private String alias;
	private String dataType;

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
