package quararix.repository;

import quararix.connectionpool.IConnectionInfo;
import quararix.util.DBType;

public interface IRepository {
    /**
     * Connection settings of the repository database, including the pool sizes.
     */
    public DBType getDatabaseType();

    /**
     * 获得驱动类名称
     * 
     * @return 驱动类名称
     */
    String getDriverCatalog();

    /**
     * 获得字符集
     * 
     * @return 字符集
     */
    String getDatabaseEncoding();
    
    /**
     * 获得数据库名
     * 
     * @return String 数据库名
     */
    String getDatabaseName();
    
    /**
     * 获得数据库实例IP地址
     * 
     * @return IP地址
     */
    String getServerName();
    
    /**
     * 用户名
     * 
     * @return 用户名
     */
    String getUsername();
    
    /**
     * 密码
     * 
     * @return 密码
     */
    String getPass();
    
    /**
     * 连接池中的最大连接数
     * 
     * @return 最大连接数
     */
    int getMaxCount();
    
    /**
     * 连接池初始化时产生多少连接
     */
    int getInitCount();

    /**
     * 获得需要执行的验证SQL语句
     * 
     * @return 需要执行的验证SQL语句
     */
    String getValidationQuery();
    /**
     * 获得连接选项，即host,port,dbName等数据库相关信息
     * 
     * @return 连接选项
     */
    IConnectionInfo getConnectionInfo();
    
    /**
     * 验证连接的方式
     * @return 验证连接的方式
     */
    int getValidationQueryMethod();
}
