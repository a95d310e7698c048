/*
 * Connection settings kept as plain mutable fields that callers fill with setters before passing
 * the object to ConnectionPool. The getters with no field return fixed values, and each fixed
 * value steers ConnectionPool to a default: a zero isolation, no authentication type and the id as
 * pool name.
 */
package quararix.connectionpool;

import quararix.util.DBType;

/**
 * Connection settings built in code (the repository's, or a connection that DbUtil opens), as the
 * connection pool reads them. What is not set here has no value.
 */
public class DefaultConnectionInfo implements IConnectionInfo {
	/**
	 * Also the pool name; the id "res" makes ConnectionPool treat these settings as the
	 * repository's and keep their pool under that id alone.
	 */
	private String id;
	private String name;
	private String alias;
	private String user;
	private String password;
	private DBType driverType;
	private String driver;
	private String url;
	/**
	 * Zero or less leaves ConnectionPool at its default of 100 connections for the pool.
	 */
	private int maxConnection;
	/**
	 * Null or empty turns off the pool's test of each connection on borrow.
	 */
	private String validationQuery;
	private int validationQueryMethod;
	/**
	 * Passed with the driver class name to DynamicLoadLibManager; if the class is not found there,
	 * ConnectionPool falls back to Class.forName.
	 */
	private String driverCatalog;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return null;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public String getDbCharset() {
		return null;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getTransactionIsolation() {
		// Zero makes ConnectionPool pass -1 to the connection factory, so the driver's own
		// isolation is kept.
		return 0;
	}

	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	public String getAuthenticationType() {
		// Null never equals "DYNAMIC", so ConnectionPool takes getUser and getPassword, not the
		// dynamic pair below, for the pool key and the driver properties.
		return null;
	}

	public String getDynamicUser() {
		return null;
	}

	public String getDynamicPassword() {
		return null;
	}

	/**
	 * The id, as a data source's pool name.
	 */
	public String getPoolName() {
		return id;
	}

	public String getExtendProp() {
		return null;
	}

	public String getDriverCatalog() {
		return driverCatalog;
	}

	public void setDriverCatalog(String driverCatalog) {
		this.driverCatalog = driverCatalog;
	}

	/**
	 * The settings as "[name]=value;" items.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("[id]=").append(id).append(';');
		buff.append("[name]=").append(name).append(';');
		buff.append("[alias]=").append(alias).append(';');
		buff.append("[user]=").append(user).append(';');
		// The password is masked: a set one prints as six asterisks and an unset one as null, so
		// the text never carries it.
		buff.append("[password]=").append(password == null ? null : "******").append(';');
		buff.append("[driverType]=").append(driverType).append(';');
		buff.append("[driver]=").append(driver).append(';');
		buff.append("[url]=").append(url).append(';');
		buff.append("[maxConnection]=").append(maxConnection).append(';');
		buff.append("[validationQuery]=").append(validationQuery).append(';');
		buff.append("[validationQueryMethod]=").append(validationQueryMethod).append(';');
		buff.append("[driverCatalog]=").append(driverCatalog).append(';');
		return buff.toString();
	}
}
