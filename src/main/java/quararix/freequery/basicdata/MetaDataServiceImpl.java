package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.oltp.IDataSource;
import quararix.presto.PrestoHttpUtil;
import quararix.presto.catalog.HadoopHiveCatalog;
import quararix.presto.catalog.QuaraRixCommonCatalog;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 类层次结构：Catalog(编目表服务相关代码)
 */
public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	/**
	 * 构造器 初始化目录树模块
	 */
	private MetaDataServiceImpl() {
		catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
	}

	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();
	private ICatalogTreeModule catalogTreeModule;
    public  ReIndexingCache reIndexingCache;
    
	/**
	 * 单例
	 * 
	 * @return 返回当前类的实例
	 */
	public static MetaDataServiceImpl getInstance() {
		return meta;
	}

	/**
	 * 添加数据源，判重名后创建数据源编目，ID为 DS.+数据源名称
	 * 
	 * @param parentId
	 *            父节点ID
	 * @param ds
	 *            数据源
	 * @return 数据源
	 */
	public DataSource createDataSource(String parentId, IDataSource ds) {
		return this.createDataSource(parentId, ds, CatalogElementType.DATASOURCE.name());
	}
	public DataSource createDataSource(String parentId, IDataSource ds,String type) {
		
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		DataSource ds1 = new DataSource();
		ds1.setId(UUIDGenerator.generate());// generate a random unique id
											// string
		ds1.setName(ds.getName());
		ds1.setDriver(ds.getDriver());
		ds1.setDesc(ds.getDesc());
		ds1.setDbCharset(ds.getDbCharset());
		ds1.setDbToCharset(ds.getDbToCharset());
		ds1.setUrl(ds.getUrl());
		ds1.setUser(ds.getUser());
		ds1.setDriverType(ds.getDriverType());
		ds1.setMaxConnection(ds.getMaxConnection());
		ds1.setValidationQuery(ds.getValidationQuery());
		ds1.setPassword(ds.getPassword());
		ds1.setTransactionIsolation(ds.getTransactionIsolation());
		ds1.setValidationQueryMethod(ds.getValidationQueryMethod());
		ds1.setAuthenticationType(ds.getAuthenticationType());
		ds1.setIdentifierQuoteString(ds.getIdentifierQuoteString());
		ds1.setExtendProp(ds.getExtendProp());
		ds1.setDriverCatalog(ds.getDriverCatalog());
		if (ds1.getName().startsWith("QuararixUnionDB.") && ds1.getPassword() == null) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS." + ds.getName().split("\\.")[1]);
			ds1.setPassword(dbDs.getPassword());
		}
		if (FreeQueryDAOFactory.getDataSourceDAO().getByName(ds1.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
		if (FreeQueryDAOFactory.getDataSourceDAO().getByNameIgnoreCase(ds1.getName())!=null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
		if (StringUtil.isNullOrEmpty(ds.getAlias())) {
			ds1.setAlias(ds.getName());
		}
		else {
			ds1.setAlias(ds.getAlias());
		}
		if (FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds1.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
	
		ds1.setId("DS."+ds.getName());
		FreeQueryDAOFactory.getDataSourceDAO().save(ds1);
		if (ds1.getAlias().startsWith("QuararixUnionDB.")){
			ds1.setAlias(ds1.getAlias().split("\\.")[1]);
		}
		FreeQueryCatalogTreeHelper.getInstance().createDataSource(parentId, ds1,type);
		FreeQueryDAOFactory.getDataSourceDAO().flush();
		addToPresto(ds1);
		return ds1;
	}
	public void addToPresto(DataSource ds){
		if(PrestoHttpUtil.isPrestoCatalogDatasource(ds.getId())){
			String originDsName = PrestoHttpUtil.getCatalogName(ds.getName());
			DataSource originDatasource = FreeQueryDAOFactory.getDataSourceDAO().getByName(originDsName);
			if(originDatasource == null){
				throw new QuararixException(FreeQueryErrorCode.PRESTO_ORIGIN_DATASOURCE_NOTEXIST);
			}
			else{
				PrestoHttpUtil.deleteCatalog(PrestoHttpUtil.getCatalogName(ds.getName()));
				if(PrestoHttpUtil.isHadoopHive(ds.getDriverType())&&PrestoHttpUtil.hasThrift(ds)){
					HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(originDatasource);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
				}else if(PrestoHttpUtil.getCatalogName(ds.getName()).equals("QuararixCache")&&ds.getDriverType()==DBType.PRESTO){
					HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(ds);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
				}else{
					QuaraRixCommonCatalog quaraRixCommonCatalog =  new QuaraRixCommonCatalog(originDatasource);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(quaraRixCommonCatalog));
				}
			}	
		}
	}
	/**
	 * 获取数据源，load(String)返回数据源对象
	 * 
	 * @param id
	 * @return
	 */
	public DataSource getDataSource(String id) {
		return FreeQueryDAOFactory.getDataSourceDAO().load(id);
	}

	/**
	 * 更新数据源
	 * 
	 * @param ds
	 * @return
	 */
	public DataSource updateDataSource(IDataSource ds) {
		catalogTreeModule.assertAccessible(ds.getId(), PurviewType.WRITE);
		DataSource ds1 = new DataSource();
		ds1.setId(ds.getId());
		ds1.setName(ds.getName());
		ds1.setAlias(ds.getAlias());
		ds1.setDriver(ds.getDriver());
		ds1.setDesc(ds.getDesc());
		ds1.setDbCharset(ds.getDbCharset());
		ds1.setDbToCharset(ds.getDbToCharset());
		ds1.setUrl(ds.getUrl());
		ds1.setUser(ds.getUser());
		if(ds.getPassword()!=null){
            ds1.setPassword(ds.getPassword());
        }
		ds1.setDriverType(ds.getDriverType());
		ds1.setMaxConnection(ds.getMaxConnection());
		ds1.setValidationQuery(ds.getValidationQuery());
		ds1.setTransactionIsolation(ds.getTransactionIsolation());
		ds1.setValidationQueryMethod(ds.getValidationQueryMethod());
		ds1.setAuthenticationType(ds.getAuthenticationType());
		//在数据库中对于没有设置过IdentifierQuoteString的OBASE数据源，没有标识符号，因此update属性时手动设置一次
		String identifierQuoteString = ds.getIdentifierQuoteString();
		if(DBType.OBASE==ds.getDriverType()&&StringUtil.isNullOrEmpty(identifierQuoteString)){
			identifierQuoteString = DbUtil.getIdentifierQuote(DBType.OBASE);
		}
		ds1.setIdentifierQuoteString(identifierQuoteString);
		ds1.setExtendProp(ds.getExtendProp());
		ds1.setDriverCatalog(ds.getDriverCatalog());
	
		FreeQueryDAOFactory.getDataSourceDAO().beginTransaction();
		DataSource dbDS = FreeQueryDAOFactory.getDataSourceDAO().load(ds1.getId());
		if (dbDS == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		if (StringUtil.isNullOrEmpty(ds1.getAlias())) {
			ds1.setAlias(dbDS.getName());
		}
		if (((dbDS.getAlias() != null) && dbDS.getAlias().equals(ds1.getAlias()))
				|| FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds1.getAlias()) == null) {
			dbDS.setAlias(ds1.getAlias());
			dbDS.setDesc(ds1.getDesc());
			dbDS.setDriverType(ds1.getDriverType());
			dbDS.setDriver(ds1.getDriver());
			dbDS.setUrl(ds1.getUrl());
			dbDS.setUser(ds1.getUser());
			dbDS.setDbCharset(ds1.getDbCharset());
			dbDS.setDbToCharset(ds1.getDbToCharset());
            if(ds1.getPassword()!=null){
                dbDS.setPassword(ds1.getPassword());
            }
			dbDS.setMaxConnection(ds1.getMaxConnection());
			dbDS.setValidationQuery(ds1.getValidationQuery());
			dbDS.setTransactionIsolation(ds1.getTransactionIsolation());
			dbDS.setValidationQueryMethod(ds1.getValidationQueryMethod());
			dbDS.setAuthenticationType(ds1.getAuthenticationType());
			dbDS.setIdentifierQuoteString(ds1.getIdentifierQuoteString());
			dbDS.setExtendProp(ds1.getExtendProp());
			dbDS.setDriverCatalog(ds1.getDriverCatalog());
			if (dbDS.getAlias().startsWith("QuararixUnionDB.")){
				dbDS.setAlias(dbDS.getAlias().split("\\.")[1]);
			}
			catalogTreeModule.updateCatalogElement(dbDS.getId(), dbDS.getAlias(), dbDS.getDesc());
			
			try {
				ConnectionPool.getInstance().closePool(ds1);
			} catch (SQLException e) {
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
			}
			
			if(dbDS.getId().equals("DS.QuararixUnionDB")){
				DataSource mppDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache");
				if(mppDS.getDriverType().equals(DBType.PRESTO)){
					mppDS.setDriver(dbDS.getDriver());
					mppDS.setUrl(dbDS.getUrl());
					mppDS.setUser(dbDS.getUser());
					mppDS.setPassword(dbDS.getPassword());
					FreeQueryDAOFactory.getDataSourceDAO().update(mppDS);
				}
			}
			if(dbDS.getId().equals("DS.QuararixCache") && dbDS.getDriverType().equals(DBType.PRESTO)){
				DataSource prestoDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
				dbDS.setUrl(prestoDS.getUrl());
				dbDS.setUser(prestoDS.getUser());
				dbDS.setPassword(prestoDS.getPassword());
				DataSource phMPPDS = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixCache_PHMPP");
				if(phMPPDS!=null){
					phMPPDS.setDriverCatalog(ds1.getDriverCatalog());
					FreeQueryDAOFactory.getDataSourceDAO().update(phMPPDS);
					
				}
				
			}
			if(DBType.CLICK_HOUSE == ds.getDriverType()) {
				JSONObject clusterJson = new JSONObject();
				clusterJson.put("clusterName","");
				int preIndex = ds.getUrl().indexOf("clusterName=");
				if(preIndex>-1){
					String clusterName = ds.getUrl().substring(preIndex+"clusterName=".length());
					int suffixIndex = clusterName.indexOf("&");
					if(suffixIndex>-1){
						clusterName = clusterName.substring(0,suffixIndex);
					}
					clusterJson.put("clusterName", clusterName);
				}
				SystemConfigService.getInstance().updateSystemConfig("MPP_CLUSTER_CONFIG", null, clusterJson.toString());
			}
			addToPresto(dbDS);
			if(dbDS.getId().equals("DS.QuararixUnionDB") && !dbDS.getUrl().equals("jdbc:presto://<servername>:38080/<database>")){
				//重新加载Presto Driver的uri
				PrestoHttpUtil.reloadPrestoDriverUri();
			}
			return dbDS;
		} else {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}
	}
	/**
	 * 删除数据源
	 * 
	 * @param dsId
	 */
	public void deleteDataSource(String dsId) {
		getInstance().getDataSource(dsId);
		catalogTreeModule.deleteCatalogElement(dsId);
	}
	/**
	 * 测试数据源连接是否正确
	 * 
	 * @param dataSource
	 */
	public void testConnection(IDataSource dataSource) {
		DataSource ds = new DataSource();
		String url = dataSource.getUrl();
		ds.setId(UUIDGenerator.generate());
		ds.setName(dataSource.getName());
		ds.setAlias(dataSource.getAlias());
		ds.setDriver(dataSource.getDriver());
		ds.setDesc(dataSource.getDesc());
		ds.setDbCharset(dataSource.getDbCharset());
		ds.setUrl(url);
		ds.setUser(dataSource.getUser());
		ds.setDriverType(dataSource.getDriverType());
		ds.setMaxConnection(dataSource.getMaxConnection());
		ds.setValidationQuery(dataSource.getValidationQuery());
		ds.setPassword(dataSource.getPassword());
		ds.setTransactionIsolation(dataSource.getTransactionIsolation());
		ds.setValidationQueryMethod(dataSource.getValidationQueryMethod());
		ds.setAuthenticationType(dataSource.getAuthenticationType());
		ds.setExtendProp(dataSource.getExtendProp());
		ds.setDriverCatalog(dataSource.getDriverCatalog());
		if (dataSource.getPassword() == null && !StringUtil.isNullOrEmpty(dataSource.getId())) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load(dataSource.getId());
			ds.setPassword(dbDs.getPassword());
		}
		Connection conn = null;
		try {
			
			conn = ConnectionPool.getInstance().getConnection(ds);//存在连接超时的情况，此时不能正确的测试到连接情况
			if(conn == null){
				throw new QuararixException(CommonErrorCode.JDBC_DRIVER_ERROR).setDetail(ds.getDriver()+":"+ds.getUrl());
			}
			if(DBType.PRESTO == dataSource.getDriverType()){
				String sql = "SELECT 1";
				PreparedStatement stat =JdbcUtil.prepareStatement(conn, sql, dataSource.getDriverType());
				try{
				PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
				}
				catch(Exception e){
					if(e instanceof QuararixException){
						throw (QuararixException)e;
					}else{
						throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL,e).setDetail("无效的连接");
					}
				}
			}else if(DBType.CLICK_HOUSE == dataSource.getDriverType()) {
				int preIndex = url.indexOf("clusterName=");
				if(preIndex>-1){
					String clusterName = url.substring(preIndex+"clusterName=".length());
					int suffixIndex = clusterName.indexOf("&");
					if(suffixIndex>-1){
						clusterName = clusterName.substring(0,suffixIndex);
					}
					if(!StringUtil.isNullOrEmpty(clusterName)){
						// 判断集群名称是否正确，若集群名称错误，会报 "Requested cluster '...' not found"
						String validSql = "drop table if exists t_testcluster on cluster "+quoteClickHouseIdentifier(clusterName);
						PreparedStatement stat =JdbcUtil.prepareStatement(conn, validSql, dataSource.getDriverType());
						try{
							PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), validSql));
						}
						catch(Exception e){
							if(e.getLocalizedMessage().indexOf("Requested cluster '"+clusterName+"' not found")>-1){
								throw new QuararixException(CommonErrorCode.CLICK_HOUSE_CLUSTER_NOT_FOUND,e).setDetail(clusterName);
							}else if(e instanceof QuararixException){
								throw (QuararixException)e;
							}else{
								throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL,e).setDetail("无效的连接");
							}
						}
					}
				}
				
			}
		} catch (Exception e) {
			if(e instanceof QuararixException){
				throw (QuararixException)e;
			}else{
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL,e).setDetail(e.getMessage());
			}
		} finally {
			try {
				if(conn != null)
					conn.close();
				if(!ds.getUrl().startsWith("JNDI:"))
				ConnectionPool.getInstance().closePool(ds);
			} catch (Throwable e) {
				Logger.getLogger(getClass()).debug("");
			}
		}

	}
	private static String quoteClickHouseIdentifier(String name) {
		return "`" + name.replace("\\", "\\\\").replace("`", "\\`") + "`";
	}
	/**
	 * 获 取数据源表 查询条件dsId，返回table
	 * 
	 * @param dsId
	 * @return
	 */
	public List<BasicTable> getTables(String dsId) {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		return ds.getTables();
	}

	/**
	 * 获取数据源存储过程 查询条件dsId，返回存储过程
	 * 
	 * @param dsId
	 * @return
	 */
	public List<BasicProcedure> getProcedures(String dsId) {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		return ds.getProcedures();
	}

	/**
	 * 获取所有数据库名称 查询条件dsId，返回schemas
	 * 
	 * @param dsId
	 * @return
	 */
	public List<String> getSchemas(String dsId) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.READ);
		//JDBC DatabaseMetaData里TABLE_SCHEM列的值不重要，只有kylin比较特殊返回的 TABLE_SCHEM会是"DEFAULT"
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);


		if (ds.getDriverType() == DBType.ACCESS || ds.getDriverType() == DBType.EXCEL) {
			return result;
		} else {
			try {
				conn = ConnectionPool.getInstance().getConnection(ds);
				if (ds.getDriverType() == DBType.SPARK_SQL) {
					return SparkSQLHelper.getSchemas(conn);
				} else if (ds.getDriverType() == DBType.PRESTO) {
					return PrestoHelper.getSchemas(conn);
				} else {
					DatabaseMetaData meta = conn.getMetaData();
					ResultSet rs = meta.getSchemas();
					while (rs.next()) {
						String s;
						if (ds.getDriverType() == DBType.TIMESTEN) {
							s = rs.getString(1);
						} else {
							s = rs.getString("TABLE_SCHEM");
						}
						//kylin比较特殊返回的不是空字符串或者null是DEFAULT，要转化为null才能拼接sql
						if(ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)){
							result.add(null);
						}else{
							result.add(s);
						}
					}
					rs.close();
				}
			} catch (QuararixException e) {
				throw e;
			} catch (SQLException e) {
				throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e) {
						log.error("Close connection fail.", e);
					}
				}
			}

			if (result.size() == 0) {
				result.add(null);
			}
		}
		return result;

	}

}
