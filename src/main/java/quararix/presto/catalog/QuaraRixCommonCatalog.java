/*
 * Catalog bean for the generic connectors. The DataSource constructor copies the connection
 * settings and picks a connector name from the driver type. toJson then writes each field under
 * its annotated key, such as "connection-url". The validate-sql, password and identifier-quote
 * getters turn null or empty into "", so those three keys carry a string rather than null.
 */
package quararix.presto.catalog;

import quararix.freequery.repository.DataSource;
import quararix.presto.PrestoHttpUtil;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * smartbix数据源的拼接json内部类
 */
public class QuaraRixCommonCatalog extends BaseCatalog {
	/** 数据库连接url */
	private String connectionUrl;
	/** 连接用户名 */
	private String connectionUser;
	/** 连接密码 */
	private String connectionPassword;
	/** 引号 例：MySQL`` */
	private String connectionIdentifierQuote;
	/** 驱动名称 例：MySQL驱动为com.mysql.jdbc.Driver */
	private String connectionDriver;
	/** 连接 数据源数据库类型*/
	private String dbtype;
	/** 最大连接数*/
	private Integer maxConnect;
	/** 验证sql语句 */
	private String validetSql;

	/**
	 * The default connector is the generic "smartbix"; the DataSource constructor sets the name
	 * again for each type.
	 */
	public QuaraRixCommonCatalog() {
		this.setConnectorName("smartbix");
	}
	/**
	 * 构造时使用datasource信息生成json
	 * @param ds
	 */
	public QuaraRixCommonCatalog(DataSource ds) {
		setCatalogName(PrestoHttpUtil.getCatalogName(ds.getName()));
		setConnectionDriver(ds.getDriver());
		setConnectionIdentifierQuote(ds.getIdentifierQuoteString());
		setConnectionPassword(ds.getPassword());
		setConnectionUrl(ds.getUrl());
		setConnectionUser(ds.getUser());
		// The driver type must be non-null, because toString is called on it and it drives the
		// connector choice below.
		setDbtype(ds.getDriverType().toString());
		setMaxConnect(ds.getMaxConnection());
		setValidetSql(ds.getValidationQuery());
		// The Hive-like check runs first and includes SPARK_SQL, so Spark SQL is split out inside
		// it: HADOOP_HIVE_V1 gives "smartbixHadoopHive", while SPARK_SQL gives "smartbixSparkSql".
		if (PrestoHttpUtil.isHadoopHive(ds.getDriverType())) {
			if (ds.getDriverType() == DBType.SPARK_SQL) {
				this.setConnectorName("smartbixSparkSql");
			} else {
				this.setConnectorName("smartbixHadoopHive");
			}
		} else if (ds.getDriverType() == DBType.CLICK_HOUSE) {
			this.setConnectorName("smartbixClickHouse");
		} else if (ds.getDriverType() == DBType.IMPALA) {
			this.setConnectorName("smartbixImpala");
		} else if(ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT) {
			this.setConnectorName("smartbixMysql");
		} else if (ds.getDriverType() == DBType.INFORMIX) {
			this.setConnectorName("smartbixInformix");
		}  else if (ds.getDriverType() == DBType.POSTGRESQL || ds.getDriverType() == DBType.GAUSSDB) {
			this.setConnectorName("smartbixPostgresql");
		} else if (ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12) {
			this.setConnectorName("smartbixTeradata");
		} else {
			// Any type not matched above falls back to the generic connector.
			this.setConnectorName("smartbix");
		}
	}
	
	@JsonProperty("validate-sql")
	public String getValidetSql() {
		// Null or empty becomes "", so the JSON carries an empty validation query.
		if (StringUtil.isNullOrEmpty(validetSql)) {
			return "";
		}
		return validetSql;
	}
	public void setValidetSql(String validetSql) {
		this.validetSql = validetSql;
	}
	
	@JsonProperty("max-connection")
	public Integer getMaxConnect() {
		return maxConnect;
	}

	public void setMaxConnect(Integer maxConnect) {
		this.maxConnect = maxConnect;
	}

	@JsonProperty("connection-dbtype")
	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	@JsonProperty("connection-url")
	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}
 
	@JsonProperty("connection-user")
	public String getConnectionUser() {
		return connectionUser;
	}

	public void setConnectionUser(String connectionUser) {
		this.connectionUser = connectionUser;
	}

	@JsonProperty("connection-password")
	public String getConnectionPassword() {
		// A missing password is emitted as "", the same empty default that reloadPrestoDriverUri
		// uses.
		if (StringUtil.isNullOrEmpty(connectionPassword)) {
			return "";
		}
		return connectionPassword;
	}

	public void setConnectionPassword(String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}

	@JsonProperty("connection-identifier-quote")
	public String getConnectionIdentifierQuote() {
		if (StringUtil.isNullOrEmpty(connectionIdentifierQuote)) {
			return "";
		}
		return connectionIdentifierQuote;
	}

	public void setConnectionIdentifierQuote(String connectionIdentifierQuote) {
		this.connectionIdentifierQuote = connectionIdentifierQuote;
	}

	@JsonProperty("connection-driver")
	public String getConnectionDriver() {
		return connectionDriver;
	}

	public void setConnectionDriver(String connectionDriver) {
		this.connectionDriver = connectionDriver;
	}
}
