package quararix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The JDBC driver of the script data sources, whose queries are scripts: a URL
 * jdbc:quararix:mongo:host:port/database opens a MongoDB database (MongoConnection).
 */
public class ScriptDriver implements Driver {
	private static final String MONGO_PREFIX = "jdbc:quararix:mongo:";

	static {
		try {
			DriverManager.registerDriver(new ScriptDriver());
		} catch (SQLException e) {
			Logger.getLogger(ScriptDriver.class).error(e.getMessage(), e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return new MongoConnection(url, info == null ? new Properties() : info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(MONGO_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
