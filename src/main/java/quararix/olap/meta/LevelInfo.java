package quararix.olap.meta;

/**
 * A level of a hierarchy: its unique name, caption and depth (0 at the top).
 */
public class LevelInfo {
	/**
	 * An unset depth is 0, which reads as the top level.
	 */
	private String name;
	private String alias;
	private int depth;
	private String hierarchyName;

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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
}
