/*
 * Plain mutable bean holding nine String properties with no logic: three standby fields, three
 * default fields, two root fields and a width, each returned by its getter exactly as last set,
 * and null until set. The underscore names of the properties carry through to the accessor names.
 */
package quararix.freequery.client.parameter;

public class ParamComboBean {
	private String standby_alias;
	private String standby_value;
	private String standby_parent;
	private String default_alias;
	private String default_value;
	private String default_parent;
	private String root_alias;
	private String root_value;
	/**
	 * Width is kept as text and is never parsed here, so any format checks fall to the caller.
	 */
	private String width;
	
	public String getDefault_parent() {
		return default_parent;
	}
	public void setDefault_parent(String defaultParent) {
		default_parent = defaultParent;
	}
	public String getRoot_alias() {
		return root_alias;
	}
	public void setRoot_alias(String rootAlias) {
		root_alias = rootAlias;
	}
	public String getRoot_value() {
		return root_value;
	}
	public void setRoot_value(String rootValue) {
		root_value = rootValue;
	}
	public String getDefault_alias() {
		return default_alias;
	}
	public void setDefault_alias(String defaultAlias) {
		default_alias = defaultAlias;
	}
	public String getDefault_value() {
		return default_value;
	}
	public void setDefault_value(String defaultValue) {
		default_value = defaultValue;
	}
	public String getStandby_alias() {
		return standby_alias;
	}
	public void setStandby_alias(String standbyAlias) {
		standby_alias = standbyAlias;
	}
	public String getStandby_value() {
		return standby_value;
	}
	public void setStandby_value(String standbyValue) {
		standby_value = standbyValue;
	}
	public String getStandby_parent() {
		return standby_parent;
	}
	public void setStandby_parent(String standbyParent) {
		standby_parent = standbyParent;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
}
