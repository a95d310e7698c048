/*
 * Describes one report parameter: its definition (ID, name, alias, description, type, component
 * type and default) and its current value and display value. All of these are kept as text. It is
 * a plain mutable holder. Its toString joins every property except desc into one
 * semicolon-separated line.
 */
package quararix.sdk.service.simplereport;

/**
 * 报表参数：定义（标识、名称、类型、控件类型、默认值）和当前的值与显示值，都以服务端发来的文本保存
 */
public class Parameter {
	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	private String componentType;

	/**
	 * Kept apart from value. Nothing here copies the default into value when value is unset.
	 */
	private String defaultValue;

	private String value;

	/**
	 * Set independently of value, so the two can disagree unless callers keep them together.
	 */
	private String displayValue;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String toString() {
		// Null properties print as "null". For example, id "p1" with only name "year" set gives
		// "id=p1;name=year;alias=null;type=null;componentType=null;defaultValue=null;value=null;displayValue=null",
		// and desc is left out.
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(";name=" + name);
		sb.append(";alias=" + alias);
		sb.append(";type=" + type);
		sb.append(";componentType=" + componentType);
		sb.append(";defaultValue=" + defaultValue);
		sb.append(";value=" + value);
		sb.append(";displayValue=" + displayValue);
		return sb.toString();
	}
}
