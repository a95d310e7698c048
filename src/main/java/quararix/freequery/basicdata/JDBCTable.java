/*
 * Holds one database object as JDBC metadata describes it: catalog, schema and name locate it,
 * type says whether it is a table, view or procedure, tableType optionally marks a procedure's
 * kind, and desc carries its comment or name. Every field is mutable and may be left null.
 */
package quararix.freequery.basicdata;

import quararix.oltp.IJDBCTable;

/**
 * 数据库里的一张表、视图或存储过程（从 JDBC 元数据读出，尚未加入数据源）
 */
public class JDBCTable implements IJDBCTable {
	/**
	 * 数据库对象类型
	 */
	public enum Type {
		TABLE, VIEW, PROC
	}

	private String catalog;
	private String schema;
	private String name;
	private Type type;
	/**
	 * Null unless the constructor that takes a JDBCTableType or setTableType sets it.
	 */
	private JDBCTableType tableType;
	private String desc;

	public JDBCTable() {
	}

	/**
	 * Leaves catalog and tableType null.
	 */
	public JDBCTable(String schema, String name, Type type, String desc) {
		this(null, schema, name, type, desc);
	}

	public JDBCTable(String catalog, String schema, String name, Type type, String desc) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.desc = desc;
	}

	/**
	 * Delegates first, so catalog stays null, then sets tableType.
	 */
	public JDBCTable(String schema, String name, Type type, JDBCTableType tableType, String desc) {
		this(null, schema, name, type, desc);
		this.tableType = tableType;
	}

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

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public JDBCTableType getTableType() {
		return tableType;
	}

	public void setTableType(JDBCTableType tableType) {
		this.tableType = tableType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 显示名：读元数据时注释（或名称）放在 desc 里
	 */
	public String getAlias() {
		// Reads the same field as getDesc, so setDesc also changes the alias.
		return desc;
	}
}
