/*
 * Implemented by wrappers that can hand back the underlying JDBC connection.
 */
package quararix.connectionpool;

import java.sql.Connection;

public interface QuararixConnectionProxy {
	public Connection getOriginalConnection();
}
