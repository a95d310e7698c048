/*
 * Holds one choice of a selection list: an id that a selection stores and a text to show, both
 * given at construction and changeable through setters.
 */
package quararix.freequery.client.businessview;

/**
 * 下拉选择项：value 为所选对象的ID，name 为显示的名称
 */
public class NameValuePair {
	private String value;
	private String name;

	public NameValuePair(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
