/*
 * Plain mutable holder with three string fields, all null until set; value and displayValue are
 * stored separately, each with its own setter.
 */
package quararix.freequery.client.simplereport;

/**
 * 参数名及其值、显示值：按名字给报表的输出参数设值
 */
public class SimpleParamInfo {
	private String name;
	private String value;
	private String displayValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
