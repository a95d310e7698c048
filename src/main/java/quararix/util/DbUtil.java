/*
 * Builds and releases JDBC connections and maps database types, driver settings and SQL type codes
 * to one another. The seven-argument getConnection parses a type name into DBType and passes it to
 * translateDriverInfo, which returns a [driver class, URL] pair. It then wraps that pair, the
 * credentials and a fresh id in a DefaultConnectionInfo and asks the ConnectionPool singleton for
 * a connection. translateDriverInfo first detects IPv6 addresses with isIPv6 and fills a missing
 * port from getDefaultPort before building the URL for each type. closeDBObject commits any open
 * transaction before closing; the other methods map java.sql.Types codes to names or ValueType and
 * look up identifier quotes in a static table.
 */
package quararix.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import quararix.DynamicLoadLibManager;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;

/**
 * 数据库工具类。
 *
 */
public class DbUtil {
	public static Connection getRepoConnection() throws Exception {
		// Looks the connection up in the pool by the fixed name "res" instead of building a
		// DefaultConnectionInfo, so it uses whatever the pool has registered under that name.
		return ConnectionPool.getInstance().getConnection("res");
	}

    /**
	 * 创建数据库连接。
	 * 
	 * 
	 * @param driver
	 * @param url
	 * @param dbUser
	 * @param dbPass
	 * @param connName
	 * @return
	 * @throws Exception 
	 */
	public static Connection getConnection(String driver, String url, String dbUser, String dbPass, String connName) throws Exception {
		DefaultConnectionInfo connectionInfo = new DefaultConnectionInfo();
		// A new id is generated on every call, so two calls with the same driver, URL and user
		// still hand the pool two distinct connection-info objects.
		connectionInfo.setId(UUIDGenerator.generate());
		connectionInfo.setName(connName);
		connectionInfo.setDriver(driver);
		connectionInfo.setUrl(url);
		connectionInfo.setUser(dbUser);
		connectionInfo.setPassword(dbPass);
		return ConnectionPool.getInstance().getConnection(connectionInfo);
	}

	/**
	 * 创建数据库连接。
	 * 
     * @param dbType
     * @param driverCatalog
     * @param dbServer
     * @param dbName
     * @param dbUser
     * @param dbPass
     * @param connName
     * @return
     * @throws Exception 
     */
    public static Connection getConnection(String dbType, String driverCatalog, String dbServer, String dbName, String dbUser, String dbPass, String connName) throws Exception {
        //TODO 考虑有的驱动不需要dbServer，取有效值作用与否。
        DBType driverType = null;
        try{
            // Names are matched case-insensitively, so "mysql" and "MySql" both give DBType.MYSQL.
            // A null dbType makes toUpperCase throw, and the catch below turns that into a null
            // result as well.
            driverType = DBType.valueOf(dbType.toUpperCase());
        }
        catch(Exception ex){
            // An unknown type name returns null instead of throwing, so callers must null-check
            // the connection.
            return null;
        }
        String[] drvInfo = translateDriverInfo(driverType, driverCatalog, dbServer, dbName);
        if(drvInfo == null) return null;
		DefaultConnectionInfo connectionInfo = new DefaultConnectionInfo();
		connectionInfo.setId(UUIDGenerator.generate());
		connectionInfo.setName(connName);
		connectionInfo.setDriverType(driverType);
		connectionInfo.setDriver(drvInfo[0]);
		connectionInfo.setUrl(drvInfo[1]);
		connectionInfo.setUser(dbUser);
		connectionInfo.setPassword(dbPass);
		return ConnectionPool.getInstance().getConnection(connectionInfo);
    }
    
