/*
 * Holds one database table's location (catalog, schema, name), its table type and a description.
 * It is a plain mutable holder.
 */
package quararix.sdk.service.datasource;

/**
 * 数据库中的表：catalog、schema、表名、类型和描述
 */
public class JDBCTable {
	private String catalog;

	private String schema;

	private String name;

	/**
	 * Stays null until setType is called, unlike the String fields it is typed, so only
	 * JDBCTableType values can be stored.
	 */
	private JDBCTableType type;

	private String desc;

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JDBCTableType getType() {
		return type;
	}

	public void setType(JDBCTableType type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
