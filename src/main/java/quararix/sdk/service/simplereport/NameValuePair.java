/*
 * Pairs an actual value with its display name, for lists such as parameter choices and distinct
 * field values. It is a plain mutable holder.
 */
package quararix.sdk.service.simplereport;

/**
 * 名值对：参数备选值、字段的不同值等，value是实际值，name是显示名
 */
public class NameValuePair {
	private String name;

	private String value;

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

	public String toString() {
		// For example name "Open" and value "1" give "name=Open;value=1". A null part prints as
		// "null".
		return "name=" + name + ";value=" + value;
	}
}