    public static String[] translateDriverInfo(DBType dbType, String driverCatalog, String serverName, String dbName) {
    	// Passing a null encoding lets the SYBASE, MYSQL/INFOBRIGHT and TERADATA branches fall
    	// back to their built-in default charsets.
    	return translateDriverInfo(dbType, driverCatalog, serverName, dbName, null);
    }
	/**
     * 
     * @param dbType
     * @param driverCatalog
     * @param serverName
     * @param dbName
     * @param dbEncoding
     * @return [driverName, url]
     */
    public static String[] translateDriverInfo(DBType dbType, String driverCatalog, String serverName, String dbName, String dbEncoding) {
        // Index 0 holds the driver class name and index 1 the URL. The switch has no default, so a
        // type with no case (for example GAUSSDB) returns an array whose two slots are both null.
        String[] result = new String[2];
        //ipv6相关判断
        boolean isIPv6 = isIPv6(serverName);
        String ipv6Addr = null;
        String ipv6Port = null;
        // Only IPv6 input is split into address and port here; other server names are used
        // unchanged, with any ":port" suffix kept.
        if(isIPv6){
            //[0:0:0:0:0:0:0:1]:1433
        	//0:0:0:0:0:0:0:1
            int p1 = serverName.indexOf('[');
            int p2 = serverName.indexOf(']');
            // This needs at least two characters between the brackets. For
            // "[0:0:0:0:0:0:0:1]:1433", p1 is 0 and p2 is 16, so the address is "0:0:0:0:0:0:0:1".
            // The first colon after the bracket is at 17, which gives the port "1433".
            if (p1 > -1 && p2 > p1 + 2) {
                ipv6Addr = serverName.substring(p1 + 1, p2).trim();
                int p3 = serverName.indexOf(':', p2);
                if (p3 > -1) {
                    ipv6Port = serverName.substring(p3 + 1).trim();
                }
            }
            else {
                //0:0:0:0:0:0:0:1
            	ipv6Addr = serverName;
            }
            // This covers a bare address and a bracketed one with no ":port". getDefaultPort
            // returns null for types it does not list.
            if(StringUtil.isNullOrEmpty(ipv6Port)) {
                ipv6Port = getDefaultPort(dbType);                
            }
        }
        switch (dbType) {
            case DB2_400:
            case DB2:
                // 默认使用portable driver
                result[0] = "COM.ibm.db2.jdbc.net.DB2Driver";
                result[1] = "jdbc:db2://" + serverName + "/" + dbName;
                break;
            case DB2_V9:
                result[0] = "com.ibm.db2.jcc.DB2Driver";
                if(isIPv6){
                    result[1] = "jdbc:db2://[" + ipv6Addr + "]:" + ipv6Port + "/" + dbName + ":deferPrepares=false;";
                }
                else {
                    if (serverName.indexOf(":") == -1) {//没有指定端口号，则给它一个默认的
                        result[1] = "jdbc:db2://" + serverName + ":50000" + "/" + dbName + ":deferPrepares=false;";
                    }
                    else {
                        result[1] = "jdbc:db2://" + serverName + "/" + dbName + ":deferPrepares=false;";
                    }
                }
                break;
            case MSSQL:
                result[0] = "net.sourceforge.jtds.jdbc.Driver";
                if(isIPv6){
                    result[1] = "jdbc:jtds:sqlserver://[" + ipv6Addr + "]:" + ipv6Port + ";databaseName=" + dbName;
                }
                else {
                    if (serverName.indexOf(":") == -1) {
                        result[1] = "jdbc:jtds:sqlserver://" + serverName + ":1433;databaseName=" + dbName;
                    }
                    else {
                        result[1] = "jdbc:jtds:sqlserver://" + serverName + ";databaseName=" + dbName;
                    }
                }
                break;
            case ORACLE:
                result[0] = "oracle.jdbc.driver.OracleDriver";
                // A name that does not start with "/" is treated as a SID and joined with ":", for
                // example "orcl" gives "@dbhost:1521:orcl". A name like "/svc" is appended as-is
                // and gives "@dbhost:1521/svc". IPv6 input skips the prefix because the name goes
                // into SERVICE_NAME.
                if(!dbName.startsWith("/") && !isIPv6) {
                    dbName = ":" + dbName;
                }
                // A server string containing "(" is taken as a complete connect descriptor and
                // used as the whole URL, so dbName is ignored in this case.
                if(serverName.indexOf("(") != -1) {
                	result[1] = "jdbc:oracle:thin:@" + serverName;
                }
                else if(isIPv6){
                    result[1] = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=[" + ipv6Addr + "])(PORT=" + ipv6Port + "))(CONNECT_DATA=(SERVICE_NAME=" + dbName + ")))";
                }
                else {
                    if (serverName.indexOf(":") == -1) {
                        result[1] = "jdbc:oracle:thin:@" + serverName + ":1521" + dbName;
                    }
                    else {
                        result[1] = "jdbc:oracle:thin:@" + serverName + dbName;
                    }
                }
                break;
            case ORACLE_OCI:
                result[0] = "oracle.jdbc.driver.OracleDriver";
                result[1] = "jdbc:oracle:oci:@" + serverName;
                break;
            case INFORMIX:
                result[0] = "com.informix.jdbc.IfxDriver";
                // The server name is used unchanged as the full URL; dbName is not used.
                result[1] = serverName;
                break;
            case SYBASE:
                result[0] = "net.sourceforge.jtds.jdbc.Driver";
                if(dbEncoding == null){
                	dbEncoding = "cp936";
                }
                if(isIPv6){
                    result[1] = "jdbc:jtds:sybase://[" + ipv6Addr + "]:" + ipv6Port + ";databaseName=" + dbName + ";CHARSET=" + dbEncoding;
                }
                else {
                    if (serverName.indexOf(":") == -1) {
                        result[1] = "jdbc:jtds:sybase://" + serverName + ":5000;databaseName=" + dbName + ";CHARSET=" + dbEncoding;
                    }
                    else {
                        result[1] = "jdbc:jtds:sybase://" + serverName + ";databaseName=" + dbName + ";CHARSET=" + dbEncoding;
                    }
                }
                break;
            case MYSQL:
            case INFOBRIGHT:
                result[0] = "com.mysql.jdbc.Driver";
                if(dbEncoding == null){
                	dbEncoding = "GBK";
                }
                //此处的dbName有可能是这样的：serverName/d_270?zeroDateTimeBehavior=convertToNull&a=b
                //这样内部拼字符串的时候需要确认问号存在，按需要加'?'
                Map<String, String> props = new HashMap<String, String>();
                // For "d_270?zeroDateTimeBehavior=convertToNull&a=b", the base becomes "d_270" and
                // the map gets zeroDateTimeBehavior=convertToNull and a=b.
                int index = dbName.indexOf('?');
                StringBuilder buff = new StringBuilder();
                if(index >= 0) {
                	buff.append(dbName, 0, index);
                	String[] propList = dbName.substring(index+1).split("&");
                	for(String prop : propList) {
                		index = prop.indexOf('=');
                		props.put(prop.substring(0, index), prop.substring(index + 1));
                	}
                }
                else {
                	buff.append(dbName);
                }
                // Each default below is added only when the caller's query string did not already
                // set that key, so values passed in through dbName win.
                if(!props.containsKey("useServerPrepStmts")) {
                	props.put("useServerPrepStmts", "true");
                }
                if(!props.containsKey("useOldAliasMetadataBehavior")) {
                	props.put("useOldAliasMetadataBehavior", "true");
                }
                if(!props.containsKey("autoReconnect")) {
                	props.put("autoReconnect", "true");
                }
                if(!props.containsKey("useUnicode")) {
                	props.put("useUnicode", "true");
                }
                if(!props.containsKey("characterEncoding")) {
                	props.put("characterEncoding", dbEncoding);
                }
                // The prop string of the enum constant turns on load-balancing options. The same
                // flag picks the loadbalance URL scheme further down.
                if(dbType.getProp() != null && dbType.getProp().contains("mysqlCluster=true")) {
                	props.put("roundRobinLoadBalance", "true");
                	props.put("failOverReadOnly", "false");
                }
                Class<Driver> clazz = null;
                try {
					// The driver class is first looked up through the dynamic library manager
					// under driverCatalog. If that fails, a static classLoader field read by
					// reflection is tried, and then the default loader. If every attempt fails,
					// clazz stays null and newInstance below throws into the catch.
					clazz = (Class<Driver>) DynamicLoadLibManager.loadClass(driverCatalog, result[0]);
				} catch (ClassNotFoundException ex) {
					//拿到driver以查询zeroDateTimeBehavior的property信息
					try {
						ClassLoader clzLoader = (ClassLoader) Class.forName("quararix.repository.DAOModule").getDeclaredField("classLoader").get(null);
						clazz = clzLoader == null ? (Class<Driver>) Class.forName(result[0]) : (Class<Driver>) clzLoader.loadClass(result[0]); 
					} catch(Exception ex1) {
					}                    
                }
                try {
                	Driver driver = clazz.newInstance();
                    // The driver is only asked which zeroDateTimeBehavior values it accepts; the
                    // fixed URL serves as the probe and no connection is opened.
                    DriverPropertyInfo[] infos = driver.getPropertyInfo("jdbc:mysql://localhost/test", null);
                    for(DriverPropertyInfo info : infos) {
                    	if(info.name.equals("zeroDateTimeBehavior")) {
                    		String[] choices = info.choices;
                    		for(String choice : choices) {
                    			if(choice.equals("convertToNull") || choice.equals("CONVERT_TO_NULL")) {
                    				// The first accepted spelling overwrites any
                    				// zeroDateTimeBehavior value taken from dbName, because the
                    				// driver's own choice decides the form used.
                    				props.put("zeroDateTimeBehavior", choice);
                    				break;
                    			}
                    		}
                    		break;
                    	}
                    }
                } catch(Exception ex) {
					//在MYSQL8.0上，这个会出异常，需要设置一个choice
					if(dbType.getProp() != null && dbType.getProp().contains("mysql8=true")) {
						// When probing throws, only types whose prop contains "mysql8=true" get
						// the upper-case value; other types get no zeroDateTimeBehavior unless
						// dbName supplied one.
						props.put("zeroDateTimeBehavior", "CONVERT_TO_NULL");
					} 
				}
                
                // The map always holds at least the five defaults added above, so the loop always
                // leaves a trailing '&' that setLength then removes. HashMap iteration means the
                // order of the parameters is not fixed.
                buff.append('?');
                for(Map.Entry<String, String> e : props.entrySet()) {
                	buff.append(e.getKey()).append('=').append(e.getValue()).append('&');
                }
                buff.setLength(buff.length()-1);
                String mysqlDbName = buff.toString();             
                boolean isCluster = (dbType.getProp() != null) && dbType.getProp().contains("mysqlCluster=true");	//使用MySQL DB的Cluster
                if(isIPv6){
                	if(isCluster)
                    result[1] = "jdbc:mysql:loadbalance://address=(protocol=tcp)(host=" + ipv6Addr + ")(port=" + ipv6Port + ")/" + mysqlDbName;                	
                	else
                    result[1] = "jdbc:mysql://address=(protocol=tcp)(host=" + ipv6Addr + ")(port=" + ipv6Port + ")/" + mysqlDbName;
                }
                else {
                	if (isCluster)
                	result[1] = "jdbc:mysql:loadbalance://" + serverName + "/" + mysqlDbName;
                	else 
                    result[1] = "jdbc:mysql://" + serverName + "/" + mysqlDbName;
                }
                break;
            case VERTICA:
                result[0] = "com.vertica.jdbc.Driver";
                // The server name is used as-is, with no default port added.
                result[1] = "jdbc:vertica://" + serverName + "/" + dbName;
                break;
            case CLICK_HOUSE:
            	result[0] = "quararix.jdbc.CHDriver";
            	//TODO IPv6
            	result[1] = "jdbc:quararix:ch://" + serverName + "/" + dbName;
            	break;
            case HSQL:
                result[0] = "org.hsqldb.jdbcDriver";
                // Only dbName goes into the URL; the server name is not used for this type.
                result[1] = "jdbc:hsqldb:" + dbName;
                break;
            case TERADATA:
            	if(dbEncoding == null){
                	dbEncoding = "gbk";
                }
                result[0] = "com.ncr.teradata.TeraDriver";
                // The database name and the LOB and charset options are joined with commas after
                // "/DataBase=". The charset defaults to "gbk" when dbEncoding is null.
                result[1] = "jdbc:teradata://" + serverName + "/DataBase=" + dbName + ",LOB_SUPPORT=off,client_charset=" + dbEncoding;
                break;
            case TERADATA_V12:
            	if(dbEncoding == null){
                	dbEncoding = "gbk";
                }
                result[0] = "com.teradata.jdbc.TeraDriver";
                result[1] = "jdbc:teradata://" + serverName + "/DataBase=" + dbName + ",LOB_SUPPORT=off,client_charset=" + dbEncoding;
                break;
            case POSTGRESQL:
            case GREENPLUM:
                result[0] = "org.postgresql.Driver";
                if(isIPv6){
                    result[1] = "jdbc:postgresql://[" + ipv6Addr + "]:" + ipv6Port + "/" + dbName;
                }
                else {
                    if (serverName.indexOf(":") == -1) {
                        result[1] = "jdbc:postgresql://" + serverName + ":5432" + "/" + dbName;
                    }
                    else {
                        result[1] = "jdbc:postgresql://" + serverName + "/" + dbName;
                    }
                }
                break;
            case ODBC:
            case ACCESS:
            case EXCEL:
                result[0] = "sun.jdbc.odbc.JdbcOdbcDriver";
                // The server name is passed through as the complete URL, which the ODBC bridge
                // driver then interprets.
                result[1] = serverName;
                break;
            case KINGBASE:
                result[0] = "com.kingbase.Driver";
                result[1] = "jdbc:kingbase://"+serverName+"/"+dbName;
                break;
            case KINGBASE_V8:
                result[0] = "com.kingbase8.Driver";
                result[1] = "jdbc:kingbase8://"+serverName+"/"+dbName;
                break;
            case DAMENG:
            	// A single DAMENG type selects between two drivers through its prop string;
            	// DAMENG_V6 below always uses the older one.
            	boolean isDameng6 =  (dbType.getProp() != null) && dbType.getProp().contains("dameng6=true");
            	if(isDameng6) {
            		result[0] = "dm6.jdbc.driver.DmDriver";
            		result[1] = "jdbc:dm6://"+serverName +"/"+dbName;
            	}else{
            		result[0] = "dm.jdbc.driver.DmDriver";
            		result[1] = "jdbc:dm://"+serverName+"/"+dbName;
            	}
            	break;
            case DAMENG_V6:
            	result[0] = "dm6.jdbc.driver.DmDriver";
                result[1] = "jdbc:dm6://"+serverName +"/"+dbName;
            	break;
            case H2:
                result[0] = "org.h2.Driver";
                //需要支持多线程
                String url = "jdbc:h2:tcp://" + serverName + "/" + dbName;
                //有可能被设置过参数，所以这里并不做严格核查
                //不要全部转大写会容易两段字符串相等，因为dbName可能存在大小写敏感（文件名）
                if(!dbName.toUpperCase().contains(";MULTI_THREADED")) {
                	url += ";MULTI_THREADED=1";
                }
                if(!dbName.toUpperCase().contains(";DB_CLOSE_DELAY")) {
                	url += ";DB_CLOSE_DELAY=-1";
                }
                if(!dbName.toUpperCase().contains(";CACHE_SIZE")) {
                	url += ";CACHE_SIZE=512000";
                }
                result[1] = url;
                break;
            case SHENTONG:
                result[0] = "com.oscar.Driver";
                result[1] = "jdbc:oscar://"+serverName+"/"+dbName;
                break;
            case GBASE8T:
            case GBASE8S_V84:
            	result[0] = "com.informix.jdbc.IfxDriver";
            	result[1] = "jdbc:informix-sqli://"+serverName+"/"+dbName;
            	break;
        }
        return result;
	}

	//取设置值的默认port
    private static String getDefaultPort(DBType dbType) {
        String result = null;
        switch(dbType){
	        case DB2_V9:
	            result = "50000";
	            break;
	        case MSSQL:
	            result = "1433";
	            break;
	        case ORACLE:
	            result = "1521";
	            break;
	        case SYBASE:
	            result = "5000";
	            break;
	        case MYSQL:
	        case INFOBRIGHT:
	            result = "3306";
	            break;
	        case POSTGRESQL:
	        case GREENPLUM:
	            result = "5432";
	            break;
            case GAUSSDB:
                result = "25308";
                break;
        }
        return result;
    }

    private static boolean isIPv6(String serverAddr) {
        // A null address counts as not IPv6, so callers still reach their own null handling in the
        // switch.
        if (serverAddr == null) return false;
        // Any bracket pair counts as IPv6. This matches the bracketed form that
        // translateDriverInfo then splits into address and port.
        if(serverAddr.contains("[") && serverAddr.contains("]")) {
            return true;
        }
        //含有两个及以上冒号时视为IPv6地址，避免把普通地址的端口冒号误判
        int ch = 58;
        int p = serverAddr.indexOf(ch);
        if(p == -1) return false;
        // A second occurrence of ch after the first makes it IPv6. A "host:port" with one colon
        // returns false, while "fe80::1" returns true.
        p = serverAddr.indexOf(ch, p+1);
        return p > -1;
    }

    /**
     * 
     * @param rs
     * @param stat
     * @param dbConn
     */
    public static void closeDBObject(ResultSet rs, Statement stat, Connection dbConn)
    {
        // Each resource is closed in its own try, so a failure closing the result set still lets
        // the statement and the connection be closed.
        try
        {

            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
        catch (SQLException e)
        {
        }

        try
        {
            if (stat != null)
            {
                stat.close();
                stat = null;
            }
        }
        catch (SQLException e)
        {
        }

        try
        {
            if (dbConn != null)
            {
                //如果连接支持事务，则应该将之前的状态恢复为autocommit，提交之前的执行事务。
                try{
                    // If autocommit is off, pending work is committed and autocommit restored
                    // before close. An SQLException here is swallowed so that close still runs.
                    if(supportsTransactions(dbConn)){
                        if(!dbConn.getAutoCommit()){
                            dbConn.commit();//是否需要 FIXME
                            dbConn.setAutoCommit(true);
                        }
                    }
                }
                catch(SQLException e){
                    //TODO 写日志
                }
                
                // Any exception from close is swallowed, so callers never see a failure from this
                // method.
                dbConn.close();
                dbConn = null;

            }
        }
        catch (Exception e)
        {
        }

    }
    
    /**
     * 获取type名称。
     * 
     * @param sqlType
     * @return
     */
	public static String getSqlTypeName(int sqlType) {
		String typeName;
		// NVARCHAR and VARCHAR share the name "VARCHAR". Codes not listed, such as Types.ARRAY or
		// Types.NCHAR, give "UNKNOWN".
		switch (sqlType) {
			case Types.BIT:
				typeName = "BIT";
				break;
			case Types.TINYINT:
				typeName = "TINYINT";
				break;
			case Types.SMALLINT:
				typeName = "SMALLINT";
				break;
			case Types.INTEGER:
				typeName = "INTEGER";
				break;
			case Types.BIGINT:
				typeName = "BIGINT";
				break;
			case Types.FLOAT:
				typeName = "FLOAT";
				break;
			case Types.REAL:
				typeName = "REAL";
				break;
			case Types.DOUBLE:
				typeName = "DOUBLE";
				break;
			case Types.DECIMAL:
				typeName = "DECIMAL";
				break;
			case Types.NUMERIC:
				typeName = "NUMERIC";
				break;
			case Types.CHAR:
				typeName = "CHAR";
				break;
			case Types.NVARCHAR:
			case Types.VARCHAR:
				typeName = "VARCHAR";
				break;
			case Types.LONGVARCHAR:
				typeName = "LONGVARCHAR";
				break;
			case Types.BINARY:
				typeName = "BINARY";
				break;
			case Types.VARBINARY:
				typeName = "VARBINARY";
				break;
			case Types.LONGVARBINARY:
				typeName = "LONGVARBINARY";
				break;
			case Types.DATE:
				typeName = "DATE";
				break;
			case Types.TIME:
				typeName = "TIME";
				break;
			case Types.TIMESTAMP:
				typeName = "TIMESTAMP";
				break;
			case Types.BLOB:
				typeName = "BLOB";
				break;
			case Types.CLOB:
				typeName = "CLOB";
				break;
			default:
				typeName = "UNKNOWN";
				break;
		}
		return typeName;
	}

	
	/**
	 * 通过sqlType转成ValueType。
	 * 
	 * @param sqlType
	 * @param rs
	 * @return 
	 * @throws SQLException 
	 */
	public static ValueType getValueType(int sqlType, ResultSet rs) throws SQLException {
		ValueType result;
		// Types.BIGINT is mapped to DOUBLE along with the floating types, not to INTEGER.
		switch (sqlType) {
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				result = ValueType.DOUBLE;
				break;
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				result = ValueType.INTEGER;
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				try {
					// The rs is read as a column-metadata row with DECIMAL_DIGITS and COLUMN_SIZE.
					// DECIMAL(8,0) gives INTEGER, while DECIMAL(12,0) or DECIMAL(8,2) gives
					// DOUBLE. A null rs or a read error also yields DOUBLE.
					if(rs != null && rs.getInt("DECIMAL_DIGITS") == 0 && rs.getInt("COLUMN_SIZE") < 10) {
						result = ValueType.INTEGER;
					}
					else {
						result = ValueType.DOUBLE;
					}
				} catch (Exception e) {
					result = ValueType.DOUBLE;
				}
				break;
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				result = ValueType.STRING;
				break;
			case Types.OTHER:
				// UNKNOWN is kept when rs is null or has no TYPE_NAME column; only an nvarchar or
				// nvarchar2 type name upgrades it to STRING.
				result = ValueType.UNKNOWN;
				try {
					String typeName = rs.getString("TYPE_NAME");
					//nvarchar is a String, Not a Array
					if("nvarchar".equalsIgnoreCase(typeName) || "nvarchar2".equalsIgnoreCase(typeName)) {
						result = ValueType.STRING;
					}
				} catch(Exception e) {
					//NOP
				}
				break;
			case Types.CLOB:
			case Types.LONGVARCHAR:
				result = ValueType.ASCII;
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				result = ValueType.BINARY;
				break;
			case Types.TIME:
				result = ValueType.TIME;
				break;
			case Types.DATE:
				result = ValueType.DATE;
				break;
			case Types.TIMESTAMP:
				result = ValueType.DATETIME;
				break;
			case Types.ARRAY:
				result = ValueType.ARRAY;
				break;
			case Types.LONGNVARCHAR:
				//presto上longnvarchar是String，但是在oracle上是Reader，不同驱动支持的Type也不一样
				try {
					if(rs != null && rs.getMetaData() != null) {
						// The driver is identified by the class name of the result set metadata. A
						// name containing "presto" gives STRING; any other name, missing metadata
						// or an exception gives ASCII.
						if (rs.getMetaData().getClass().getName().toLowerCase().indexOf("presto") != -1)
							result = ValueType.STRING;
						else
							result = ValueType.ASCII;
					}
					else {
							result = ValueType.ASCII;
					}
				} catch (Exception e) {
					result = ValueType.ASCII;
				}
				break;
			default:
				result = ValueType.UNKNOWN;
				break;
		}
		return result;
	}
	
	/**
	 * A static table mapping each database type to its identifier quote character; it is filled
	 * once in the static block below.
	 */
	private static Map<DBType, String> quotes = new HashMap<DBType, String>();
	static {
		quotes.put(DBType.ORACLE, "\"");
		quotes.put(DBType.ORACLE_OCI, "\"");
		quotes.put(DBType.DB2, "\"");
		quotes.put(DBType.DB2_V9, "\"");
		quotes.put(DBType.DB2_400, "\"");
		quotes.put(DBType.MSSQL, "\"");
		quotes.put(DBType.KINGBASE, "\"");
		quotes.put(DBType.KINGBASE_V8, "\"");
		quotes.put(DBType.KINGBASEANALYTICS, "\"");
		quotes.put(DBType.JDBC4OLAP, "\"");
		quotes.put(DBType.HANA, "\"");
		quotes.put(DBType.CLICK_HOUSE, "`");
		quotes.put(DBType.POSTGRESQL, "\"");
		quotes.put(DBType.GREENPLUM, "\"");
        quotes.put(DBType.GAUSSDB, "\"");
		quotes.put(DBType.VERTICA, "\"");
		quotes.put(DBType.TERADATA, "\"");
		quotes.put(DBType.TERADATA_V12, "\"");
		quotes.put(DBType.TIMESTEN, "\"");
		quotes.put(DBType.PRESTO, "\"");
		quotes.put(DBType.MYSQL, "`");
		quotes.put(DBType.OBASE, "`");
		quotes.put(DBType.INFOBRIGHT, "`");
		quotes.put(DBType.HADOOP_HIVE, "`");
		quotes.put(DBType.HADOOP_HIVE_V1, "`");
		quotes.put(DBType.XINGHUAN, "`");
		quotes.put(DBType.SPARK_SQL, "`");
		quotes.put(DBType.ALIYUN_ANALYTIC_DB, "`");
		quotes.put(DBType.ALIYUN_MAX_COMPUTE, "`");
	}
	
	public static String getIdentifierQuote(DBType dbType) {
		String quote = quotes.get(dbType);
		// Types absent from the table get an empty string, so callers can always concatenate the
		// result without a null check.
		return quote == null ? "" : quote;
	}
	
	public static Map<DBType, String> getIdentifierQuotes() {
		// Returns the shared static map itself, not a copy.
		return quotes;
	}
	
	/**
	 * 判断一个连接是否支持事务。
	 * 
	 * @param conn
	 * @return
	 */
	public static boolean supportsTransactions(Connection conn) {
		boolean supports = false;
		if(conn != null) {
			try {
				// A null connection or a metadata failure both report false, which makes
				// closeDBObject skip its commit step.
				supports = conn.getMetaData().supportsTransactions();
			} catch(SQLException e) {
				//NOP
			}
		}
		return supports;
	}
	/**
	 * 判断一个连接是否支持批量更新
	 * @param conn
	 * @return
	 */
	public static boolean supportsBatchUpdates(Connection conn) {
		boolean supports = false;
		if(conn != null) {
			try {
                // Drivers whose name contains "clickhouse" are always reported as unable to batch,
                // whatever their metadata says. Other drivers answer through supportsBatchUpdates.
                if (!conn.getMetaData().getDriverName().contains("clickhouse")){
                    supports = conn.getMetaData().supportsBatchUpdates();
                }
			} catch(SQLException e) {
				//NOP
			}
		}
		return supports;
	}
}
