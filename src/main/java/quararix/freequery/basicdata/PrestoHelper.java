package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Presto metadata: a schema is named with its catalog, catalog.schema, as the table list of a
 * schema splits it.
 */
public class PrestoHelper {
	/**
	 * Every schema of every catalog, as catalog.schema.
	 */
	public static List<String> getSchemas(Connection conn) throws SQLException {
		List<String> schemas = new ArrayList<String>();
		ResultSet rs = conn.getMetaData().getSchemas();
		try {
			while (rs.next())
				schemas.add(rs.getString("TABLE_CATALOG") + "." + rs.getString("TABLE_SCHEM"));
		} finally {
			// Closed even when reading a row fails.
			rs.close();
		}
		return schemas;
	}
}
