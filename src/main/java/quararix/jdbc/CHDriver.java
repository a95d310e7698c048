/*
 * Registers a JDBC driver that takes URLs containing ":quararix:ch:" and passes each call to a
 * ClickHouse driver after rewriting the URL. The static block registers a new instance with
 * DriverManager once, when the class is loaded.
 */
package quararix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.yandex.clickhouse.ClickHouseDriver;

public class CHDriver implements Driver {
	/**
	 * Each CHDriver instance has its own delegate, and every call is forwarded to it.
	 */
	private ClickHouseDriver driver = new ClickHouseDriver();
	static{
		try {
			// A registration failure is only logged, so loading the class still succeeds.
			DriverManager.registerDriver(new CHDriver());
		} catch (SQLException e) {
			Logger.getLogger(CHDriver.class).error(e.getMessage(),e);
		}
	}
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		url = replaceURL(url);
		return driver.connect(url,info);
	}

	private String replaceURL(String url) {
		url = url.replaceFirst(":quararix:ch:", ":clickhouse:");
		return url;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(replaceURL(url));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {

		return driver.getPropertyInfo(replaceURL( url), info);
	}

	@Override
	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
