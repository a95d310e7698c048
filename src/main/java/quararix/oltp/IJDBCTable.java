/*
 * Read-only table description: schema, name, description, alias and catalog.
 */
package quararix.oltp;

/**
 * 表的接口。
 */
public interface IJDBCTable {
	String getSchema();

	String getName();

	String getDesc();

	String getAlias();

	String getCatalog();
}
