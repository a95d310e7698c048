/*
 * Holds one parameter setting, which is an ID with a value and its display text, all as strings.
 */
package quararix.sdk.service.simplereport;

/**
 * 参数的值：参数标识、值和显示值
 */
public class ParamBean {
	private String id;

	/**
	 * Value and displayValue are set separately, and nothing keeps them in step.
	 */
	private String value;

	private String displayValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
