/*
 * A plain bean of four text properties for one catalog entry. Each getter returns what the
 * matching setter stored, and all of them start null until set.
 */
package quararix.freequery.metadata;

/**
 * Java数据集（支持目录的 IJavaQueryData）提供的一个目录：其下有子目录与输出字段，建成目录树节点。
 */
public class JavaQueryCatalogElement {
	private String id;
	private String name;
	private String alias;
	private String desc;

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
}
