/*
 * Lists the tables, views and procedures of a DM database through JDBC DatabaseMetaData and
 * returns them in that order as JDBCTable entries without descriptions. The result sets are closed
 * here; the connection is not.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DaMeng6Helper {

	public static List<JDBCTable> getJDBCTables(Connection conn, String schema)throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		tables.addAll(getJDBCTableByType(conn, schema, "TABLE", JDBCTable.Type.TABLE));
		tables.addAll(getJDBCTableByType(conn, schema, "VIEW", JDBCTable.Type.VIEW));
		tables.addAll(getJDBCProcedures(conn, schema));
		return tables;
	}

	private static List<JDBCTable> getJDBCTableByType(Connection conn, String schema,String type, JDBCTable.Type tableType) throws SQLException {
		List<JDBCTable> tables = new ArrayList<JDBCTable>();
		DatabaseMetaData meta = conn.getMetaData();
		String[] inputType = { type };
		ResultSet rs = meta.getTables(conn.getCatalog(), schema, "%", inputType);
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			// The schema parameter is overwritten by each row's schema, so entries carry the
			// schema the driver reports rather than the filter passed in.
			schema = rs.getString("TABLE_SCHEM");
			tables.add(new JDBCTable(schema, tableName, tableType, null));
		}
		rs.close();
		return tables;
	}

	private static List<JDBCTable> getJDBCProcedures(Connection conn, String schema) throws SQLException {
		List<JDBCTable> procedures = new ArrayList<JDBCTable>();
		DatabaseMetaData meta = conn.getMetaData();
		String catalog = conn.getCatalog();
		ResultSet rs = meta.getProcedures(catalog, schema, "%");
		while (rs.next()) {
			String procedureName = rs.getString("PROCEDURE_NAME");
			schema = rs.getString("PROCEDURE_SCHEM");
			JDBCTable procedure = new JDBCTable(schema, procedureName, JDBCTable.Type.PROC, null);
			// Only procedure entries record the connection's catalog.
			procedure.setCatalog(catalog);
			procedures.add(procedure);
		}
		rs.close();
		return procedures;
	}

}
