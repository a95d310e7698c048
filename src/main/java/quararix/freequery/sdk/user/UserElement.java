/*
 * Holds the id, name, alias and description shared by the SDK User, Group and Role types as plain
 * mutable properties.
 */
package quararix.freequery.sdk.user;

/**
 * 用户、用户组和角色共有的标识、名称、别名和描述
 */
abstract class UserElement {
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

	public String toString() {
		// Example: id "u1", name "admin" and no alias or desc give
		// "id=u1;name=admin;alias=null;desc=null", since string concatenation prints null.
		return "id=" + id + ";name=" + name + ";alias=" + alias + ";desc=" + desc;
	}
}
