package quararix.olap.meta;

/**
 * A cube as the OLAP server lists it, before it is added to a data source.
 */
public class CubeInfo {
	/**
	 * Not mapped and has no id; unlike Cube it carries its own catalog.
	 */
	private String name;
	private String alias;
	private String desc;
	private String catalog;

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

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
}
