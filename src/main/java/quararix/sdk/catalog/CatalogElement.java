/*
 * Holds one catalog node's descriptive fields as plain mutable properties. It carries no logic
 * beyond getters and setters.
 */
package quararix.sdk.catalog;

/**
 * 目录对象：服务端目录节点的标识、名称、别名、描述、类型和是否有子节点
 */
public class CatalogElement {
	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	/**
	 * Defaults to false, so isHasChild returns false until setHasChild(true) is called.
	 */
	private boolean hasChild;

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

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
}
