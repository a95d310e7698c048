/*
 * A bean for one configuration item: four text properties and a required flag, each read back as
 * its setter stored it. The text fields start null and notNull starts false, so an item is
 * optional unless setNotNull(true) is called.
 */
package quararix.freequery.metadata;

/**
 * 一个Java数据集的配置项：名字、显示名、说明、值，以及是否必须填写。
 */
public class JavaQueryConfig {
	private String name;
	private String alias;
	private String desc;
	private String value;
	private boolean notNull;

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}
}
