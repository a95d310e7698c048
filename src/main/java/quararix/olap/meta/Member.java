/*
 * Plain holder for a member's name, display alias, description and child count. The alias falls
 * back to the name when unset, and the description starts as an empty string rather than null.
 */
package quararix.olap.meta;

public class Member {
	private String name;
	private String alias;
	private String desc = "";
	private int childCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		if (alias != null) {
			return alias;
		}
		return name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
}
