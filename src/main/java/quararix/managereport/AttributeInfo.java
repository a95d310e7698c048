/*
 * A mutable bean carrying an id, a name and an alias, each null until its setter runs; its getters
 * serve the IAttribute interface.
 */
package quararix.managereport;

import quararix.sdk.managereport.IAttribute;

/**
 * 报表可用的维度属性
 */
public class AttributeInfo implements IAttribute {
	private String id;

	private String name;

	private String alias;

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
}
