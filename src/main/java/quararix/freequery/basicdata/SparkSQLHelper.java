/*
 * Reads Spark SQL catalog metadata over a JDBC connection by issuing SHOW statements and
 * collecting one column from each result row; only the statement is closed, never the connection.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SparkSQLHelper {

	private static final String DEFAULT_SCHEMA = "default"; 

	/**
	 * 显示所有的Schema
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static List<String> getSchemas(Connection conn) throws SQLException {
		List<String> schemas = new ArrayList<String>();
		Statement stat = conn.createStatement();
		// Column 1 of each row holds one database name, kept in server order.
		ResultSet rs = stat.executeQuery("show databases");
		while (rs.next()) {
			String schema = rs.getString(1);
			schemas.add(schema);
		}
		stat.close();
		return schemas;
	}

	/**
	 * 显示指定Schema下的所有表
	 * 
	 * @param conn
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		Statement stat = conn.createStatement();
		// A null, empty or whitespace-only schema falls back to default, and the substituted name
		// is also stored in each returned JDBCTable.
		if (StringUtils.isBlank(schema)) {
			schema = DEFAULT_SCHEMA;
		}
		String sql = "show tables  from " + quoteIdentifier(schema);

		ResultSet rs = stat.executeQuery(sql);
		while (rs.next()) {
			String tableName = null;
			// If reading column tableName throws, the column tab_name is read instead.
			try {
				tableName = rs.getString("tableName");
			} catch (Exception e) {
				tableName = rs.getString("tab_name");
			}
			JDBCTable table = new JDBCTable(schema, tableName, quararix.freequery.basicdata.JDBCTable.Type.TABLE, null);
			tables.add(table);
		}

		stat.close();
		return tables;
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in backticks and doubles any embedded backtick, so my`db becomes `my``db`
		// and cannot end the quoted identifier early.
		return "`" + name.replace("`", "``") + "`";
	}
}
