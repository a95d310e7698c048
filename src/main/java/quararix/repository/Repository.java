/*
 * Holds the system database connection settings and turns them into driver, URL and pool settings.
 * getRepositoryInfo reads either a given IRepository or the DAOModule's repository. It resets the
 * database type's prop string and fills it from the framework XML "dao" flags. DbUtil then builds
 * the driver and URL, and an eight-slot string array results. getConnectionInfo wraps that array
 * in a cached DefaultConnectionInfo. refreshRepoConnection closes that pool and reopens it. One
 * static instance and one static password encryptor are shared by all callers.
 */
package quararix.repository;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.EncryptUtil;
import quararix.util.IDataSourcePasswordEncryptor;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class Repository implements IRepository {
	private  final int DEFAULT_INIT_REPOSITORY_CONNECTION_COUNT = 8;
	private DBType databaseType;// 数据库类型
	private String serverName;
	private String databaseName;
	private String databaseEncoding;
	private String username;
	private String pass;
	private String driverCatalog;
	/**
	 * Any value other than 0 and 99 is treated like 1 by getPass and DES-decrypted.
	 */
	private int encryptType = 0; //0-不加密、1-DES加密、99-从encryptor所对应的getDataSourcePasswordEncryptor的实例进行解密

	private int maxCount;// 最大连接数
	/**
	 * Capped by maxCount in getInitCount.
	 */
	private int initCount = DEFAULT_INIT_REPOSITORY_CONNECTION_COUNT;// 初始连接数

	private String validationQuery;

	private Map<String, String> hibernate;

	private IConnectionInfo connectionInfo;
	private int validationQueryMethod = 0;

	@Override
	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	/**
	 * 连接检测方式
	 */
	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	/**
	 * 获取数据库类型
	 */
	@Override
	public DBType getDatabaseType() {
		return databaseType;
	}

	/**
	 * 设置数据库类型
	 */
	public void setDatabaseType(DBType databaseType) {
		this.databaseType = databaseType;
	}
	/**
	 * Takes the enum constant's exact name; DBType.valueOf throws IllegalArgumentException for an
	 * unknown name.
	 */
	public void setDatabaseType_1_4(String databaseType) {
		setDatabaseType(DBType.valueOf(databaseType));
	}

	/**
	 * 获取服务器的ip地址
	 */
	@Override
	public String getServerName() {
		return serverName;
	}

	/**
	 * 设置服务器的ip地址
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * 获取数据库用户名
	 */
	@Override
	public String getUsername() {
		return username;
	}

	/**
	 * 设置数据库用户名
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 获取数据库密码
	 */
	@Override
	public String getPass() {
		// The stored value is never decoded in place; each call decodes it again.
		if (encryptType == 0)
			return pass;
		// With mode 99 and no encryptor registered, the stored text is returned unchanged.
		if (encryptType == 99)
			return encryptor != null ? encryptor.decrypt(pass) : pass;
		else
			return EncryptUtil.decryptDES(pass);
	}

	/**
	 * 设置数据库密码
	 */
	public void setPass(String password) {
		this.pass = password;
	}

	/**
	 * 获取数据库密码的加密方式: 0-不加密、1-DES加密、99-从encryptor所对应的getDataSourcePasswordEncryptor的实例进行解密
	 */
	public int getEncryptType() {
		return encryptType;
	}

	/**
	 * 设置数据库密码的加密方式: 0-不加密、1-DES加密、99-从encryptor所对应的getDataSourcePasswordEncryptor的实例进行解密
	 */
	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}

	/**
	 * 获取最大连接数
	 */
	@Override
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * 设置最大连接数
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * 获取数据库名
	 */
	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * 设置数据库名
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * 获取数据库编码
	 */
	@Override
	public String getDatabaseEncoding() {
		return databaseEncoding;
	}

	/**
	 * 设置数据库编码
	 */
	public void setDatabaseEncoding(String databaseEncoding) {
		this.databaseEncoding = databaseEncoding;
	}
	
	/**
	 * 获取validationQuery
	 */
	@Override
	public String getValidationQuery() {
		return validationQuery;
	}

	/**
	 * 设置validationQuery
	 */
	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	/**
	 * Without an argument the settings come from the DAOModule's repository, not necessarily from
	 * this object.
	 */
	public IConnectionInfo getConnectionInfo() {
		return getConnectionInfo(null);
	}

	public IConnectionInfo getConnectionInfo(IRepository repo) {
		// The result is cached only for calls without a repository; passing one always rebuilds
		// and also replaces the cached value.
		if (connectionInfo == null || repo != null) {
			String[] repositoryInfo = getRepositoryInfo(repo,null);
			DefaultConnectionInfo info = new DefaultConnectionInfo();
			info.setAlias("Repository");
			info.setDriver(repositoryInfo[0]);
			info.setUrl(repositoryInfo[1]);
			info.setId("res");
			info.setDriverType(getDatabaseType());
			info.setDriverCatalog(repositoryInfo[7]);
			// For a JNDI source only slot 1 of the array is filled, so user, password, pool size
			// and validation settings are left unset here.
			if (!info.getUrl().startsWith("JNDI:")) {
				info.setUser(repositoryInfo[2]);
				info.setPassword(repositoryInfo[3]);
				// A missing or blank validation query falls back to "select count(*) from t_test";
				// getRepositoryInfo has already turned blank text into null.
				if (StringUtil.isNullOrEmpty(repositoryInfo[4])){
					info.setValidationQuery("select count(*) from t_test");
				} else {
					info.setValidationQuery(repositoryInfo[4]);
				}
				// Slots 5 and 6 always hold digits here, because getRepositoryInfo fills them with
				// Integer.toString or "100".
				info.setMaxConnection(Integer.parseInt(repositoryInfo[5]));
				info.setValidationQueryMethod(Integer.parseInt(repositoryInfo[6]));
				info.setName("Repository");
			}
			connectionInfo = info;
		}
		return connectionInfo;
	}

	public String[] getRepositoryInfo() {
		return getRepositoryInfo(null,null);
	}
	/**
	 * 获取系统库信息
	 * @param repo
	 * @param extension
	 * @return
	 * 0  驱动类名
	 * 1  URL
	 * 2  登录用户
	 * 3  登录密码
	 * 4  连接池验证SQL
	 * 5  连接池最大连接数
	 * 6  连接池验证Query的组织方式
	 * 7  系统库的DriverCatalog
	 */
	public String[] getRepositoryInfo(IRepository repo,Map<String, Object> extension) {
		// The array slots stay null unless set below, and the JNDI branch fills only slot 1.
		String[] repositoryInfo = new String[8];
		IRepository conf = repo;
		if(conf == null)
			conf = DAOModule.getInstance().getRepository();
		//获取数据库相关信息
		DBType repositoryType = conf.getDatabaseType();
		// The prop string is cleared first so that flags appended on an earlier call do not pile
		// up on the shared DBType.
		repositoryType.setProp("");//每次都初始化prop
		// Server and database names must be non-null, because they are trimmed without a check.
		String serverName = conf.getServerName().trim();
		String DBName = conf.getDatabaseName().trim();
		String DBEncoding = conf.getDatabaseEncoding();
		String driverCatalog = conf.getDriverCatalog();
		if (DBEncoding != null)//允许不指定编码
			DBEncoding = DBEncoding.trim();

		//DAO集群配置信息
		Element daoElement = null;
		Element mysqlClusterElement = null;
		Element mysql8Element = null;
		Element dameng6Element = null;
		// Any failure while reading the configuration leaves every element null, so no cluster,
		// mysql8 or dameng6 flag is added.
		try{
			FrameworkConfiguration config = FrameworkConfiguration.getInstance();
			if (config.isConfigDone()){
				Document doc = config.getDocument();
				daoElement = XmlUtility.getChildElementByTagName(doc.getDocumentElement(),"dao");
				mysqlClusterElement = XmlUtility.getChildElementByTagName(daoElement, "mysql-cluster");
				mysql8Element = XmlUtility.getChildElementByTagName(daoElement, "mysql8");
				dameng6Element = XmlUtility.getChildElementByTagName(daoElement, "dameng6");
			}
		}catch(Exception ignore){

		}
		
		// MYSQL-Cluster
		if(mysqlClusterElement != null){
			String mysqlCluster = XmlUtility.getTextContent(mysqlClusterElement);
			// Only the exact text "true" turns a flag on; "TRUE" or " true" is ignored.
			if("true".equals(mysqlCluster)){
				repositoryType.setProp("mysqlCluster=true");
			}
		}

		// MYSQL8
		if(mysql8Element!= null){
			String mysql8 = XmlUtility.getTextContent(mysql8Element);
			if("true".equals(mysql8)){
				// Appends to whatever came before: with both flags set the prop becomes
				// "mysqlCluster=true&mysql8=true", and with only mysql8 it becomes "&mysql8=true".
				repositoryType.setProp(repositoryType.getProp()+"&mysql8=true");
			}
		}

		// The "JNDI:" prefix marks a container data source, so the server name is used as the URL
		// as it is.
		if (serverName.startsWith("JNDI:")){
			repositoryInfo[1] = serverName;
		} else {
			//支持达梦6
			if(extension!=null && (Boolean) extension.get("dameng6"))
			    repositoryType.setProp(repositoryType.getProp()+"&dameng6=true");
			// The XML dameng6 flag applies only when no extension map is given; a given map
			// overrides it even when the map is false.
			if(extension==null && dameng6Element!=null && "true".equals(XmlUtility.getTextContent(dameng6Element)))
				repositoryType.setProp(repositoryType.getProp()+"&dameng6=true");

			String[] driverInfos = DbUtil.translateDriverInfo(repositoryType,driverCatalog,serverName,DBName,DBEncoding);
			repositoryInfo[0] = driverInfos[0];
			repositoryInfo[1] = driverInfos[1];
			repositoryInfo[2] = conf.getUsername().trim();
			// A null password becomes an empty string, so slot 3 is never null outside the JNDI
			// branch.
			repositoryInfo[3] = conf.getPass() == null? "": conf.getPass().trim();
			int maxConCount = conf.getMaxCount();
			// A zero or negative maximum becomes the default "100"; for example, maxCount 0 gives
			// 100 and maxCount 20 gives "20".
			repositoryInfo[5] = maxConCount <= 0 ? "100" : Integer.toString(maxConCount);
			repositoryInfo[4] = conf.getValidationQuery();
			if (repositoryInfo[4] != null && "".equals(repositoryInfo[4].trim()))
				repositoryInfo[4] = null;
			repositoryInfo[6] = Integer.toString(conf.getValidationQueryMethod());
            repositoryInfo[7] = driverCatalog;

		}
		return repositoryInfo;
	}


	public Map<String, String> getHibernate() {
		return hibernate;
	}

	public void setHibernate(Map<String, String> hibernate) {
		this.hibernate = hibernate;
	}

	public int getInitCount() {
		// The default 8 is cut to maxCount; maxCount 5 gives 5, and an unset maxCount of 0 gives
		// 0.
		return Math.min(initCount,maxCount);
	}

	public void setInitCount(int initCount) {
		this.initCount = initCount;
	}

	@Override
	public String getDriverCatalog() {
		return driverCatalog;
	}

	public void setDriverCatalog(String driverCatalog) {
		this.driverCatalog = driverCatalog;
	}
	/**
	 * Static, so one encryptor registered through the static setter serves every Repository;
	 * getEncryptor returns that shared one.
	 */
	private static IDataSourcePasswordEncryptor encryptor = null;
	public static void setDataSourcePasswordEncryptor(IDataSourcePasswordEncryptor dataSourcePasswordEncryptor){
		encryptor = dataSourcePasswordEncryptor;
	}
	public IDataSourcePasswordEncryptor getEncryptor() {
		return encryptor;
	}

	public static Repository instance = new Repository();
	public static Repository getInstance() {
		return instance;
	}
	
	/**
	 * 刷新系统库连接
	 */
	public static void refreshRepoConnection() {
		// closePool and the following getConnection use the cached connection info, so the pool is
		// rebuilt from the settings cached by the first no-argument call; failures are swallowed
		// and the caller is not told.
		try {
			ConnectionPool.getInstance().closePool(getInstance().getConnectionInfo());
			ConnectionPool.getInstance().getConnection(getInstance().getConnectionInfo());
		} catch (Exception e) {
			//ignore
		}
	}
	
}
