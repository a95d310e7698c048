package quararix.connectionpool;

import quararix.util.DBType;

/**
 * Connection settings of one data source, as read by the connection pool.
 */
public interface IConnectionInfo {
    /**
     * 获取连接对应的数据源Id
     * 
     * @return dataSourceId
     */
    public String getId();

    /**
     * 获取连接名称
     * 
     * @return name
     */
    public String getName();

    /**
     * 获取连接别名
     * 
     * @return alias
     */
    public String getAlias();

    /**
     * 获取连接描述
     * 
     * @return desc
     */
    public String getDesc();

    /**
     * 获取连接用户名
     * 
     * @return user
     */
    public String getUser();

    /**
     * 获取连接密码
     * 
     * @return password
     */
    public String getPassword();
    
    /**
     * The only setter here, so the password can be replaced after the info is built.
     */
    public void setPassword(String password);

    /**
     * 获取连接类型
     * 
     * @return DBType
     */
    public DBType getDriverType();

    /**
     * 获取连接驱动名称
     * 
     * @return driver
     */
    public String getDriver();

    /**
     * 获取连接URL
     * 
     * @return URL
     */
    public String getUrl();

    /**
     * 获取最大打开连接数
     * 
     * @return maxConnection
     */
    public int getMaxConnection();

    /**
     * 获取连接字符集
     * 
     * @return charset
     */
    public String getDbCharset();

    /**
     * 获取校验SQL
     * 
     * @return sql
     */
    public String getValidationQuery();

    /**
     * 获取事务级别
     * 
     * @return int
     */
    public int getTransactionIsolation();

    /**
     * 获取校验SQL的访问方式
     * 
     * @return int
     */
    public int getValidationQueryMethod();

    /**
     * 获取认证方式
     * 
     * @return authenticationType
     */
    public String getAuthenticationType();

    /**
     * 获取动态用户名
     * 
     * @return dynamicUser
     */
    public String getDynamicUser();

    /**
     * 获取动态密码
     * 
     * @return dynamicPassword
     */
    public String getDynamicPassword();

    /**
     * 获取连接池名称
     * 
     * @return poolName
     */
    public String getPoolName();
    
    /**
     * 获取数据源扩展属性
     * 
     * @return extendProp
     */
    public String getExtendProp();
    /**
     * 获取驱动目录
     * 
     * @return driverCatalog
     */
    public String getDriverCatalog();
}
