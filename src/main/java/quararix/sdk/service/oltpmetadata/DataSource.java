/*
 * Holds the connection settings of one data source behind the IDataSource interface, so the server
 * can read its properties through that interface. The settings cover the user and password, a
 * DBType together with a driver class string, a URL and pool and validation options. Every field
 * is a plain property with a getter and setter and no checks. String fields start as null except
 * alias, and int fields start at 0 until set.
 */
package quararix.sdk.service.oltpmetadata;

import quararix.oltp.IDataSource;
import quararix.util.DBType;

/**
 * 数据源：连接的用户、口令、驱动、URL和连接池设置。服务端按IDataSource读取它的各个属性
 */
public class DataSource implements IDataSource {
	private String id;

	private String name;

	// the server takes an empty alias for none
	private String alias = "";

	private String desc;

	/**
	 * Stored and returned as given. Nothing here encodes it.
	 */
	private String user;

	/**
	 * Kept as plain text in memory and returned unchanged by getPassword.
	 */
	private String password;

	/**
	 * Typed as DBType and set separately from the driver string below. Nothing here keeps the two
	 * consistent.
	 */
	private DBType driverType;

	private String driver;

	private String url;

	/**
	 * Defaults to 0 until set. Nothing here enforces a minimum.
	 */
	private int maxConnection;

	/**
	 * Stored as text and never run here.
	 */
	private String validationQuery;

	/**
	 * Both charset fields are independent strings. No conversion happens in this class.
	 */
	private String dbCharset;

	private String dbToCharset;

	/**
	 * An int that defaults to 0, and any value is accepted.
	 */
	private int transactionIsolation;

	/**
	 * An int that defaults to 0, with no range check here.
	 */
	private int validationQueryMethod;

	private String authenticationType;

	/**
	 * May be null. Nothing here supplies a default quote.
	 */
	private String identifierQuoteString;

	/**
	 * Extra properties held as one unparsed string.
	 */
	private String extendProp;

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
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getDbToCharset() {
		return dbToCharset;
	}

	public void setDbToCharset(String dbToCharset) {
		this.dbToCharset = dbToCharset;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	public void setIdentifierQuoteString(String identifierQuoteString) {
		this.identifierQuoteString = identifierQuoteString;
	}

	public String getExtendProp() {
		return extendProp;
	}

	public void setExtendProp(String extendProp) {
		this.extendProp = extendProp;
	}

	public String getDriverCatalog() {
		return driverCatalog;
	}

	public void setDriverCatalog(String driverCatalog) {
		this.driverCatalog = driverCatalog;
	}
}
