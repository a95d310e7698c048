package quararix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Prepares the statements that run on a data source's connection and logs their SQL.
 */
public class JdbcUtil {

	private static final Logger log = Logger.getLogger(JdbcUtil.class);

	private JdbcUtil() {
	}

	/**
	 * Prepares sql on conn; dbType is the data source's database type (null when the data source is not
	 * known) and goes to the log with the SQL.
	 */
	public static PreparedStatement prepareStatement(Connection conn, String sql, DBType dbType) throws SQLException {
		// The message string is built even when debug logging is off; logSqlInfo only skips
		// writing it.
		logSqlInfo("Prepare SQL" + (dbType == null ? "" : " (" + dbType + ")") + ": " + sql);
		return conn.prepareStatement(sql);
	}

	public static void logSqlInfo(String info) {
		// The level check keeps the logger from handling a message nobody will see.
		if (log.isDebugEnabled())
			log.debug(info);
	}
}
