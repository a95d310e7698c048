/*
 * Read-only description of a data source, declared only as getters. It covers identity, login,
 * driver and URL, charsets, pool size, validation, isolation and identifier quoting, plus extra
 * properties and a driver catalog.
 */
package quararix.oltp;

import quararix.util.DBType;

public interface IDataSource

{
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getUser();

	String getPassword();

	DBType getDriverType();

	String getDriver();

	String getUrl();

	String getDbCharset();

	String getDbToCharset();

	int getMaxConnection();

	String getValidationQuery();

	int getTransactionIsolation();

	int getValidationQueryMethod();

	String getAuthenticationType();

	String getIdentifierQuoteString();

	String getExtendProp();

	String getDriverCatalog();
}
