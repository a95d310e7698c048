/*
 * Serves as the metadata service behind the catalog tree. It registers and updates data sources,
 * reads schemas, tables, procedures and columns from live JDBC connections, and turns them into
 * saved BasicTable, BasicField and BasicProcedure records that each get a matching catalog node.
 * Themes, filters, parameters, data formats, Java query defines and masking rules follow the same
 * pattern: a permission check on a catalog node, a DAO save or update, then a catalog node create
 * or update. Most ids are built from a type prefix, the data source name, the schema and the
 * object name, and later lookups and syncs rebuild those same strings. The public reIndexingCache,
 * set by cacheBasicFields and cleared by clearBasicFieldsCache, sends table, field and link-view
 * lookups to its maps while it is set. Connections come from ConnectionPool, except in several
 * Oracle metadata paths, which open a direct driver connection that each caller closes.
 */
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
import java.sql.Driver;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.repository.BasicField;
import quararix.freequery.util.NameValidate;
import quararix.repository.DAOModule;
import quararix.util.ValueType;
import java.io.UnsupportedEncodingException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.TempTable;
import quararix.repository.HibernateUtil;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.repository.ScheduleTaskDAO;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.TransformRuleDAO;
import quararix.freequery.repository.mask.MaskingRule;
import org.apache.commons.lang.StringUtils;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FilterDAO;
import quararix.util.JSONUtil;
import java.lang.reflect.Method;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.jdbc.ScriptConnection;
import org.hibernate.dialect.DB2400Dialect;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.report.BasicState;
import quararix.freequery.report.BusinessViewState;
import java.sql.Types;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.metadata.JavaQueryCatalogElement;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.repository.IResource;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import quararix.framework.rmi.ClientService;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.metadata.MetadataModule;
import quararix.net.sf.json.JSONArray;
import quararix.util.XmlUtility;

/**
 * 类层次结构：Catalog(编目表服务相关代码)
 */
public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	/**
	 * 构造器 初始化目录树模块
	 */
	private MetaDataServiceImpl() {
		// The catalog tree module is fetched once, when the singleton below is built during class
		// initialisation. FreeQueryModule must therefore be ready the first time this class is
		// loaded. Every later permission check and node change in this class goes through this one
		// reference.
		catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
	}

	/**
	 * Eagerly created instance returned by getInstance. The private constructor means all callers
	 * share this object, its catalogTreeModule and its reIndexingCache.
	 */
	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();
	private ICatalogTreeModule catalogTreeModule;
    /**
     * Shared by every caller of the singleton. While it is non-null, getTable, getField and
     * getTableLinkView read from its maps instead of the DAOs. cacheBasicFields installs a fresh
     * cache and clearBasicFieldsCache drops it, so a bulk job should call the two as a pair around
     * its work.
     */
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
		// Delegates with the plain DATASOURCE catalog element type. Callers that need another node
		// type use the three-argument form directly.
		return this.createDataSource(parentId, ds, CatalogElementType.DATASOURCE.name());
	}
	public DataSource createDataSource(String parentId, IDataSource ds,String type) {
		
		// Write access is asserted on the parent node before any object is built, so a refused
		// call stops here without touching any DAO.
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		DataSource ds1 = new DataSource();
		// The random id is only a placeholder. Just before the save it is replaced by 'DS.' plus
		// the name.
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
		// A source named with the 'QuararixUnionDB.' prefix and a null password takes the stored
		// password of the source named by the second dot-separated segment. For example
		// 'QuararixUnionDB.Sales' reads it from 'DS.Sales'.
		if (ds1.getName().startsWith("QuararixUnionDB.") && ds1.getPassword() == null) {
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS." + ds.getName().split("\\.")[1]);
			ds1.setPassword(dbDs.getPassword());
		}
		// Name uniqueness is checked twice, first exact and then ignoring case, so 'Sales' is
		// refused when 'SALES' exists. Both checks raise META_DATASOURCE_EXIST with the name as
		// detail.
		if (FreeQueryDAOFactory.getDataSourceDAO().getByName(ds1.getName()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
		if (FreeQueryDAOFactory.getDataSourceDAO().getByNameIgnoreCase(ds1.getName())!=null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
		// An empty alias falls back to the name. Whichever alias results must also be unused,
		// which the next check enforces.
		if (StringUtil.isNullOrEmpty(ds.getAlias())) {
			ds1.setAlias(ds.getName());
		}
		else {
			ds1.setAlias(ds.getAlias());
		}
		// An alias clash reports the name, not the alias, as the detail.
		if (FreeQueryDAOFactory.getDataSourceDAO().getByAlias(ds1.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST).setDetail(ds1.getName());
		}
	
		// The stored id is always 'DS.' plus the raw name, e.g. 'DS.Sales' or
		// 'DS.QuararixUnionDB.Sales'. Table, procedure and field ids elsewhere are derived from
		// the same name.
		ds1.setId("DS."+ds.getName());
		FreeQueryDAOFactory.getDataSourceDAO().save(ds1);
		// After the save, an alias with the 'QuararixUnionDB.' prefix is cut to its second
		// dot-separated segment, so 'QuararixUnionDB.Sales' becomes 'Sales'. The catalog node is
		// created with that shorter alias.
		if (ds1.getAlias().startsWith("QuararixUnionDB.")){
			ds1.setAlias(ds1.getAlias().split("\\.")[1]);
		}
		FreeQueryCatalogTreeHelper.getInstance().createDataSource(parentId, ds1,type);
		// The flush runs before addToPresto, so the new record has been written by the time a
		// Presto catalog is registered for it.
		FreeQueryDAOFactory.getDataSourceDAO().flush();
		addToPresto(ds1);
		return ds1;
	}
	public void addToPresto(DataSource ds){
		// Only sources that PrestoHttpUtil reports as Presto catalog sources are handled. The
		// origin source is looked up by the catalog name derived from this source's name, and a
		// missing origin raises PRESTO_ORIGIN_DATASOURCE_NOTEXIST.
		if(PrestoHttpUtil.isPrestoCatalogDatasource(ds.getId())){
			String originDsName = PrestoHttpUtil.getCatalogName(ds.getName());
			DataSource originDatasource = FreeQueryDAOFactory.getDataSourceDAO().getByName(originDsName);
			if(originDatasource == null){
				throw new QuararixException(FreeQueryErrorCode.PRESTO_ORIGIN_DATASOURCE_NOTEXIST);
			}
			else{
				// The catalog is deleted and re-added rather than edited, so the same path serves
				// both create and update. One of three kinds is built: a HadoopHiveCatalog from
				// the origin for Hive with thrift, a HadoopHiveCatalog from this source itself for
				// the PRESTO 'QuararixCache' catalog, or else a QuaraRixCommonCatalog from the
				// origin.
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
		// After the write check on the existing node, the incoming values are copied into a
		// detached ds1. Only the loaded record dbDS is changed and returned; ds1 just carries the
		// values.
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
		// A null password means the stored one is kept. The password is copied here, and onto dbDS
		// below, only when one was supplied.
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
	
		// The transaction is opened before the load, so every setter on dbDS below runs inside it.
		FreeQueryDAOFactory.getDataSourceDAO().beginTransaction();
		DataSource dbDS = FreeQueryDAOFactory.getDataSourceDAO().load(ds1.getId());
		if (dbDS == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		// An empty alias falls back to the stored name, not the submitted one.
		if (StringUtil.isNullOrEmpty(ds1.getAlias())) {
			ds1.setAlias(dbDS.getName());
		}
		// The update proceeds when the alias is unchanged or no other source uses it. Otherwise
		// the else branch raises META_DATASOURCE_EXIST.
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
			// As in createDataSource, a 'QuararixUnionDB.' alias is cut to its second segment
			// before the catalog node is updated.
			if (dbDS.getAlias().startsWith("QuararixUnionDB.")){
				dbDS.setAlias(dbDS.getAlias().split("\\.")[1]);
			}
			catalogTreeModule.updateCatalogElement(dbDS.getId(), dbDS.getAlias(), dbDS.getDesc());
			
			try {
				// Closes the connection pool kept for this source. A SQLException here is reported
				// as CONNECTION_POOL_NOT_INITIAL.
				ConnectionPool.getInstance().closePool(ds1);
			} catch (SQLException e) {
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
			}
			
			// Updating the union source DS.QuararixUnionDB pushes its driver, URL, user and
			// password onto DS.QuararixCache. This happens only while that cache source has type
			// PRESTO.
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
			// This is the reverse direction. A PRESTO DS.QuararixCache always takes URL, user and
			// password from DS.QuararixUnionDB, whatever was submitted. Its driver catalog is also
			// copied to DS.QuararixCache_PHMPP when that source exists.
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
			// For CLICK_HOUSE the cluster name is cut out of the submitted URL, from
			// 'clusterName=' up to the next '&', and stored in the MPP_CLUSTER_CONFIG system
			// setting. A URL ending in 'clusterName=c1&compress=0' stores {"clusterName":"c1"};
			// without the key an empty name is stored.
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
			// Runs with the merged record, so any Presto catalog is rebuilt from the updated
			// settings.
			addToPresto(dbDS);
			// The reload runs only for the union source, and only once its URL differs from the
			// '<servername>' template text.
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
		// Only the catalog element is deleted by this method; nothing here removes the DataSource
		// record directly.
		getInstance().getDataSource(dsId);
		catalogTreeModule.deleteCatalogElement(dsId);
	}
	/**
	 * 测试数据源连接是否正确
	 * 
	 * @param dataSource
	 */
	public void testConnection(IDataSource dataSource) {
		// Builds a throwaway DataSource with a random id from the submitted values. It is never
		// saved.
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
		// When an existing source is edited, the form may leave the password out. In that case,
		// after a write check on that id, the stored password is used for the test.
		if (dataSource.getPassword() == null && !StringUtil.isNullOrEmpty(dataSource.getId())) {
			catalogTreeModule.assertAccessible(dataSource.getId(), PurviewType.WRITE);
			DataSource dbDs = FreeQueryDAOFactory.getDataSourceDAO().load(dataSource.getId());
			ds.setPassword(dbDs.getPassword());
		}
		Connection conn = null;
		try {
			
			conn = ConnectionPool.getInstance().getConnection(ds);//存在连接超时的情况，此时不能正确的测试到连接情况
			// A null connection is reported as JDBC_DRIVER_ERROR, with driver and URL joined by
			// ':' as detail.
			if(conn == null){
				throw new QuararixException(CommonErrorCode.JDBC_DRIVER_ERROR).setDetail(ds.getDriver()+":"+ds.getUrl());
			}
			// A PRESTO connection is checked further by running SELECT 1. Any failure that is not
			// a QuararixException becomes CONNECTION_POOL_NOT_INITIAL.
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
				// For CLICK_HOUSE with a non-empty clusterName in the URL, a DROP TABLE IF EXISTS
				// t_testcluster ON CLUSTER statement is run so that a wrong cluster name fails
				// during the test. The error text is matched to raise
				// CLICK_HOUSE_CLUSTER_NOT_FOUND with the name.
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
			// Every other exception, checked ones from the pool included, is wrapped once as
			// CONNECTION_POOL_NOT_INITIAL. QuararixExceptions pass through unchanged.
			if(e instanceof QuararixException){
				throw (QuararixException)e;
			}else{
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL,e).setDetail(e.getMessage());
			}
		} finally {
			try {
				if(conn != null)
					conn.close();
				// The test pool is closed afterwards unless the URL starts with 'JNDI:'. Failures
				// while closing are only logged at debug level with an empty message.
				if(!ds.getUrl().startsWith("JNDI:"))
				ConnectionPool.getInstance().closePool(ds);
			} catch (Throwable e) {
				Logger.getLogger(getClass()).debug("");
			}
		}

	}
	/**
	 * Wraps a name in backticks after doubling backslashes and escaping backticks, so a`b becomes
	 * `a\`b` and a\b becomes `a\\b`. Backslashes are doubled first; done the other way round, the
	 * backslash added before a backtick would be doubled too.
	 */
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
		// Returns the tables already registered on the stored source, not a live read. A missing
		// source raises META_DATASOURCE_NOT_EXIST.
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
		// Same as getTables(String) but returns the registered procedures.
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
		// Reads schema names live from the database. ACCESS and EXCEL return an empty list.
		// SPARK_SQL and PRESTO return their helper's list directly, which skips the null padding
		// at the end.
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
						// TIMESTEN is read by column position 1 instead of the TABLE_SCHEM label.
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

			// A database that reports no schemas yields a one-element list holding null. Callers
			// therefore always get at least one entry, with null meaning no schema.
			if (result.size() == 0) {
				result.add(null);
			}
		}
		return result;

	}

	
	
	
	
	/**
	 * 根据dsId、schemaName获取表、视图及存储过程列表
	 */
	public List<JDBCTable> getTables(String dsId, String schemaName) {
		// A list already stored in the session under dsId + '_' + schemaName, e.g. 'DS.Sales_dbo',
		// is returned before anything else runs. This method only reads that key and never stores
		// one.
		if(FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName) != null) {
			return (List<JDBCTable>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName);
		}
		catalogTreeModule.assertAccessible(dsId, PurviewType.READ);
		
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		boolean isOrclConn = false;
		try {
			// Oracle types other than the fixed system source use a direct connection from
			// getOracleConnection. For them a null or 'null' schema returns an empty list at once,
			// and isOrclConn later turns on the BIN$ filter.
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)){
				if(schemaName == null || schemaName.equals("null")){
					return result;
				}
				conn = getOracleConnection(ds);
				isOrclConn = true;
			}else{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			
			// Several driver types hand over to their helpers and return those lists directly,
			// bypassing the generic JDBC path below.
			if(ds.getDriverType() == DBType.SPARK_SQL) {
				return SparkSQLHelper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84) {
				return Gbase8THelper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.DAMENG_V6) {
				return DaMeng6Helper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB || ds.getDriverType() == DBType.OBASE){
				return AliyunAnalyticDBHelper.getJDBCTables(conn, schemaName, ds);
			}
			
			DatabaseMetaData meta  = conn.getMetaData();
			// PRESTO schemas are stored as 'catalog.schema'. 'c1.s1' sets the connection catalog
			// to 'c1' and reads schema 's1'.
			if(ds.getDriverType() == DBType.PRESTO && schemaName != null){
				int idx = schemaName.indexOf('.');
				if(idx > -1){
					conn.setCatalog(schemaName.substring(0, idx));
					schemaName= schemaName.substring(idx+1);
				}
			}
			
			// These are the table types passed to getTables. SYBASE narrows them to TABLE and
			// VIEW, EXCEL and CLICK_HOUSE pass null (all types), and the SAP driver or HANA type
			// adds CALC VIEW and JOIN VIEW.
			String[] types = { "TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE" };
			if (ds.getDriverType() == DBType.SYBASE) {
				types = new String[] { "TABLE", "VIEW" };
			}
			if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType() == DBType.CLICK_HOUSE) {
				types = null;
			}
			if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType() == DBType.HANA) {
				types = new String[] { "TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE", "CALC VIEW", "JOIN VIEW" };
			}
			
			String s = schemaName;
			// With no schema, KYLIN needs the literal 'DEFAULT' and the Phoenix driver an empty
			// string. Every other driver receives the schema as given, which may be null.
			if((schemaName == null || schemaName.equals("null")) && ds.getDriverType() == DBType.KYLIN) {
				s = "DEFAULT";
			}
			if((schemaName == null || schemaName.equals("null")) && ds.getDriver().equals("org.apache.phoenix.jdbc.PhoenixDriver")) {
				s = "";
			}
			ResultSet rs = null;
			// One driver, matched by class name, gets a null table pattern; every other driver
			// gets '%'.
			String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver()) ? null : "%";
			try{
				// If the driver rejects the type list, the call is retried once with only TABLE
				// and VIEW.
				rs = meta.getTables(conn.getCatalog(), s ,tableNamePattern,types);
			} catch (Exception e) {
				types = new String[] { "TABLE", "VIEW" };
				rs = meta.getTables(conn.getCatalog(), s ,tableNamePattern,types);
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			// REMARKS is read only when comments serve as aliases and the result set really has a
			// REMARKS column, which is checked by scanning the column labels.
			boolean hasRemarks = false;
			String charset = ds.getDbCharset();
			if(isCommentAsAias()){
				for(int i = 1; i <= rsMeta.getColumnCount(); i++){
					if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
						hasRemarks = true;
						break;
					}
				}
			}
			
			Map<String,String> tableComments = new HashMap<String,String>();
			// For MYSQL the schema is taken from the URL segment between the last '/' and '?', so
			// '.../sales?useUnicode=true' gives 'sales'. Non-view table comments are then loaded
			// from information_schema to fill aliases that REMARKS leaves empty. A URL without '?'
			// finds no schema and skips the lookup.
			if(ds.getDriverType() == DBType.MYSQL){
				try {
					String schema = null;
					Matcher m = Pattern.compile("(?<=/)[^/]*?(?=\\?)").matcher(ds.getUrl());
					if (m.find()) {
					  schema = m.group(); 
					}
					if(schema != null){
						String sql = "select TABLE_NAME, TABLE_COMMENT from information_schema.TABLES " +
								"where TABLE_SCHEMA = ? and TABLE_COMMENT <> ''" +
								" and TABLE_COMMENT is not null and TABLE_TYPE not in ('VIEW')";
						PreparedStatement stat = null;
						ResultSet crs = null;
						try {
							stat =  JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
							stat.setString(1, schema);
							crs = PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
							while (crs.next()) {
							    String name = crs.getString("TABLE_NAME");
							    String comment = crs.getString("TABLE_COMMENT").trim();
							    comment = StringUtil.changeCharsetFrom(comment, charset);
							    tableComments.put(name, comment);
							}
						} finally{
							if (crs != null) 
								try {crs.close();} catch (Exception e) {}
							if (stat != null)
								try {stat.close();} catch (Exception e) {}
						}
					}
				} catch (SQLException e) {
					log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
				}
			}
			
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");

				// On Oracle connections, names that start with 'BIN$' and end with '$0' are
				// skipped.
				if (isOrclConn) {
					String tname = tableName.toUpperCase();
					if (tname.startsWith("BIN$") && tname.endsWith("$0")) {
						continue;
					}
				}

				String type = rs.getString("TABLE_TYPE");
				JDBCTable.Type tableType = JDBCTable.Type.TABLE;
				// Only a type of exactly VIEW becomes a view; for HANA any type containing VIEW,
				// such as 'CALC VIEW', does too. Everything else, synonyms and aliases included,
				// is treated as TABLE.
				if (type != null && type.trim().toUpperCase().equals("VIEW")) {
					tableType = JDBCTable.Type.VIEW;
				}
				if (ds.getDriverType() == DBType.HANA) {
					if (type != null && type.trim().toUpperCase().contains("VIEW")) {
						tableType = JDBCTable.Type.VIEW;
					}
				}
				
				
				String desc = null;
				// With comments as aliases, desc is the charset-converted REMARKS, or else the
				// MySQL comment for the table, and then passes through replaceSpecialChar. Without
				// that option desc is simply the table name.
				if(isCommentAsAias()){
					if(hasRemarks){
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception e) {
						}
						desc = desc == null ? null : desc.trim();
						desc = StringUtil.changeCharsetFrom(desc, charset);
					}
					if(StringUtil.isNullOrEmpty(desc) && tableComments.containsKey(tableName)){
						desc = tableComments.get(tableName);
					}
					desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
				}else{
					desc = tableName;
				}
				
				
				// The schema stored on each entry comes from the row itself. KYLIN 'DEFAULT'
				// becomes null, and PRESTO becomes 'catalog.schema' so it matches the input form.
				// ALIYUN_MAX_COMPUTE keeps the caller's spelling when the two differ only in case.
				s = rs.getString("TABLE_SCHEM");
				if (ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)) {
					s = null;
				} else if (ds.getDriverType() == DBType.PRESTO) {
					s = rs.getString("TABLE_CAT") + "." + s;
				} else if (ds.getDriverType() == DBType.ALIYUN_MAX_COMPUTE && StringUtil.equalsIgnoreCase(s, schemaName)) {
					s = schemaName;
				}
				result.add(new JDBCTable(s, tableName, tableType, desc));
			}
			rs.close();
			
			// Teradata macros are listed from DBC.TABLES with kind 'M' and added as PROC entries
			// tagged MACRO. Other drivers get their procedures from JDBC metadata in the else
			// branch.
			if (ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12) {
				//Teradata 宏列表
				String sql = "SELECT TABLENAME,COMMENTSTRING FROM DBC.TABLES WHERE DATABASENAME=? AND TABLEKIND='M'";
				PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
				pstmt.setString(1, schemaName);
				rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), sql));
				while (rs.next()) {
					String tableName = rs.getString("tablename").trim();
					
					String commentString = rs.getString("commentstring");
					if(isCommentAsAias()){
						if (StringUtil.isNullOrEmpty(commentString)) {
							commentString = tableName;
						}else{
							commentString = StringUtil.changeCharsetFrom(commentString.trim(), charset);
						}
					}else{
						commentString = tableName;
					}
					result.add(new JDBCTable(schemaName, tableName, JDBCTable.Type.PROC, JDBCTableType.MACRO,commentString));
				}
				
			} else {
				//获取存储过程列表
				if (ds.getDriverType() == DBType.TIMESTEN) {
					List<JDBCTable> procedures = TimesTenHelper.getProcedures(conn, schemaName);
					result.addAll(procedures);
				} else {
					// EXCEL returns its tables only; no procedure read is attempted.
					if(ds.getDriverType() == DBType.EXCEL){
						return result;
					}
	
					// Failures while reading procedures are only logged, so a driver without
					// procedure metadata still returns its tables.
					try {
						rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
						if (rs != null) {
							rsMeta = rs.getMetaData();
							hasRemarks = false;
							if(isCommentAsAias()){
								for(int i = 1; i <= rsMeta.getColumnCount(); i++){
									if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
										hasRemarks = true;
										break;
									}
								}
							}
							
							while (rs.next()) {
								String desc = null;
								if(isCommentAsAias()){
									if(hasRemarks){
										try {
											desc = rs.getString("REMARKS");
											// For VERTICA, procedures whose REMARKS contain ' in
											// Library ' are left out. A null REMARKS throws inside
											// this try, the exception is ignored, and the row is
											// kept with a null desc.
											if (ds.getDriverType() == DBType.VERTICA && desc.contains(" in Library ")) {
												continue;
											}
										} catch (Exception e) {
										}
										desc = desc == null ? null : desc.trim();
										desc = StringUtil.changeCharsetFrom(desc, charset);
										desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
									}
								}else{
									desc = rs.getString("PROCEDURE_NAME");
								}
								
								// Procedure entries use the constructor that also carries
								// PROCEDURE_CAT as the catalog, which addProcedures later puts
								// into the id and name.
								result.add(new JDBCTable(rs.getString("PROCEDURE_CAT"), 
										rs.getString("PROCEDURE_SCHEM"), 
										rs.getString("PROCEDURE_NAME"),
										JDBCTable.Type.PROC, 
										desc));
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(),e);
					}finally{
						try {
							if(rs != null){
								rs.close();
							}
						} catch (Exception e) {
							log.error(e.getMessage(),e);
						}
					}
					
				}
			}
			
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}
	/**
	 * Finds one table by exact name in a fresh getTables read, or returns null when it is absent.
	 */
	public JDBCTable getJDBCTable(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for(JDBCTable table : tables){
			if(table.getName().equals(tableName)){
				return table;
			}
		}
		return null;
	}
	/**
	 * Same lookup, but the name comparison ignores case.
	 */
	public JDBCTable getJDBCTableIgnoreCase(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for(JDBCTable table : tables){
			if(table.getName().equalsIgnoreCase(tableName)){
				return table;
			}
		}
		return null;
	}
	public void addTables(String dsId, List<JDBCTable> tableList){
			// Short form that adds tables outside an import, with generated ids and the schema
			// folder as parent.
			addTables(dsId, tableList, false);
	}
	/**
	 * Reads every column of each listed schema with one getColumns call per schema and groups them
	 * as schema, then table, then fields. addTables and addTablesWithLog use it only for batches
	 * over 100 tables, so large batches avoid one metadata call per table.
	 */
	private Map<String,Map<String,List<BasicField>>> getAllFields(DataSource ds,Set<String> schemaList) {
		Map<String,Map<String,List<BasicField>>> result = new HashMap<String,Map<String,List<BasicField>>>();
		Connection conn = null;
		try {
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(ds);
			}else{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			ResultSet rs;
			for(String schema : schemaList){
				Map<String,List<BasicField>> tableFields = new HashMap<String,List<BasicField>>();
				result.put(schema, tableFields);
				//取字段列表
				rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, "%", "%");
				ResultSetMetaData rsMeta = rs.getMetaData();
				boolean hasRemarks = false;
				if(isCommentAsAias()){
					for(int i = 1; i <= rsMeta.getColumnCount(); i++){
						if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
							hasRemarks = true;
							break;
						}
					}
				}
				// Rows are grouped by watching TABLE_NAME change. This relies on getColumns
				// returning each table's columns together, which JDBC does by ordering rows by
				// table.
				String lastTableName = null;
				List<BasicField> currentFields = null;
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");

					BasicField field = new BasicField();

					if(!tableName.equals(lastTableName)){
						currentFields = new ArrayList<BasicField>();
						lastTableName = tableName;
						tableFields.put(tableName, currentFields);
					}
					currentFields.add(field);
					
					field.setName(rs.getString("COLUMN_NAME"));
					field.setAlias(field.getName());
					// Ids follow 'FIELD.<ds>.<schema>.<table>.<column>', and a null schema is
					// written as 'null', e.g. 'FIELD.Sales.null.T.C'.
					field.setId("FIELD."+ds.getName()+"."+schema+"."+tableName+"."+field.getName());

					int sqlType = rs.getInt("DATA_TYPE");
					
					ValueType dataType = DbUtil.getValueType(sqlType, rs);
					// BIGINT is always stored as DOUBLE, whatever DbUtil returns.
					if (sqlType == Types.BIGINT) {// bigint
						dataType = ValueType.DOUBLE;
					}
					field.setDataType(dataType);
					
					String desc = null;
					if(isCommentAsAias()){
						if(hasRemarks){
							String charset = ds.getDbCharset();
							try {
								desc = rs.getString("REMARKS");
							} catch (Exception e) {
							}
							desc = StringUtil.changeCharsetFrom(desc, charset);
							// For MYSQL and INFOBRIGHT a non-empty remark is decoded again from
							// its raw bytes as UTF-8, replacing the charset conversion just done.
							// The text is then trimmed, cleaned and passed through limit255.
							if(!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)){
								desc = new String(rs.getBytes("REMARKS"),"UTF-8");
							}
							desc = desc == null ? null : desc.trim();
							desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
							desc = StringUtil.limit255(desc);
						}
						// The remark becomes the alias only when it is non-empty, and the
						// description falls back to the alias.
						if(isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)){
							String alias = desc;
							field.setAlias(alias);
						}
						field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
					}else{
						String alias = rs.getString("COLUMN_NAME");
						field.setAlias(alias);
						field.setDesc(alias);
					}
				}
				rs.close();
			}
			
		} catch (QuararixException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}
	/*
	 * 以临时类型添加表
	 */
	public BasicTable addTableToTempTableSpace(String dsId, JDBCTable table) {
		// Adds one table under the source's temporary schema folder rather than the regular one.
		// The id is 'TAB.TEMP.<ds>.<schema>.<NAME>' with the table name upper-cased, e.g.
		// 'TAB.TEMP.Sales.dbo.ORDERS'.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if(dataSource == null || dsCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		List<BasicTable> addedTables = new ArrayList<BasicTable>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		
		BasicTable newTable = new BasicTable();
		newTable.setId("TAB.TEMP."+dataSource.getName()+"."+table.getSchema()+"."+table.getName().toUpperCase());
		// Excel sheet names are stored in brackets, e.g. '[Sheet1]', and addAllFields strips them
		// again before reading columns.
		if (isExcel) {
			newTable.setName("[" + table.getName() + "]");
		} else {
			newTable.setName(table.getName());
		}
		String alias = table.getName();
		if(isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())){
			alias = table.getDesc();
		}
		newTable.setAlias(alias);
		newTable.setDesc(table.getDesc());
		newTable.setSchema(table.getSchema());
		newTable.setDataSource(dataSource);
		
		JDBCTable.Type type = table.getType();

		// 保存BasicTable
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
		ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getTempSchemaCatalogElement(newTable,dsId);
		// Views get a BASEVIEW node and everything else a BASETABLE node.
		ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable, type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name());

		Connection conn = null;
		try {
			if(!dataSource.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(dataSource);
			}else{
				conn = ConnectionPool.getInstance().getConnection(dataSource);
			}
			//添加字段
			addAllFields(conn,tableNode,dataSource,newTable);
		}
		catch (QuararixException e) {
			throw e;
		}catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
		}
		// The table is added to the in-memory tables list only after the flush, so
		// dataSource.getTables() stays in step without a reload.
		addedTables.add(newTable);
		FreeQueryDAOFactory.getBasicTableDAO().flush();
		
		//同步刷新
		if(dataSource.getTables() == null){
			dataSource.setTables(addedTables);
		}else{
			dataSource.getTables().addAll(addedTables);
		}
		return newTable;
	}
	
	private Connection getOracleConnection(DataSource ds) throws Exception{
		// JNDI sources still go through the pool. Any other source loads its driver class with
		// DAOModule.classLoader and connects directly, outside the pool, so the caller must close
		// the connection.
		if(ds.getUrl().startsWith("JNDI:")){
			return ConnectionPool.getInstance().getConnection(ds);
		}else{
			Connection conn = null;
			Driver driver = (Driver)DAOModule.classLoader.loadClass(ds.getDriver()).newInstance();
			Properties prop = new Properties();
			// Authentication type DYNAMIC uses the dynamic user and password instead of the stored
			// ones.
			if(StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")){
				prop.setProperty("user", ds.getDynamicUser());
				prop.setProperty("password", ds.getDynamicPassword());
			}else{
				prop.setProperty("user", ds.getUser());
				prop.setProperty("password", ds.getPassword());
			}
			if(isCommentAsAias()){
				// When comments serve as aliases, the 'remarks' property is passed to the driver
				// as 'true'.
				prop.setProperty("remarks", "true");
			}
			conn = driver.connect(ds.getUrl(), prop);
			return conn;
		}
	}
	/**
	 * True when the Notes_Fname setting is missing or exactly 'YES'; any other value, lower-case
	 * 'yes' included, turns comment aliases off. The setting is read on every call, and many loops
	 * here call this once per row.
	 */
	public boolean isCommentAsAias(){
		String fileRoot = FreeQueryModule.getInstance().getSystemConfigService().getValue("Notes_Fname");
		return fileRoot == null || "YES".equals(fileRoot);
	}


	// 当开启重建索引缓存，以下属性记录重建索引服务要使用的缓存

	private void addAllFields(Connection conn, ICatalogElement tableFolder, DataSource ds, BasicTable table) {
		// Reads a table's columns and saves them as fields with nodes under tableFolder. It tries
		// getColumns first, except for PRESTO. If that finds nothing and the source is not a
		// script source, it uses the columns of an empty SELECT.
		String tableName = table.getName();

		try {
			if (ds.getDriverType() == DBType.EXCEL)
				tableName = tableName.substring(1, tableName.length() - 1);
			String getColumnsTable = tableName;
			// The name passed to getColumns is adjusted per driver: ORACLE doubles every '/', and
			// MSSQL doubles every backslash.
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				getColumnsTable = getColumnsTable.replace("/", "//");
			}
			if (ds.getDriverType() == DBType.MSSQL) {
				getColumnsTable = getColumnsTable.replace("\\", "\\\\");
			}
			List<BasicField> fields = new ArrayList<BasicField>();

			// 从元数据获取字段
			if(ds.getDriverType() != DBType.PRESTO){//PRESTO仅用SELECT方式获取字段
				fields = getFieldsBySelectColumns(conn, ds, getColumnsTable, table);
			}

			// 从空语句获取字段
			int index = fields.size();
			if (index == 0) {
				if(!DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
					fields = getFieldsBySelectEmpty(conn, ds, tableName, table);
				}
			}

			index = fields.size();

			// 达梦数据库先flush当前会话
			if(ds.getDriverType() == DBType.DAMENG){
				HibernateUtil.flush();
			}

			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			// New fields are saved and given nodes with orders counting down from the field count,
			// so with no retries the first column gets count-1 and the last 0. When the catalog
			// reports CATALOG_DUPLICATE_FOLDER, the alias gets a numeric suffix and the node is
			// tried again, e.g. 'Amount', then 'Amount1', then 'Amount2'. Each attempt, retries
			// included, takes the next lower order.
			for (BasicField field : fields) {
				BasicField dbFiled = fieldDAO.load(field.getId());
				if (dbFiled == null) {
					fieldDAO.save(field);

					int suffix = 0;
					String alias = field.getAlias();
					while (true) {
						try {
							catalogTreeModule.createResourceNode(tableFolder.getId(), field, CatalogElementType.FIELD.name(), --index);
							// A renamed alias is written back, because the field was saved before
							// it was renamed.
							if (suffix > 0)
								fieldDAO.update(field);
							break;

						} catch (QuararixException ex) {
							if (ex.getErrorCode() == CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
								field.setAlias(alias + (++suffix));
							else
								throw ex;
						}
					}
				} else {
					// 同步字段的别名、描述、类型和格式
					dbFiled.setAlias(field.getAlias());
					dbFiled.setDesc(field.getDesc());
					dbFiled.setDataType(field.getDataType());
					dbFiled.setDataFormat(field.getDataFormat());

					int suffix = 0;
					String alias = field.getAlias();
					while (true) {
						try {
							fieldDAO.update(dbFiled);
							// 更新TREENODE上的字段信息
							catalogTreeModule.updateCatalogElement(field.getId(), field.getAlias(), field.getDesc());
							break;
						} catch (QuararixException ex) {
							if (ex.getErrorCode() == CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER) {
								field.setAlias(alias + (++suffix));
							} else
								throw ex;
						}
					}
				}
			}
			table.setFields(fields);
		} catch (QuararixException be) {
			throw be;
		} catch (Exception be) {
			// Failures that are not QuararixExceptions are wrapped with 'schema.table' as detail,
			// or just the table name when there is no schema.
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, be).setDetail((StringUtil
					.isNullOrEmpty(table.getSchema()) ? "" : (table.getSchema() + ".")) + tableName);
		}
	}

	private List<BasicField> getFieldsBySelectColumns(Connection conn, DataSource ds, String getColumnsTable, BasicTable table)
			throws SQLException, UnsupportedEncodingException {
		List<BasicField> fields = new ArrayList<BasicField>();
		ResultSet rs = null;
		try {
			rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
						hasRemarks = true;
				}
			}
			Set<String> nameSet = new HashSet<>();// getColumns可能返回重复的字段名
			while (rs.next()) {
				String fieldName = rs.getString("COLUMN_NAME");
				if (!nameSet.add(fieldName)) {
					continue;
				}
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);
				field.setName(fieldName);
				// The starting alias strips every character that is not an ASCII word character, a
				// CJK ideograph, an underscore or a space. For example 'order-date(1)' becomes
				// 'orderdate1'.
				field.setAlias(
						field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
						+ table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				// BIGINT is stored as DOUBLE whatever DbUtil returns, the same rule getAllFields
				// applies.
				if (sqlType == Types.BIGINT) {
					dataType = ValueType.DOUBLE;
				}
				// For MSSQL, columns that map to STRING but report type name 'date' or 'time'
				// become DATE or TIME.
				if (ds.getDriverType() == DBType.MSSQL && dataType == ValueType.STRING) {
					String typeName = rs.getString("TYPE_NAME");
					if ("date".equals(typeName)) {
						dataType = ValueType.DATE;
					} else if ("time".equals(typeName)) {
						dataType = ValueType.TIME;
					}
				}
				field.setDataType(dataType);

				String desc = null;
				if (isCommentAsAias()) {
					if (hasRemarks) {
						String charset = ds.getDbCharset();
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception ignore) {
						}
						desc = StringUtil.changeCharsetFrom(desc, charset);
						if (!StringUtil.isNullOrEmpty(desc)
								&& (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
						desc = StringUtil.limit255(desc);
					}

					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
						String alias = desc;
						field.setAlias(alias);
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					String alias = rs.getString("COLUMN_NAME");
					field.setAlias(alias);
					field.setDesc(alias);
				}
			}
		} finally {
			DbUtil.closeDBObject(rs, null, null);
		}
		return fields;
	}

	/**
	 * Falls back to the metadata of 'SELECT * FROM schema.table WHERE 1=0', which returns no rows
	 * but still lists every column. Ids, aliases and types are set the same way as in the
	 * getColumns path.
	 */
	private List<BasicField> getFieldsBySelectEmpty(Connection conn, DataSource ds, String tableName, BasicTable table)
			throws SQLException {
		List<BasicField> fields = new ArrayList<BasicField>();
		Statement st = null;
		ResultSet rs = null;
		try {
			Map<String, String> commentsMap = new HashMap<String, String>();
			if (isCommentAsAias() && ds.getDriverType() == DBType.ORACLE) {// 如果是ORACLE，则在ALL_COL_COMMENTS视图中查别名。
				// For ORACLE, column comments of a synonym's target table are read through
				// ALL_SYNONYMS. Errors are logged and the method carries on without comment
				// aliases.
				try {
					String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  "
							+ "INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  "
							+ "WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
					PreparedStatement ps = conn.prepareStatement(sql);
					ps.setString(1, tableName);
					ps.setString(2, table.getSchema());
					rs = ps.executeQuery();
					while (rs.next()) {
						String columnName = rs.getString(1);
						String comments = rs.getString(2);
						commentsMap.put(columnName, comments);
					}
					rs.close();
					ps.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			String identifierQuoteString = ds.getIdentifierQuoteString();
			if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
				identifierQuoteString = "";
			}
			// When configured, the identifier quote wraps schema and table separately; with '"'
			// the SQL reads "dbo"."T".
			tableName = identifierQuoteString + tableName + identifierQuoteString;
			String schema = table.getSchema();
			// QuararixUnionDB 中以 .DEFAULT 结尾的 schema 不拼入查询语句
			if (table.getId().startsWith("TAB.QuararixUnionDB") && schema.endsWith(".DEFAULT")) {
				schema = null;
			}
			// For PRESTO a 'catalog.schema' value is split so the outer quotes produce "c1"."s1".
			// This assumes the quote string is a double quote.
			if (DBType.PRESTO == ds.getDriverType()) {
				int schemaIndex = schema.indexOf('.');
				if (schemaIndex > -1) {
					schema = schema.substring(0, schemaIndex) + "\".\"" + schema.substring(schemaIndex + 1);
				}
			}
			String sql = "SELECT * FROM "
					+ (StringUtil.isNullOrEmpty(schema) ? "" : (identifierQuoteString + schema + identifierQuoteString + "."))
					+ tableName + " WHERE 1=0";
			// ALIYUN_ANALYTIC_DB rewrites the SQL through its helper, using the source URL.
			if (ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB) {
				sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
			}
			log.debug("get field sql is " + sql);
			st = conn.createStatement();
			rs = PreparedStatementWarp.executeQuery(st, DBSQLUtil.createSQLLog(ds.getAlias(), "system",
					FreeQueryModule.getInstance().getStateModule(), sql));
			ResultSetMetaData rsMeta = rs.getMetaData();
			for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
				BasicField field = new BasicField();
				field.setTable(table);

				String columnName = rsMeta.getColumnName(i);
				field.setName(columnName);
				// 别名的处理
				String desc = commentsMap.get(columnName);
				if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
					field.setAlias(StringUtil.limit255(desc));
				} else {
					field.setAlias(columnName);
				}
				// 字段id
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."+ table.getName() + "." + field.getName());
				
				// 字段类型
				int sqlType = rsMeta.getColumnType(i);
				ValueType dataType = DbUtil.getValueType(sqlType, null);
				// DECIMAL or NUMERIC with scale 0 and precision under 10 becomes INTEGER, since 9
				// digits always fit an int. NUMBER(9,0) becomes INTEGER, while NUMBER(10,0) keeps
				// DbUtil's type.
				if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
						&& rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {
					dataType = ValueType.INTEGER;
				}
				field.setDataType(dataType);
				fields.add(field);
			}
		} finally {
			DbUtil.closeDBObject(rs, st, null);
		}
		return fields;
	}

	/**
	 * Reads columns live and returns unsaved BasicField objects holding only name, alias, type and
	 * description. No ids, tables or catalog nodes are set.
	 */
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String tableName) {
		Connection conn = null;
		try {
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
			conn = ConnectionPool.getInstance().getConnection(ds);
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, tableName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
						hasRemarks = true;
						break;
					}
				}
			}
			List<BasicField> fields = new ArrayList<BasicField>();
			while (rs.next()) {
				BasicField field = new BasicField();
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				field.setAlias(field.getName());

				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				if (sqlType == Types.BIGINT) {
					dataType = ValueType.DOUBLE;
				}
				field.setDataType(dataType);

				String desc = null;
				if (isCommentAsAias()) {
					if (hasRemarks) {
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception ignore) {
						}
						if (!StringUtil.isNullOrEmpty(desc)
								&& (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						desc = StringUtil.limit255(desc);
					}

					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
						field.setAlias(desc);
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					field.setDesc(field.getAlias());
				}
			}
			rs.close();
			return fields;
		} catch (QuararixException be) {
			throw be;
		} catch (Exception be) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, be);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
	}

	/**
	 * 从数据源移除表
	 * 
	 * @param dsId      数据源ID
	 * @param tableList
	 */
	public void removeTables(String dsId, List<BasicTable> tableList) {
		// Deletes each table's catalog element, then drops the same objects from the source's
		// in-memory list. A null list returns right after the write check.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		if (tableList == null)
			return;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		for (BasicTable table : tableList) {
			catalogTreeModule.deleteCatalogElement(table.getId());
		}

		ds.getTables().removeAll(tableList);
	}

	/**
	 * Same as removeTables, for procedures.
	 */
	public void removeProcedures(String dsId, List<BasicProcedure> selectProc) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		if (null == selectProc)
			return;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		for (BasicProcedure proc : selectProc) {
			catalogTreeModule.deleteCatalogElement(proc.getId());
		}

		ds.getProcedures().removeAll(selectProc);
	}

	/**
	 * 从数据源添加存储过程
	 * 
	 * @param dsId        数据源ID
	 * @param addProcList
	 */
	public void addProcedures(String dsId, List<JDBCTable> addProcList) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);

		if (addProcList.size() == 0)
			return;

		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (dataSource == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);

		if (dataSource == null || dsCatalog == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		try {

			for (JDBCTable table : addProcList) {
				BasicProcedure newProc = new BasicProcedure();
				// Ids follow 'PROC.<ds>.<schema>.<catalog>.<name>', with null parts written as
				// 'null', e.g. 'PROC.Sales.dbo.null.P1'. syncSchema parses this form back to match
				// procedures.
				newProc.setId("PROC." + dataSource.getName() + "." + table.getSchema() + "." + table.getCatalog() + "."
						+ table.getName());
				newProc.setCatalog(table.getCatalog());
				// When there is a catalog and the source is not DAMENG_V6, name and alias are
				// prefixed with it, e.g. 'C1.P1'. Otherwise the alias is the description, or the
				// name when the description is empty.
				if (StringUtil.isNullOrEmpty(table.getCatalog()) || dataSource.getDriverType() == DBType.DAMENG_V6) {
					newProc.setName(table.getName());
				} else {
					newProc.setName(table.getCatalog() + "." + table.getName());
				}

				if (StringUtil.isNullOrEmpty(table.getCatalog()) || dataSource.getDriverType() == DBType.DAMENG_V6) {
					String alias = StringUtil.isNullOrEmpty(table.getDesc()) ? table.getName() : table.getDesc();
					newProc.setAlias(alias);
				} else {
					newProc.setAlias(table.getCatalog() + "." + table.getAlias());
				}
				newProc.setDesc(table.getDesc());
				newProc.setSchema(table.getSchema());
				newProc.setDataSource(dataSource);
				newProc.setTableType(table.getTableType());
				FreeQueryDAOFactory.getBasicProcedureDAO().save(newProc);

				// 建立到所属schema文件夹下面
				ICatalogElement schameCatalogElement = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newProc);
				catalogTreeModule.createResourceNode(schameCatalogElement.getId(), newProc, CatalogElementType.BASEPROCEDURE.name());
			}
		} catch (Exception e) {
			// Any failure, QuararixExceptions included, is rewrapped as META_GET_SCHEMAS_ERROR.
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		}

	}

	/**
	 * 获取一个TempTable
	 * 
	 * @param tempTableID
	 */
	public TempTable getTempTable(String tempTableID) {
		return FreeQueryDAOFactory.getTempTableDAO().load(tempTableID);
	}

	public BasicTable getTable(String tableId) {
		// While reIndexingCache is set, only its map is consulted. An id that is not cached gives
		// the map's result, and the DAO is not asked.
		if (reIndexingCache == null)
			return FreeQueryDAOFactory.getBasicTableDAO().load(tableId);

		return reIndexingCache.basicTablesCache.get(tableId);
	}

	public BasicField getField(String field) {
		if (reIndexingCache == null)
			return FreeQueryDAOFactory.getBasicFieldDAO().load(field);

		return reIndexingCache.basicFieldsCache.get(field);
	}

	public BasicProcedure getProcedure(String procId) {
		return FreeQueryDAOFactory.getBasicProcedureDAO().load(procId);
	}

	public BasicProcedureResultSet getProcedureResultSet(String resultSetId) {
		return FreeQueryDAOFactory.getBasicProcedureResultSetDAO().load(resultSetId);
	}

	public BasicProcedureField getProcedureField(String fieldId) {
		return FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(fieldId);
	}

	/**
	 * Returns the table's fields in catalog order, following folder nodes through
	 * getFieldsOfTable. The table is looked up through getTable, so the cache applies to it.
	 */
	public List<BasicField> getFields(String tableId) {
		BasicTable table = getTable(tableId);
		if (table == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST).setDetail(tableId);

		// 读取并按顺序排序
		final Map<String, Integer> orders = new HashMap<String, Integer>();
		List<BasicField> fields = getFieldsOfTable(tableId);
		for (int i = 0; i < fields.size(); i++)
			orders.put(fields.get(i).getId(), i);

		// 过滤并比较
		for (Iterator<BasicField> it = fields.iterator(); it.hasNext();) {
			BasicField field = it.next();
			if (!orders.containsKey(field.getId()))
				it.remove();
		}
		Collections.sort(fields, new Comparator<BasicField>() {
			@Override
			public int compare(BasicField a, BasicField b) {
				Integer ao = orders.get(a.getId());
				Integer bo = orders.get(b.getId());
				return ao - bo;
			}
		});
		return fields;
	}

	/**
	 * 修改field
	 * 
	 * @param field
	 */
	public void updateField(BasicField field, boolean checkedAlias) {
		// The alias defaults to the stored name, and a changed alias must be unused within the
		// same table. The catalog node is updated with JSON holding alias and desc, plus
		// checkedAlias true when the caller asks for it.
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getBasicFieldDAO().beginTransaction();

		BasicField dbField = FreeQueryDAOFactory.getBasicFieldDAO().load(field.getId());
		if (dbField == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);

		if (StringUtil.isNullOrEmpty(field.getAlias()))
			field.setAlias(dbField.getName());

		// 检查是否有重名别名
		if (!dbField.getAlias().equals(field.getAlias())) {
			if (FreeQueryDAOFactory.getBasicFieldDAO().getByAlias(dbField.getTable().getId(), field.getAlias()) != null)
				throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST);
		}

		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setDataFormat(field.getDataFormat());

		JSONObject obj = new JSONObject();
		obj.put("alias", dbField.getAlias());
		obj.put("desc", dbField.getDesc());
		if (checkedAlias)
			obj.put("checkedAlias", true);

		catalogTreeModule.updateCatalogNode(field.getId(), obj.toString(), null);
	}

	/**
	 * 修改table
	 * 
	 * @param table
	 */
	public void updateTable(BasicTable table) {
		// Same rules as updateField, except that aliases must be unique within the table's data
		// source.
		catalogTreeModule.assertAccessible(table.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getBasicTableDAO().beginTransaction();

		BasicTable dbTable = FreeQueryDAOFactory.getBasicTableDAO().load(table.getId());
		if (dbTable == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);

		if (StringUtil.isNullOrEmpty(table.getAlias()))
			table.setAlias(dbTable.getName());

		// 检查是否有重名别名
		if (!dbTable.getAlias().equals(table.getAlias())) {
			if (FreeQueryDAOFactory.getBasicTableDAO().getByAlias(dbTable.getDataSource().getId(),
					table.getAlias()) != null)
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}

		dbTable.setAlias(table.getAlias());
		dbTable.setDesc(table.getDesc());

		catalogTreeModule.updateCatalogElement(table.getId(), dbTable.getAlias(), dbTable.getDesc());
	}



	/**
	 * Same rules for table link views: the alias defaults to the stored name and must be unique
	 * within the data source. The layout is copied as well.
	 */
	public void updateTableLinkView(TableLinkView tableLinkView) {
		catalogTreeModule.assertAccessible(tableLinkView.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getTableLinkViewDAO().beginTransaction();
		
		TableLinkView dbTableLinkView = FreeQueryDAOFactory.getTableLinkViewDAO().load(tableLinkView.getId());
		if(dbTableLinkView==null){
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(tableLinkView.getAlias())){
			tableLinkView.setAlias(dbTableLinkView.getName());
		}
		if(!dbTableLinkView.getAlias().equals(tableLinkView.getAlias()) && FreeQueryDAOFactory.getTableLinkViewDAO().getByAlias(dbTableLinkView.getDataSource().getId(), tableLinkView.getAlias())!=null){
			throw new QuararixException(FreeQueryErrorCode.META_TABLE_LINK_VIEW_EXIST);
		}
		dbTableLinkView.setAlias(tableLinkView.getAlias());
		dbTableLinkView.setDesc(tableLinkView.getDesc());
		dbTableLinkView.setLayout(tableLinkView.getLayout());
		catalogTreeModule.updateCatalogElement(tableLinkView.getId(), tableLinkView.getAlias(), tableLinkView.getDesc());
		
	}

	public TableLinkView getTableLinkView(String id) {
		if(reIndexingCache==null)
			return FreeQueryDAOFactory.getTableLinkViewDAO().load(id);
		else
			return reIndexingCache.tableLinkViewsCache.get(id);
	}

	/**
	 * Write access is checked on a child folder of the source rather than the source node itself:
	 * the DATASOURCE child for DS.QuararixUnionDB and the LINK_VIEWS child for any other source. A
	 * missing folder raises CATALOG_ELEMENT_NOT_FOUND.
	 */
	public TableLinksViewBO createTableLinkViewBO(String dataSourceId) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(dataSourceCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		}
		if(StringUtil.equals("DS.QuararixUnionDB", dataSourceId)){
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
			}
		}else{
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
			}
		}
		catalogTreeModule.assertAccessible(dataSourceCatalog.getId(), PurviewType.WRITE);
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		return new TableLinksViewBO(ds);
	}
	
	public TableLinksViewBO createThemeTableLinkViewBO(String dataSourceId) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(dataSourceCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		}
		if(StringUtil.equals("DS.QuararixUnionDB", dataSourceId)){
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
			}
		}else{
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
			}
		}
		// The theme variant resolves the same folder, but asserts write access only when table
		// links are global.
		if(BusinessThemeService.getInstance().isGlobalTableLinks()){
			catalogTreeModule.assertAccessible(dataSourceCatalog.getId(), PurviewType.WRITE);
		}
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		return new TableLinksViewBO(ds);
	}

	public TableLinksViewBO getTableLinkViewBO(String id) {
		return new TableLinksViewBO(id);
	}

	/**
	 * The alias defaults to the name, and names are unique per data source. The id is
	 * 'CALCFIELD.<ds node name>.<name>', e.g. 'CALCFIELD.Sales.Profit'.
	 */
	public CalcField createCalcField(String parentDataSourceId, String folderId, CalcField calcField) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(parentDataSourceId);
		if(dataSourceCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentDataSourceId);
		}
		ICatalogElement folderCatalog = catalogTreeModule.getCatalogElementById(folderId);
		if(folderCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(folderId);
		}
		catalogTreeModule.assertAccessible(folderId, PurviewType.WRITE);
		if(StringUtil.isNullOrEmpty(calcField.getAlias())){
			calcField.setAlias(calcField.getName());
		}
		if(FreeQueryDAOFactory.getCalcFieldDAO().getByName(parentDataSourceId, calcField.getName()) != null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_EXIST);
		}
		calcField.setId("CALCFIELD." + dataSourceCatalog.getName() + "." + calcField.getName());
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(parentDataSourceId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		calcField.setDataSource(dataSource);
		FreeQueryDAOFactory.getCalcFieldDAO().save(calcField);
		catalogTreeModule.createResourceNode(folderId, calcField, CatalogElementType.CALC_FIELD.name());
		return calcField;
	}

	/**
	 * Copies the editable properties onto the stored record inside a begun transaction. Name and
	 * id stay as they are.
	 */
	public void updateCalcField(CalcField calcField) {
		catalogTreeModule.assertAccessible(calcField.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getCalcFieldDAO().beginTransaction();
		
		CalcField dbCalcField = FreeQueryDAOFactory.getCalcFieldDAO().load(calcField.getId());
		if(dbCalcField==null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(calcField.getAlias())){
			calcField.setAlias(dbCalcField.getName());
		}
		dbCalcField.setAlias(calcField.getAlias());
		dbCalcField.setDesc(calcField.getDesc());
		dbCalcField.setExpression(calcField.getExpression());
		dbCalcField.setDataType(calcField.getDataType());
		dbCalcField.setDataFormat(calcField.getDataFormat());
		dbCalcField.setCondition(calcField.getCondition());
		dbCalcField.setIsInGroup(calcField.getIsInGroup());
		dbCalcField.setIsBuildSql(calcField.getIsBuildSql());
		catalogTreeModule.updateCatalogElement(calcField.getId(), dbCalcField.getAlias(), dbCalcField.getDesc());
		
	}

	public CalcField getCalcField(String id) {
		return FreeQueryDAOFactory.getCalcFieldDAO().load(id);
	}

	public List<DataSource> getAllDataSource() {
		return FreeQueryDAOFactory.getDataSourceDAO().findAll();
	}


	/**
	 * The id is 'PARAM.<ds>.<name>', and an id already in use raises SYSRES_DUPLICATE_NAME.
	 */
	public Parameter createParameter(String dsId, String parentNodeId, Parameter param) {
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		param.setId("PARAM." + dataSource.getName() + "." + param.getName());
		if(FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null){
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(param.getName());
		}
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param, CatalogElementType.PARAM.name());
		return param;
	}

	public Parameter getParameter(String id) {
		return FreeQueryDAOFactory.getParameterDAO().load(id);
	}

	public void updateParameter(Parameter param) {
		catalogTreeModule.assertAccessible(param.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getParameterDAO().beginTransaction();
		
		Parameter dbParam = FreeQueryDAOFactory.getParameterDAO().load(param.getId());
		if(dbParam==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		dbParam.setAlias(param.getAlias());
		dbParam.setDesc(param.getDesc());
		dbParam.setType(param.getType());
		dbParam.setStandByType(param.getStandByType());
		dbParam.setStandByValue(param.getStandByValue());
		dbParam.setDefaultType(param.getDefaultType());
		dbParam.setDefaultValue(param.getDefaultValue());
		dbParam.setDisplay(param.isDisplay());
		dbParam.setManual(param.isManual());
		dbParam.setComponentType(param.getComponentType());
		dbParam.setComponentDefine(param.getComponentDefine());
		
		dbParam.setRootType(param.getRootType());
		dbParam.setRootValue(param.getRootValue());
		dbParam.setTreeExtType(param.getTreeExtType());
		dbParam.setCheckedInStandby(param.getCheckedInStandby());
		
		dbParam.setMultSelect(param.isMultSelect());
		dbParam.setCacheable(param.getCacheable());
		dbParam.setExtension(param.getExtension());
		catalogTreeModule.updateCatalogElement(param.getId(), dbParam.getAlias(), dbParam.getDesc());
		
	}
	
	public TransformRule createTransformRule(String dsId, String parentNodeId, TransformRule transformRule) {
		
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		// The id is 'TRANSFORMRULE.<ds>.<name>'. Name and alias are each checked for duplicates
		// through the DAO's lookups before the data source is attached.
		transformRule.setId("TRANSFORMRULE." + dataSource.getName() + "." + transformRule.getName());
		
		

		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		
		TransformRule tr = trd.getTransformRuleByName(transformRule.getName());
		if(tr!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(transformRule.getName());
		
		tr = trd.getTransformRuleByAlias(transformRule.getAlias());
		if(tr!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(transformRule.getAlias());
		transformRule.setDataSource(dataSource);
		
		FreeQueryDAOFactory.getTransformRuleDAO().save(transformRule);
		
		catalogTreeModule.createResourceNode(parentCatalog.getId(), transformRule, CatalogElementType.TRANSFORMRULE.name());
		return transformRule;
	}

	public TransformRule getTransformRule(String id) {
		return FreeQueryDAOFactory.getTransformRuleDAO().load(id);
	}
	
	public List<TransformRule> getAllTransformRules() {
		return FreeQueryDAOFactory.getTransformRuleDAO().getAllTransformRules();
	}
	public List<MaskingRule> getAllMaskingRules() {
		return FreeQueryDAOFactory.getMaskingRuleDAO().maskList();
	}
	
	public List<TransformRule> getAllTransformRulesByDataSourceId(String dataSourceId) {
		return FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByDataSourceId(dataSourceId);
	}

	public void updateTransformRule(TransformRule rule) {
		String trid = rule.getId();
		catalogTreeModule.assertAccessible(trid, PurviewType.WRITE);

		FreeQueryDAOFactory.getTransformRuleDAO().beginTransaction();
		
		TransformRule dbTransformRule = FreeQueryDAOFactory.getTransformRuleDAO().load(trid);
		if(dbTransformRule==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		// A changed alias must not be used by another rule.
		if(!dbTransformRule.getAlias().equals(rule.getAlias()))
		{
			TransformRule tr = FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByAlias(rule.getAlias());
			if(tr!=null)
				throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getAlias());
		}

		dbTransformRule.setAlias(rule.getAlias());
		dbTransformRule.setRuleType(rule.getRuleType());
		dbTransformRule.setRuleValue(rule.getRuleValue());
		dbTransformRule.setRuleDefine(rule.getRuleDefine());
		dbTransformRule.setDesc(rule.getDesc());
		
		catalogTreeModule.updateCatalogElement(dbTransformRule.getId(), dbTransformRule.getAlias(), dbTransformRule.getDesc());

		// Grid data cached for this rule in the session map 'sqlRuleGridDataMap' is dropped after
		// the update.
		Map<String,GridData> sqlRuleGridDataMap = (Map<String,GridData>)FreeQueryModule.getInstance().getStateModule().getSessionAttribute("sqlRuleGridDataMap");
		if(sqlRuleGridDataMap!=null && sqlRuleGridDataMap.keySet().contains(trid))
			sqlRuleGridDataMap.remove(trid);
	}
	

	public OrderRule getOrderRule(String id) {
		return FreeQueryDAOFactory.getOrderRuleDAO().load(id);
	}


	public ScheduleTask createScheduleTask(String parentNodeId, ScheduleTask scheduleTask) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		// Task ids are 'SCHEDULETASK.' plus the name, with no data source part, so task names are
		// unique across the system.
		scheduleTask.setId("SCHEDULETASK." + scheduleTask.getName());
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		ScheduleTask st = std.load(scheduleTask.getId());
		if(st!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(scheduleTask.getName());
		std.save(scheduleTask);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), scheduleTask, CatalogElementType.SCHEDULETASK.name());
		return scheduleTask;
	}

	public ScheduleTask getScheduleTask(String id) {
		return FreeQueryDAOFactory.getScheduleTaskDAO().load(id);
	}

	public List<ScheduleTask> getAllScheduleTasks() {
		return FreeQueryDAOFactory.getScheduleTaskDAO().findAll();
	}


	public void updateScheduleTask(ScheduleTask scheduleTask) {
		catalogTreeModule.assertAccessible(scheduleTask.getId(), PurviewType.WRITE);
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		std.beginTransaction();
		ScheduleTask s_task = std.load(scheduleTask.getId());
		if(s_task == null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		s_task.setAlias(scheduleTask.getAlias());
		s_task.setDesc(scheduleTask.getDesc());
		s_task.setStatus(scheduleTask.getStatus());
		s_task.setDefine(scheduleTask.getDefine());
		catalogTreeModule.updateCatalogElement(s_task.getId(), s_task.getAlias(), s_task.getDesc());
	}

	public boolean isThemeNameExist(BusinessTheme theme) {
		// These checks rebuild the same ids the theme save path creates: THEME.<ds>.<theme>,
		// BIZOBJ.<ds>.<theme>.<object> and BIZATTR.<ds>.<theme>.<attribute>.
		BusinessTheme dbTheme = FreeQueryDAOFactory.getBusinessThemeDAO().load("THEME." + theme.getDataSource().getName() + "." + theme.getName());
		return dbTheme != null;
	}

	public boolean isBusinessObjectNameExist(BusinessTheme theme, String bizObjName) {
		BusinessObject bizObj = FreeQueryDAOFactory.getBusinessObjectDAO().load("BIZOBJ." + theme.getDataSource().getName() + "." + theme.getName() + "." + bizObjName);
		return bizObj != null;
	}

	public boolean isBusinessAttributeNameExist(BusinessTheme theme, String bizAttrName) {
		BusinessAttribute bizAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load("BIZATTR." + theme.getDataSource().getName() + "." + theme.getName() + "." + bizAttrName);
		return bizAttr != null;
	}

	public BusinessTheme openBizTheme(String bizThemeId) {
		catalogTreeModule.assertAccessible(bizThemeId, PurviewType.READ);
		BusinessTheme theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
		// Root objects are loaded separately, and the whole tree is then walked so children and
		// attributes are read before the theme is returned.
		theme.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(bizThemeId));
		if(theme.getRootObjects()!=null){
			for(BusinessObject bo : theme.getRootObjects()){
				initBusinessObject(bo);
			}
		}
		try{
			// Reading the aliases forces the data source and link view to load. Any failure there
			// is reported as META_DATASOURCE_NOT_EXIST.
			theme.getDataSource().getAlias();
			if(theme.getTableLinkView()!=null){
				theme.getTableLinkView().getAlias();
			}
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return theme;
	}
	
	public BusinessTheme openBizThemeWithoutInitChildren(String bizThemeId) {
		catalogTreeModule.assertAccessible(bizThemeId, PurviewType.READ);
		BusinessTheme theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
		theme.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(bizThemeId));
		try{
			theme.getDataSource().getAlias();
			if(theme.getTableLinkView()!=null){
				theme.getTableLinkView().getAlias();
			}
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return theme;
	}

	/**
	 * Reads each object's name, child objects and attributes recursively. The values are thrown
	 * away; only the reading matters.
	 */
	private void initBusinessObject(BusinessObject bo){
		bo.getName();
		if(bo.getChildObjects()!=null){
			for(BusinessObject child : bo.getChildObjects()){
				initBusinessObject(child);
			}
		}
		if(bo.getAttributes() != null){
			for(BusinessAttribute ba : bo.getAttributes()){
				ba.getName();
			}
		}
	}

	/**
	 * Builds a fresh copy of the theme with derived ids through rebuildTheme, saves it and its
	 * tree under folderId, then flushes. conditionId, when given, is an existing filters node to
	 * move under the new theme.
	 */
	public String saveBizTheme(String folderId, BusinessTheme theme, String conditionId) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(folderId);
		if(parentCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		Map<String, BusinessObject> oldObjIdMap = new HashMap<String, BusinessObject>();
		Map<String, BusinessAttribute> oldAttrIdMap = new HashMap<String, BusinessAttribute>();
		BusinessTheme _theme = rebuildTheme(theme, oldObjIdMap, oldAttrIdMap);
		saveBizTheme(parentCatalog, _theme, conditionId);
		FreeQueryDAOFactory.getBusinessThemeDAO().flush();
		return _theme.getId();
	}

	private void saveBizTheme(ICatalogElement parentCatalog, BusinessTheme theme, String rootFiltersId){
		// A theme whose id is already stored raises META_BIZ_THEME_EXIST.
		if(FreeQueryDAOFactory.getBusinessThemeDAO().load(theme.getId()) != null) throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_EXIST);
		//执行保存操作
		FreeQueryDAOFactory.getBusinessThemeDAO().save(theme);
		ICatalogElement themeCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), theme, CatalogElementType.BUSINESS_THEME.name());
		//保存的时候先不需要传递业务主题目录的orderMap
		if(theme.getRootObjects() != null){
			// Root objects get descending orders from the root count, so the first root gets
			// count-1 and the last 0. The empty maps mean no saved orders, permissions or extended
			// data apply.
			int index = theme.getRootObjects().size();
			for(BusinessObject obj : theme.getRootObjects()){
				saveBusinessObject(themeCatalog, obj, --index, new HashMap<String,Integer>(), new HashMap<String,IResourcePermission>(), new HashMap<String,String>());
			}
		}
		
		// Without a filters node id, a fresh Filters node is created at order 700. Otherwise the
		// given node is moved under the theme and each FILTER child gets the new theme id.
		String pid = themeCatalog.getId();
		
    	if(rootFiltersId==null){
	    	//添加预设的“筛选器”
			catalogTreeModule.createResourceNode(pid,new FreeQueryCatalogTreeHelper.Filters(),CatalogElementType.FILTERS.name(),700);
		}else{
			//移动筛选器到主题下
			ResourceTreeNodeDAO treeDao = ResourceTreeNodeDAO.getInstance();
			ResourceTreeNode node = treeDao.load(rootFiltersId);
			if(node==null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(rootFiltersId);
			ResourceTreeNode pnode = treeDao.load(pid);
			node.setParentNode(pnode);
			treeDao.update(node);
			if(pnode.getChildNodes()==null) pnode.setChildNodes(new ArrayList<ResourceTreeNode>());
			pnode.getChildNodes().add(node);
			treeDao.update(pnode);
			
			//修改主题id
			List<ResourceTreeNode> childNodes = node.getChildNodes();
			if(childNodes==null) return; 
			FilterDAO filterDAO = FreeQueryDAOFactory.getFilterDAO();
			for(ResourceTreeNode child : childNodes){
				if("FILTER".equals(child.getType())){
					Filter filter = filterDAO.load(child.getId());
					filter.setThemeId(theme.getId());
					filterDAO.update(filter);
				}
			}
		}
	}
	/**
	 * Holds the localized labels for Year, Quarter, Month and Day in that order. It is filled
	 * once, on first use, under a lock on the class, and sortAttribute ranks time-level attributes
	 * by their position here.
	 */
	List<String> timeLevelList = new ArrayList<String>();
	private void sortAttribute(List<BusinessAttribute> attrList, final Map<String,Integer> orders){
		if(timeLevelList.size()==0){
			synchronized (MetaDataServiceImpl.class) {
				if(timeLevelList.size()==0){
					timeLevelList.add(StringUtil.getLanguageValue("Year"));
					timeLevelList.add(StringUtil.getLanguageValue("Quarter"));
					timeLevelList.add(StringUtil.getLanguageValue("Month"));
					timeLevelList.add(StringUtil.getLanguageValue("Day"));
				}
			}
		}
		Collections.sort(attrList, new Comparator<BusinessAttribute>() {// 有顺序信息时按顺序倒序排列，否则时间层级字段按年季月日排在后面
			@Override
			public int compare(BusinessAttribute attr1, BusinessAttribute attr2) {
				Integer i1 = orders.get(attr1.getId());
				Integer i2 = orders.get(attr2.getId());
				// When both attributes have orders, the higher order comes first, so orders 5 and
				// 2 put the 5 first. Otherwise two time levels sort Year, Quarter, Month, Day, and
				// a single time level goes after the other attribute. Any other pair ties and
				// keeps its input order, since Collections.sort is stable.
				if(i1!=null&&i2!=null) return i2-i1;
				
				String a1 = attr1.getAlias();
				if(a1==null) a1 = attr1.getName();
				String a2 = attr2.getAlias();
				if(a2==null) a2 = attr2.getName();
				if(timeLevelList.contains(a1)&&timeLevelList.contains(a2)){
					int idx1 = timeLevelList.indexOf(a1);
					int idx2 = timeLevelList.indexOf(a2);
					return idx1-idx2;
				}
				if(timeLevelList.contains(a1)) return 1;
				if(timeLevelList.contains(a2)) return -1;
				
				return 0;
			}
		});
	}
	/**
	 * Saves one object and its whole subtree as new records and nodes. idOrderMap, idPermissionMap
	 * and idExtendedMap restore a node's order, assigned permissions and extended data by id when
	 * they hold an entry.
	 */
	private void saveBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, int index, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap){
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		//这里保存的时候需要使用新的orderInt
		Integer orderInt = idOrderMap.get(obj.getId());
		ICatalogElement objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(),orderInt!=null?orderInt:index);
		IResourcePermission objPermission = idPermissionMap.get(obj.getId());
		if (objPermission != null)
		{
				catalogTreeModule.setAssignedPermissions(objCatalog.getId(),objPermission.isInherited(),objPermission.getPermissionItems());
		}
		
		
		String extended = idExtendedMap.get(obj.getId());
		if(!StringUtil.isNullOrEmpty(extended)){
			catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
		}
		// Children and attributes share one countdown. With 2 children and 3 attributes, the
		// children take orders 4 and 3 and the attributes 2, 1 and 0, unless idOrderMap supplies
		// an order.
		int childIndex = (obj.getChildObjects() == null ? 0 : obj.getChildObjects().size());
		childIndex += (obj.getAttributes() == null ? 0 : obj.getAttributes().size());
		if(obj.getChildObjects() != null){
			for(BusinessObject child : obj.getChildObjects()){
				saveBusinessObject(objCatalog, child, --childIndex, idOrderMap, idPermissionMap, idExtendedMap);
			}
		}
		
			// The request attribute 'parameter_setting_map' maps an attribute id to [old
			// expression, parameter JSON]. When the expression is unchanged, that parameter is
			// recreated under the new attribute; errors there are ignored.
			Map<String, List> parameterSettingMap = (Map<String, List>) FreeQueryModule.getInstance().getStateModule().getRequestAttribute("parameter_setting_map");
			String dsId = obj.getDataSource().getId();
			if(obj.getAttributes() != null){
				List<BusinessAttribute> attrList = obj.getAttributes();
				sortAttribute(attrList,idOrderMap);
				for(BusinessAttribute attr : attrList ){
					FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
					
					Integer attrOrderInt = idOrderMap.get(attr.getId());
					//同样的，这里保存的时候需要使用新的orderInt
					int attrOrder = attrOrderInt!=null?attrOrderInt:--childIndex;
					catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),attrOrder);
					IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
					if (attrPermission != null)
					{
							catalogTreeModule.setAssignedPermissions(attr.getId(),attrPermission.isInherited(),attrPermission.getPermissionItems());
					}
					
					if(parameterSettingMap!=null){
						List list = parameterSettingMap.get(attr.getId());
						 if(list!=null&&list.size()>=2){
							String oldexpr = (String) list.get(0);//原始表达式
							String expr = attr.getExpressionText();
							if(StringUtil.equals(oldexpr, expr)){//表达式相等,把原来的参数再附加上
								JSONObject paramJObj = (JSONObject) list.get(1);
								try {
									Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class,Parameter.class);
									createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(),attr.getAlias(),attr.getDataType(), null, "", p,false);
								} catch (Exception e) {}
								
							}
						}
					}
				}
			}
	}
	/**
	 * 递归查找业务对象是否被拖动到了别的父对象下
	 */
	private boolean isMovedBusinessObject(BusinessObject oldObj,List<BusinessObject> bizObjs){
		// Searches the new tree depth-first for oldObj's id and reports whether its parent id
		// differs, with '' standing for the root. Returns false when the id is not found.
		boolean rtn = false;
		if(bizObjs != null){
			for(BusinessObject newObj : bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					String  newParentId = newObj.getParentObject() == null?"":newObj.getParentObject().getId();
					String  oldParentId = oldObj.getParentObject() == null?"":oldObj.getParentObject().getId();
					if(!StringUtil.equals(newParentId, oldParentId)) return true;
					return false;
				}else{
					boolean temp = isMovedBusinessObject(oldObj, newObj.getChildObjects());
					if(temp) return true;
				}
			}
		}
		return rtn;
	}
	/**更新业务主题**/
	public synchronized String updateBizTheme(BusinessTheme theme){
		// 检查权限
		ICatalogElement themeCatalog = catalogTreeModule.getCatalogElementById(theme.getId());
		if(themeCatalog == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		catalogTreeModule.assertAccessible(themeCatalog.getId(), PurviewType.WRITE);
		ConfigClientService.getInstance().clearCache();
		// 更新业务主题
		FreeQueryDAOFactory.getBusinessThemeDAO().beginTransaction();
		BusinessTheme newTheme = resetThemeByTheme(theme);
		Map<String,BusinessAttribute> newBizAttrMap = new HashMap<String,BusinessAttribute>();
		copyBizAttrMap(newTheme, newBizAttrMap);
		FreeQueryDAOFactory.getBusinessThemeDAO().update(newTheme);
		// 执行更新操作
		Map<String, List> parameterSettingMap = new HashMap<String, List>();
		Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
		Map<String,IResourcePermission> idPermissionMap = new HashMap<String,IResourcePermission>();
		Map<String,String> idExtendedMap = new HashMap<String,String>();
		List<BusinessObject> bizObjs = newTheme.getRootObjects();
		// An empty parameter map is published as a request attribute, where
		// saveOrUpdateBusinessObject reads it.
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("parameter_setting_map", parameterSettingMap);
		for(BusinessObject bizObj : bizObjs){
			saveOrUpdateBusinessObject(themeCatalog, bizObj, idPermissionMap, idExtendedMap,idOrderMap);
		}
		//直接遍历要移动的bizObj，更新catalog
		updateCatalogtreeAfterDrag(bizObjs,theme.getId());
		// 删除业务对象
		for(BusinessObject deletedObj : theme.getDeletedObjects()){
			// Deleted objects and attributes are removed from the catalog only when their nodes
			// still exist. The lists are cleared afterwards.
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(deletedObj.getId());
			if(elem != null) catalogTreeModule.deleteCatalogElement(deletedObj.getId());
		}
		theme.getDeletedObjects().clear();
		// 删除业务属性
		for(BusinessAttribute deletedAttr : theme.getDeletedAttrs()){
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(deletedAttr.getId());
			if(elem != null) catalogTreeModule.deleteCatalogElement(deletedAttr.getId());
		}
		theme.getDeletedAttrs().clear();
		
		catalogTreeModule.updateCatalogElement(themeCatalog.getId(), theme.getAlias(), theme.getDesc());// 同时修改业务主题的目录
		return theme.getId();
	}
	/**
	 * 直接遍历要移动的bizObj，更新catalog
	 * @param bizObjs  BusinessObject
	 * @param themeId  BusinessTheme Id
	 */
	private void updateCatalogtreeAfterDrag(List<BusinessObject> bizObjs,String themeId) {
		// Children are handled before their parent. A moved attribute goes under its object, or
		// under the theme when it has none, and a moved object goes under its parent object or the
		// theme.
		if(bizObjs==null || StringUtil.isNullOrEmpty(themeId) )return;
		for(BusinessObject bizObj:bizObjs){
			List<BusinessObject> childObjects = bizObj.getChildObjects();
			updateCatalogtreeAfterDrag(childObjects,themeId);
			List<BusinessAttribute> attributes = bizObj.getAttributes();
			if(attributes!=null){
				for(BusinessAttribute businessAttribute : attributes){
					String attributeParentId = businessAttribute.getObject()==null?themeId:businessAttribute.getObject().getId();
					if(businessAttribute.isMoved()){
						String id = businessAttribute.getId();
						catalogTreeModule.changeParentElement(id, attributeParentId);
					}
				}
			}
			boolean isMove = bizObj.isMoved();
			if(isMove ){
				String id = bizObj.getId();
				String parentId = bizObj.getParentObject()==null?themeId:bizObj.getParentObject().getId();
				catalogTreeModule.changeParentElement(id, parentId);
			}
		}
		
	}

	/**
	 * 把更新前的BusinessTheme重新设置为新的BusinessTheme对象。
	 */
	private BusinessTheme resetThemeByTheme(BusinessTheme theme){
		// Loads the stored theme by its derived id, or creates a new one, then overwrites its
		// fields and tree from the submitted theme. Later saves therefore update existing rows
		// wherever ids match.
		String id = "THEME." + theme.getDataSource().getName() + "." + theme.getName();
		BusinessTheme newTheme = FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
		if(newTheme == null){
			newTheme = new BusinessTheme();
			newTheme.setId(id);
		}
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());
		
		//重新设置BizOBj
		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if(theme.getRootObjects() != null){
			for(BusinessObject obj : theme.getRootObjects()){
				BusinessObject newObj = resetBusinessObjectByBusinessObject(newTheme, null, obj);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);
		newTheme.getDeletedObjects().addAll(theme.getDeletedObjects());
		newTheme.getDeletedAttrs().addAll(theme.getDeletedAttrs());
		return newTheme;
	}
	
	private BusinessObject resetBusinessObjectByBusinessObject(BusinessTheme theme,BusinessObject parentObj,BusinessObject obj){
		// The object id comes from the object's own theme, not from the theme argument.
		String id = "BIZOBJ." + obj.getTheme().getDataSource().getName() + "." + obj.getTheme().getName() + "." + obj.getName();
		BusinessObject newObj = FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
		if(newObj == null){
			newObj = new BusinessObject();
			newObj.setId(id);
		}
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());
		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());
		newObj.setChange(obj.isChange());
		newObj.setMoved(obj.isMoved());
	
		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if(obj.getChildObjects() != null){
			for(BusinessObject child : obj.getChildObjects()){
				childObjects.add(resetBusinessObjectByBusinessObject(theme, newObj, child));
			}
		}
		newObj.setChildObjects(childObjects);
		
		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if(obj.getAttributes() != null){
			for(BusinessAttribute attr :obj.getAttributes()){
				attributes.add(resetBusinessAttributeByBusinessAttribute(newObj, attr));
				
			}
			newObj.setAttributes(attributes);
		}
		return newObj;
	}
	
	
	private BusinessAttribute resetBusinessAttributeByBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr){
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(attr.getTheme().getDataSource().getId());
		String id = "BIZATTR." + dataSource.getName() + "." + attr.getTheme().getName() + "." + attr.getName();
		BusinessAttribute newAttr = null;
		// An existing attribute is loaded only when it is marked changed. Unchanged attributes
		// become fresh objects carrying the same id.
		if(attr.isChange()){
			newAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		}
		if(newAttr == null){
			newAttr = new BusinessAttribute();
			newAttr.setId(id);
		}
		newAttr.setChange(attr.isChange());
		newAttr.setMoved(attr.isMoved());
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());
		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());
		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());
		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		newAttr.setOrderBy(attr.getOrderBy());
		newAttr.setOrderBySettings(attr.getOrderBySettings());
		// The association id is derived from the associated property's name with the same BIZATTR
		// prefix. A blank name clears both association fields.
		if(StringUtils.isNotBlank(attr.getAssociationPropertyName())){
			newAttr.setAssociationPropertyId("BIZATTR." + dataSource.getName() + "." + attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}else{
			newAttr.setAssociationPropertyId(null);
			newAttr.setAssociationPropertyName(null);
		}
		return newAttr;
	}
	
	// 比较新旧业务对象，删除已移除的子对象和属性，并记录其历史表达式、参数和顺序信息
	private void deleteBusinessObjectOrAttribute(BusinessObject newParent, BusinessObject oldParent, Map<String, List> parameterSettingMap, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap, List<BusinessObject> rootBizObjs, Map<String, BusinessAttribute> newBizAttrMap){
		// Walks the old and new trees in step, matching children by id. For a removed child
		// object, it captures the attributes' expressions and parameters and the subtree's orders,
		// and deletes the node unless the object or its parent moved. For a removed attribute, it
		// stores [expression, param JSON...] in parameterSettingMap and deletes the node unless
		// newBizAttrMap still has the id.
		boolean isParentMoved = isMovedBusinessObject(oldParent, rootBizObjs);
		List<BusinessObject> bizObjs = newParent.getChildObjects();
		List<BusinessObject> oldBizObjs = oldParent.getChildObjects();
		if(bizObjs == null) bizObjs = new ArrayList<BusinessObject>();
		if(oldBizObjs == null) oldBizObjs = new ArrayList<BusinessObject>();
		//查看是否有已删除的子对象
		for(BusinessObject oldObj : oldBizObjs){
			boolean flag = false;
			for(BusinessObject newObj : bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					deleteBusinessObjectOrAttribute(newObj, oldObj, parameterSettingMap, idOrderMap, idPermissionMap, idExtendedMap, rootBizObjs, newBizAttrMap);
					break;
				}
			}
			if(!flag){
				getBusinessAttributeMap(oldObj, parameterSettingMap);//得到已删除业务对象下的属性的表达式和参数
				getIDOrderMap(oldObj.getId(), idOrderMap, idPermissionMap, idExtendedMap);
				if(!isParentMoved && !isMovedBusinessObject(oldObj, rootBizObjs)){
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
		List<BusinessAttribute> newAttrs = newParent.getAttributes();
		List<BusinessAttribute> oldAttrs = oldParent.getAttributes();
		if(newAttrs == null) newAttrs = new ArrayList<BusinessAttribute>();
		if(oldAttrs == null) oldAttrs = new ArrayList<BusinessAttribute>();
		//查看是否有已删除的属性
		for(BusinessAttribute oldObj : oldAttrs){
			boolean flag = false;
			for(BusinessAttribute newObj : newAttrs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					break;
				}
			}
			if(!flag){//保存历史表达式和参数
				List<Object> lists=new ArrayList<Object>();
				lists.add(oldObj.getExpressionText());
				ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(oldObj.getId());
				if(attrElem != null){
					List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(oldObj.getId());
					for(ICatalogElement childElem : childElems ){
						if("PARAM".equals(childElem.getType())){
							Parameter param = FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
							if(param!=null){
								// The parameter JSON drops 'checkDescendents' and 'paramType'
								// before it is stored.
								JSONObject paramJObj = JSONObject.fromBean(param);
								paramJObj.remove("checkDescendents");
								paramJObj.remove("paramType");
								lists.add(paramJObj);
							}
						}
					}
				}
				parameterSettingMap.put(oldObj.getId(), lists);
				getIDOrderMap(oldObj.getId(), idOrderMap, idPermissionMap, idExtendedMap);
				if(!newBizAttrMap.containsKey(oldObj.getId())){
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
	}


	
	/**
	 * Saves a changed business object with its child objects and changed attributes,
	 * creating or updating their catalog nodes.
	 */
	private void saveOrUpdateBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, 
			Map<String, IResourcePermission> idPermissionMap, 
			Map<String, String> idExtendedMap, Map<String, Integer> oldIdOrderMap) {
		
		// Unchanged objects are skipped together with their whole subtree, so a changed child
		// under an unchanged parent is not saved from here.
		if (!obj.isChange()) return;
		
		ICatalogElement objCatalog = null;
		
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		
		if (catalogTreeModule.getCatalogElementById(obj.getId()) == null) {
			// A new node is created at order 0 with any recorded permission and extended data. An
			// existing node only has its alias and description updated.
			objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(), 0);
			IResourcePermission objPermission = idPermissionMap.get(obj.getId());
			if (objPermission != null)
				catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());		
			
			// 记录扩展信息
			String extended = idExtendedMap.get(obj.getId());
			if (!StringUtil.isNullOrEmpty(extended))
				catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
			
		} else {
			catalogTreeModule.updateCatalogElement(obj.getId(), obj.getAlias(), obj.getDesc());
		}
		
		int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
		childIndex += obj.getAttributes() == null ? 0: obj.getAttributes().size();
		// save children objects
		if (obj.getChildObjects() != null) {
			objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
			for(BusinessObject child : obj.getChildObjects()) {
				saveOrUpdateBusinessObject(objCatalog, child, idPermissionMap, idExtendedMap, oldIdOrderMap);
			}
		}
		
		// save attributes
		Map<String, List> parameterSettingMap = (Map<String, List>)(FreeQueryModule.getInstance().getStateModule().getRequestAttribute("parameter_setting_map"));
        String dsId = obj.getDataSource().getId();
		if (obj.getAttributes() != null) {
			List<BusinessAttribute> attrList = obj.getAttributes();
			//attributes排序
            Map<String, Integer> idOrderMap = new HashMap<String, Integer>();
            // The current node orders of the object's children feed the sort, so unchanged
            // attributes keep their place.
            List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(obj.getId());
            for (ICatalogElement attr : children) {
            	idOrderMap.put(attr.getId(), attr.getOrder());
            }
            sortAttribute(attrList, idOrderMap);
            // New orders start just below the lowest order held by an unchanged attribute, capped
            // by the attribute count. With 4 attributes and unchanged ones at orders 3 and 2,
            // order becomes min(4,3,2) = 2 and then 1, so the two changed attributes get 1 and 0.
            int order = attrList.size();
    		for(BusinessAttribute attr : attrList) {
    			if (!attr.isChange()) {
    				order = idOrderMap.get(attr.getId()) != null ?
    						Math.min(order, idOrderMap.get(attr.getId())) : order;
    			}
    		}
    		order--;
    		
            for(BusinessAttribute attr : attrList) {
            	if (!attr.isChange()) {
            		continue;
            	}
            	FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
            	
		    	ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
		    	if (attrElem == null) {
		    		catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(), order--);
		    		IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
		    		if (attrPermission != null)
		    			catalogTreeModule.setAssignedPermissions(attr.getId(), attrPermission.isInherited(), attrPermission.getPermissionItems());	
		    		
		    		if (parameterSettingMap != null) {
		    			List list = parameterSettingMap.get(attr.getId());
		    			if (list != null && list.size() >= 2) {
			    			String oldexpr = (String)list.get(0);
			    			String expr = attr.getExpressionText();
			    			//若修改后的表达式未变，则不对替换后的sql进行解析
			    			if(StringUtil.equals(oldexpr, expr)) {
				    			JSONObject paramJObj = (JSONObject)(list.get(1));
				    			try {
						            Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
						            //创建该字段的默认参数
						            createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(), attr.getAlias(), attr.getDataType(), null, "", p, false);
					            } catch (Exception e) {}
	    					}
		    			}
		    		}
		    	} else {
		    		catalogTreeModule.updateCatalogElement(attr.getId(), attr.getAlias(), attr.getDesc());
		    		// An existing changed attribute also consumes an order. Its node is moved only
		    		// when oldIdOrderMap holds a different order for it.
		    		int currentOrder = order--;
		    		if(oldIdOrderMap.get(attr.getId()) != null
		    				&& currentOrder != oldIdOrderMap.get(attr.getId())) {
		    			catalogTreeModule.changeOrder(attr.getId(), currentOrder);
		    		}
		    	}
	    	}
		}
	}

	/**
	 * Records order and extended data for every descendant of id, walking children from last to
	 * first. It also records the assigned permission when the element's class declares
	 * getAssignedPermission. Reflection failures are ignored, so such elements just get no
	 * permission entry.
	 */
	private void getIDOrderMap(String id, Map<String, Integer> idOrderMap, Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap) {
		
		if (catalogTreeModule.getCatalogElementById(id) == null)
			return;
		
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
		for (int i=children.size()-1; i>=0; i--) {
			ICatalogElement child = children.get(i);
			try {
				Method m = child.getClass().getDeclaredMethod("getAssignedPermission");
				IResourcePermission perm = (IResourcePermission)m.invoke(child);
				idPermissionMap.put(child.getId(), perm);
			} catch (Exception e) {}
			idOrderMap.put(child.getId(), child.getOrder());
			
			idExtendedMap.put(child.getId(), child.getExtended());
			
			getIDOrderMap(child.getId(), idOrderMap, idPermissionMap, idExtendedMap);
		}
	}

	/**
	 * Builds a new theme graph whose ids are derived from the data source and theme names, filling
	 * bizObjMap and bizAttrMap by id along the way. No DAO calls are made.
	 */
	private BusinessTheme rebuildTheme(BusinessTheme theme, Map<String, BusinessObject> bizObjMap,
			Map<String, BusinessAttribute> bizAttrMap) {
		BusinessTheme newTheme = new BusinessTheme();

		newTheme.setId("THEME." + theme.getDataSource().getName() + "." + theme.getName());
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());

		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj : theme.getRootObjects()) {
				BusinessObject newObj = rebuildBusinessObject(newTheme, null, obj,bizObjMap, bizAttrMap);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);

		return newTheme;
	}

	/**
	 * Collects derived attribute copies of the theme into bizAttrMap. The object shells built
	 * alongside are kept only in a local map.
	 */
	private void copyBizAttrMap(BusinessTheme theme, Map<String, BusinessAttribute> bizAttrMap) {
		Map<String, BusinessObject> newBizObjMap = new HashMap<String, BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj : theme.getRootObjects()) {
				rebuildBusiness(obj, newBizObjMap, bizAttrMap);
			}
		}
	}

	private void rebuildBusiness(BusinessObject obj, Map<String, BusinessObject> bizObjMap,	Map<String, BusinessAttribute> bizAttrMap) {
		// Only the id of this object copy is set; it serves as the parent of the attribute copies.
		BusinessObject newObj = new BusinessObject();
		newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "."	+ obj.getTheme().getName() + "." + obj.getName());

		if (obj.getChildObjects() != null) {
			for(BusinessObject child : obj.getChildObjects()) {
				rebuildBusiness(child, bizObjMap, bizAttrMap);
			}
		}

		if (obj.getAttributes() != null) {
			for(BusinessAttribute attr : obj.getAttributes()) {
				rebuildBusinessAttribute(newObj, attr, bizAttrMap);
			}
		}
		bizObjMap.put(newObj.getId(), newObj);

	}

	private BusinessObject rebuildBusinessObject(BusinessTheme theme, BusinessObject parentObj,
			BusinessObject obj, Map<String, BusinessObject> bizObjMap, Map<String, BusinessAttribute> bizAttrMap) {
		BusinessObject newObj = new BusinessObject();
		newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "."	+ obj.getTheme().getName() + "." + obj.getName());
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());

		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());

		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child : obj.getChildObjects()) {
				childObjects.add(rebuildBusinessObject(theme, newObj, child, bizObjMap, bizAttrMap));
			}
		}
		newObj.setChildObjects(childObjects);

		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if (obj.getAttributes() != null) {
			for(BusinessAttribute attr : obj.getAttributes()) {
				attributes.add(rebuildBusinessAttribute(newObj, attr, bizAttrMap));
			}
			newObj.setAttributes(attributes);
		}
		bizObjMap.put(newObj.getId(), newObj);

		return newObj;
	}

	private BusinessAttribute rebuildBusinessAttribute(BusinessObject parentObj,
			BusinessAttribute attr, Map<String, BusinessAttribute> bizAttrMap) {
		BusinessAttribute newAttr = new BusinessAttribute();

		// The id is 'BIZATTR.<ds>.<theme>.<attribute>', e.g. 'BIZATTR.Sales.Orders.Amount'. A
		// later attribute with the same id replaces the earlier one in bizAttrMap.
		newAttr.setId("BIZATTR." + attr.getTheme().getDataSource().getName() + "."+ attr.getTheme().getName() + "." + attr.getName());
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());

		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());

		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());

		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		newAttr.setOrderBy(attr.getOrderBy());
		newAttr.setOrderBySettings(attr.getOrderBySettings());
		if(StringUtils.isNotBlank(attr.getAssociationPropertyName())){
			newAttr.setAssociationPropertyId("BIZATTR." + attr.getTheme().getDataSource().getName() + "."+ attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}
		
		bizAttrMap.put(newAttr.getId(), newAttr);

		return newAttr;
	}

	/**
	 * Counts the rows of a basic table.
	 * @param tableId
	 * @return
	 */
	public int getTableRowCount(String tableId) {

		// Runs 'select count(*) from [schema.]table' without identifier quoting. A copied table id
		// starting 'TABREF' uses the name after the first dot, so 'REF.T' gives 'T'. Returns 0
		// when the executor returns no data.
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		if (table == null) throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(table.getDataSource().getId());

		StringBuilder buff = new StringBuilder("select count(*) ");

		buff.append(" from ");
		if (!StringUtil.isNullOrEmpty(table.getSchema()))
			buff.append(table.getSchema()).append('.');

		String tabName = null;
		if (table.getId().startsWith("TABREF")) // 表引用
			tabName = table.getName().substring(table.getName().indexOf('.') + 1);
		else
			tabName = table.getName();
		buff.append(tabName);

		GridData data = SQLExecutor.execute(ds.getId(), buff.toString(), tableId);
		if (data != null)
			return data.get(0, 0).getIntValue();

		return 0;
	}

	/**
	 * 获取表数据迭代器
	 * @param tableId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Iterator<List<CellData>> getTableDataIterator(String tableId) {
		// Only table and view nodes, copies included, are accepted. Anything else, or a missing
		// node, raises META_BASE_TABLE_NOT_EXIST before read access is checked.
		ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
		
		 if (element == null) 
			 throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        if (type != CatalogElementType.BASETABLE &&
            type != CatalogElementType.BASETABLE_REF &&
            type != CatalogElementType.BASEVIEW &&
            type != CatalogElementType.BASEVIEW_REF)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
 
         //assert accessible for current user
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
		
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		if (table == null) throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		
		String identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
		if (StringUtil.isNullOrEmpty(identifierQuoteString))
			identifierQuoteString = "";
		
		StringBuilder buff = new StringBuilder();

		buff.append("select ");
		
		List<BasicField> fields = new ArrayList<BasicField>();
		
		// The select list and the fields list are built from the same child nodes in the same
		// order, so column i of every row is formatted with fields.get(i).
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(element.getId());
		for (ICatalogElement child : children) {
			buff.append(identifierQuoteString + child.getName() + identifierQuoteString).append(',');
			fields.add(FreeQueryDAOFactory.getBasicFieldDAO().load(child.getId()));
		}
		buff.setLength(buff.length() - 1);
		
		buff.append(" from ");
		if (!StringUtil.isNullOrEmpty(table.getSchema()))
			buff.append(table.getSchema()).append('.');
		String tabName = null;
		if (table.getId().startsWith("TABREF")) // 表引用
			tabName = table.getName().substring(table.getName().indexOf('.') + 1);
		else
			tabName = table.getName();
		buff.append(identifierQuoteString + tabName + identifierQuoteString);
		
		String sql = buff.toString();
        String dsId = table.getDataSource().getId();
        ICatalogElement ds = catalogTreeModule.getCatalogElementById(dsId);
        Iterator<List<CellData>> scriptIt = null;
        
        // For a script data source, rows come from the innermost connection's TableDataProvider
        // instead of SQL. The proxy and DBCP wrappers are peeled off, after PoolingDriver is told
        // to allow that. If the innermost connection is no provider, the connection is closed and
        // the SQL path runs instead.
        if (CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())) {
            Connection conn = null;
            try {
            	conn = ConnectionPool.getInstance().getConnection(dsId);
            	
            	PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);	
        		if (conn instanceof QuararixConnectionProxy) {
        			conn = ((QuararixConnectionProxy) conn).getOriginalConnection();
        		}	
        		Connection c = (conn instanceof DelegatingConnection) ? 
        				((DelegatingConnection)conn).getInnermostDelegate() : conn;
    			if (c != null && (c instanceof ScriptConnection.TableDataProvider)) {
    				ScriptConnection.TableDataProvider provider = ((ScriptConnection.TableDataProvider)c);
            		ResultSet rs = provider.getTableData(tableId, 0, Integer.MAX_VALUE);
    				
                    scriptIt = SQLExecutor.getResultSetIterator(new ResultSetDelegate(conn, rs), 
                    										null, 
                    										table.getDataSource().getDriverType());
    			}
    			else {
    				conn.close();
    			}
            }
            catch (Exception e) {
            	if (conn != null) {
            		try{conn.close(); }catch (SQLException ex){}
            	}
            	throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            }
        }
	    final Iterator<List<CellData>> it = 
	    	(scriptIt == null) ? SQLExecutor.executeIterator(dsId, sql) : scriptIt;

		final DataFormatBO format = new DataFormatBO();

		// Formatting happens lazily as each row is read, setting display values from the field's
		// type and format. A non-numeric string in an INTEGER field, or a non-empty one in a
		// DOUBLE field, throws NumberFormatException from next().
		return new Iterator<List<CellData>>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public List<CellData> next() {
				List<CellData> row = it.next();
				// add data format
				for (int i=0; i<row.size(); i++) {
					CellData cell = row.get(i);
					if (!cell.isNull()) {
						BasicField field = fields.get(i);
						switch(field.getDataType()) {
						case DATE:
							cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
							break;
						case DATETIME:
							cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
							break;
						case TIME:
							cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
							break;
						case INTEGER:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
								break;
							case DOUBLE:
								// Doubles in INTEGER fields are cut toward zero by the cast, so
								// 3.9 is formatted as 3.
								cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
								break;
							}
							break;
						case DOUBLE:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
								break;
							case DOUBLE:
								cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? 
							    		cell.getStringValue() : format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
								break;
							}
							break;
						case STRING:
						case ASCII:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
								break;
							case DOUBLE:
								cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? 
							    		cell.getStringValue() : format.formatString(cell.getStringValue(), field.getDataFormat()));
								break;
							}
							break;
						}
					}
				}
				return row;
			}

			public void remove() {
				it.remove();
			}
		};
	}



	public GridData getTableDataByPage(String tabId, int page, int count) {
		boolean isCopiedTable = false;
		// A copied table id such as 'TABREF0.Sales.dbo.T' is turned into the source id
		// 'TAB.Sales.dbo.T'. The copy flag travels on in the query state.
		if (tabId.startsWith("TABREF")) {// 复制表单独处理
			tabId = "TAB" + tabId.substring(tabId.indexOf('.'));
			isCopiedTable = true;
		}

		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(tabId);
		if (catalogElement == null) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}

		CatalogElementType type = CatalogElementType.valueOf(catalogElement.getType());
		if (type != CatalogElementType.BASETABLE && type != CatalogElementType.BASETABLE_REF
				&& type != CatalogElementType.BASEVIEW && type != CatalogElementType.BASEVIEW_REF) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}

		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.READ);

		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tabId);
		if (table == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		GridData data = null;

		// 获取表页数据时，需要在SQL返回的结果中过滤掉在BasicTable中不存在的字段
		List<BasicField> fields = getFieldsOfTable(catalogElement.getId()); // 获取表字段

		// ------------------------------------针对多数据源情况------------------------------------
		String dataSourceId = "";
		if (table.getDataSource().getId().startsWith("DS.QuararixUnionDB.")) { // 针对导入本地文件数据源
			dataSourceId = "DS.QuararixUnionDB";
		} else {
			dataSourceId = table.getDataSource().getId();
		}
		// ------------------------------------针对多数据源END------------------------------------

		ICatalogElement ele = catalogTreeModule.getCatalogElementById(dataSourceId);
		// A script source must expose TableDataProvider on its innermost connection; otherwise the
		// error raised there is rewrapped as CONNECTION_POOL_NOT_INITIAL by the catch below. An
		// empty page becomes a grid with the field names as headers and no rows.
		if (ele.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())) {// 脚本数据源
			Connection conn = null;
			try {
				conn = ConnectionPool.getInstance().getConnection(dataSourceId);
				PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
				if (conn instanceof QuararixConnectionProxy) {
					conn = ((QuararixConnectionProxy) conn).getOriginalConnection();
				}
				Connection c = (conn instanceof DelegatingConnection ? ((DelegatingConnection) conn)
						.getInnermostDelegate() : conn);

				if (!(c instanceof ScriptConnection.TableDataProvider)) {
					throw new QuararixException(
							FreeQueryErrorCode.SCRIPT_DATASOURCE_NOT_IMPLEMENT_TABLE_DATA_PROVIDER)
							.setDetail(dataSourceId);
				}
				ResultSet rs = ((ScriptConnection.TableDataProvider) c).getTableData(tabId, page, count);
				try {
					data = SQLExecutor.getResultSet(rs, count, true, null, DBType.QUARARIX_MONGO);

					if (data == null || data.getData().size() == 0) {
						data = new GridData();
						List<String> h = new ArrayList<String>();
						List<List<CellData>> d = new ArrayList<List<CellData>>();
						for (BasicField field : fields) {
							h.add(field.getName());
						}
						data.setStringHeaders(h);
						data.setColumnNames(h);
						data.setColumnLabels(h);
						data.setData(d);
					}
				} finally {
					rs.close();
				}
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			} finally {
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
				}
			}
		} else {// SQL数据源
			StringBuilder buff = new StringBuilder();
			buff.append("select ");
			// ------------------------------------针对多数据源情况------------------------------------
			String identifierQuoteString = "";

			// When the table lives under a union sub-source, the quote string comes from
			// DS.QuararixUnionDB, the source the SQL runs against.
			if ("DS.QuararixUnionDB".equals(dataSourceId)) {// 针对导入本地文件数据源
				DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(
						"DS.QuararixUnionDB");
				identifierQuoteString = ds.getIdentifierQuoteString();
			} else {
				identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
			}

			// ------------------------------------针对多数据源END------------------------------------
			if (StringUtil.isNullOrEmpty(identifierQuoteString))
				identifierQuoteString = "";

			for (BasicField field : fields) {
				buff.append(identifierQuoteString).append(field.getName()).append(identifierQuoteString).append(',');
			}
			buff.setLength(buff.length() - 1);

			buff.append(" from ");
			if (!StringUtil.isNullOrEmpty(table.getSchema())) {
				// A dotted schema is quoted part by part: with quote '"', schema 'Sales.dbo' and
				// table 'T' give "Sales"."dbo"."T".
				if (table.getSchema().contains(".")) {
					String[] schemas = table.getSchema().split("\\.");
					for (int i = 0; i < schemas.length; i++) {
						buff.append(identifierQuoteString);
						buff.append(schemas[i]);
						buff.append(identifierQuoteString);
						buff.append(".");
					}
				} else {
					buff.append(identifierQuoteString).append(table.getSchema()).append(identifierQuoteString)
							.append('.');
				}
			}
			String tabName = null;
			if (table.getId().startsWith("TABREF")) {
				tabName = table.getName().substring(table.getName().indexOf('.') + 1);
			} else {
				tabName = table.getName();
			}
			buff.append(identifierQuoteString).append(tabName).append(identifierQuoteString);

			String sql = buff.toString();
			BusinessViewState state = new BusinessViewState();
			BasicState baseState = new BasicState();
			baseState.setCopiedTable(isCopiedTable);
			baseState.setFields(fields);
			state.setBasicState(baseState);
			state.setDbType(table.getDataSource().getDriverType());

			data = getDataByQuerySqlWithState(dataSourceId, sql, page, count, state);
		}

		// Column names are replaced in place, by position, with the field aliases, or with the
		// names where an alias is empty.
		for (int ii = 0; ii < fields.size(); ii++) {
			BasicField f = fields.get(ii);
			String alias = f.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias = f.getName();
			}
			if (data != null && data.getColumnNames() != null) {
				data.getColumnNames().set(ii, alias);
			}
		}

		data = data.toClean();

		DataFormatBO format = new DataFormatBO();
		for (List<CellData> row : data.getData()) {
			for (int ii = 0; ii < row.size(); ii++) {
				CellData cell = row.get(ii);
				if (cell.getDisplayValue() == null || cell.isNull())
					continue;
				BasicField field = fields.get(ii);

				switch (field.getDataType()) {
				case INTEGER:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(),
									field.getDataFormat()));
						break;
					case STRING:
						cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()),
								field.getDataFormat()));
						break;
					}
					break;
				case DOUBLE:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
						break;
					case STRING:
						cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue()
								: format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
						break;
					}
					break;
				case STRING:
					switch (cell.getType()) {
					case INTEGER:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
						break;
					case DOUBLE:
						if (!cell.isNull())
							cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()),
									field.getDataFormat()));
						break;
					case STRING:
						cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue()
								: format.formatString(cell.getStringValue(), field.getDataFormat()));
						break;
					}
					break;

				case DATE:
					cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
					break;
				case DATETIME:
					cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
					break;
				case TIME:
					cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
					break;
				default:
					break;
				}
			}
		}
		return data;
	}

	/**
	 * Collects fields depth-first through DEFAULT_TREENODE folder nodes. Every other child id is
	 * loaded as a BasicField.
	 */
	private List<BasicField> getFieldsOfTable(String tabId) {
		List<BasicField> result = new ArrayList<BasicField>();
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tabId);
		for (ICatalogElement element : children) {
			if (element.getType().equals("DEFAULT_TREENODE")) {
				result.addAll(getFieldsOfTable(element.getId()));
			} else {
				result.add(FreeQueryDAOFactory.getBasicFieldDAO().load(element.getId()));
			}
		}
		return result;
	}

	public GridData getDataByQuerySql(String dsId, String sql, int page, int count) {
		return getDataByQuerySqlWithState(dsId, sql, page, count, null);
	}

	public GridData getDataByQuerySqlWithState(String dsId, String sql, int page, int count,
                                               BusinessViewState state) {
		GridData data = null;
		// start = page * count. Page 2 with count 50 gives start 100, and every branch aims to
		// return rows 100 to 149.
		int start = page * count;

		DataSource basicDs = getDataSource(dsId);

		switch (basicDs.getDriverType()) {
		case MYSQL: // mysql 分页支持
		case INFOBRIGHT: // Infobright 分页支持
		case GBASE: // GBase 分页支持
		case XINGHUAN:
		case CLICK_HOUSE: // clickhouse分页支持
		case OBASE:    //oceanbase
			// These types share the MySQL-style limit form with start and count.
			sql = SQLLimits.mysqlLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case GBASE8T: // 南大通用
		case GBASE8S_V84: // 南大通用 V8.3/V8.5
			sql = SQLLimits.gbaseLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case SPARK_SQL: // spark sql 分页支持
		case HUAWEI: // huawei 分页支持
			sql = SQLLimits.sparkSQLLimit(sql, start, count);
			// SPARK_SQL and HUAWEI pass Integer.MAX_VALUE as the row cap and hand start to the
			// executor separately.
			data = SQLExecutor.execute(dsId, sql, Integer.MAX_VALUE, start, state);
			break;

		case POSTGRESQL:// PostgreSQL 分页支持
		case GREENPLUM: // Greenplum 分页支持
		case GAUSSDB:
		case VERTICA:
		case KYLIN:
		case DAMENG:
		case DAMENG_V6:
		case HANA: //SAP HANA
			sql = SQLLimits.postgreSQLLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case MSSQL: // Microsoft SQL Server 分页支持
			sql = SQLLimits.sqlserverLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			// 跳过第一列，去除row_number()
			if (start > 0) {
				data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
			}
			break;
		case PRESTO:
		case ALIYUN_MAX_COMPUTE:
			sql = SQLLimits.prestoLimit(sql, start, count, null);
			data = SQLExecutor.execute(dsId, sql, state);
			// For PRESTO and ALIYUN_MAX_COMPUTE the sub-grid call, given a column count of
			// getColumnsCount() - 1, leaves out one column on every page. ORACLE does the same
			// only after the first page.
			data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
			break;
		case ORACLE: // Oracle 分页支持
			sql = SQLLimits.oracleLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			// 非首页时去除分页附加的列
			if (start > 0) {
				data = data.getSubGridData(0, data.getRowsCount(), 0, data.getColumnsCount() - 1);
			}
			break;
		case TIMESTEN: // TimesTen 分页支持
			sql = SQLLimits.timesTenLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case TERADATA: // Teradata 分页支持
		case TERADATA_V12:
			// Teradata takes 1-based inclusive bounds: page 2 with count 50 asks for rows 101 to
			// 150.
			sql = SQLLimits.teradataLimit(sql, start + 1, start + count, false);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case DB2_400:
			// DB2_400 uses the Hibernate dialect's limit string. The first page passes only count,
			// and later pages pass start and start + count.
			if (page == 0) {// 首页分页
				sql = new DB2400Dialect().getLimitString(sql, false);// 创建语句，首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, state, count);
			} else {
				sql = new DB2400Dialect().getLimitString(sql, true);// 创建语句，非首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, start, state, (start + count));
			}
			break;
		case DB2: // IBM DB2 分页支持
		case DB2_V9:
			if (page == 0) {// 首页分页
				sql = SQLLimits.db2Limit(sql, false);// 创建语句，首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, state, count);
			} else {
				sql = SQLLimits.db2Limit(sql, true);// 创建语句，非首页分页
				data = SQLExecutor.executePrepareStatement(dsId, true, sql, start, state, (start + count));
			}
			// 跳过第一列，去除rn
			data = data.getSubGridData(0, data.getRowsCount(), 1, data.getColumnsCount() - 1);
			break;
		case KINGBASEANALYTICS:
			sql = SQLLimits.postgreSQLLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			break;
		case ALIYUN_ANALYTIC_DB:// 阿里云analyticdb
			// ALIYUN_ANALYTIC_DB limits in SQL and then also cuts rows start to start + count out
			// of the returned grid.
			sql = SQLLimits.onlySupportLimit(sql, start, count);
			data = SQLExecutor.execute(dsId, sql, state);
			data = data.getSubGridData(start, start + count);
			break;
		default:
			/* 不明确的数据源类型，直接取数加载 */
			GridData tempData = null;
			// Unknown types fetch start + count rows and cut the page out in memory, so page 2
			// with count 50 reads 150 rows and keeps rows 100 to 149.
			tempData = SQLExecutor.execute(dsId, sql, start + count, state);
			data = tempData.getSubGridData(start, start + count);
			tempData = null;
			break;
		}

		return data;
	}

	public GridData getSampleTableData(String tableId, int count) {
		return getTableDataByPage(tableId, 0, count);
	}

	// 样本数据的字段值自动按格式化处理
	public GridData getSampleFieldData(String fieldId, boolean distinct, int count) {
		// Only FIELD nodes with read access qualify. The SELECT uses the bare column and table
		// names and adds LIMIT only for MYSQL, INFOBRIGHT and GBASE; for others the row cap is the
		// count passed to the executor.
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(fieldId);
		if (catalogElement == null) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		if (!catalogElement.getType().equals(CatalogElementType.FIELD.name())) {
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}

		catalogTreeModule.assertAccessible(catalogElement.getId(), PurviewType.READ);

		BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(fieldId);
		if (field == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);

		StringBuilder buff = new StringBuilder();
		buff.append("select ");
		if (distinct)
			buff.append("distinct ");
		buff.append(field.getName()).append(" from ");
		if (!StringUtil.isNullOrEmpty(field.getTable().getSchema())) {
			buff.append(field.getTable().getSchema()).append('.');
		}
		if (field.getTable().getId().startsWith("TABREF")) {
			buff.append(field.getTable().getName().substring(field.getTable().getName().indexOf('.') + 1));
		} else {
			buff.append(field.getTable().getName());
		}

		if (field.getTable().getDataSource().getDriverType() == DBType.MYSQL
				|| field.getTable().getDataSource().getDriverType() == DBType.INFOBRIGHT
				|| field.getTable().getDataSource().getDriverType() == DBType.GBASE) {
			buff.append(" limit ").append(count);
		}
		GridData data = SQLExecutor.execute(field.getTable().getDataSource().getId(), buff.toString(), count, true,
				false);

		DataFormatBO format = new DataFormatBO();
		for (List<CellData> row : data.getData()) {
			// Only the first column is formatted, and cells with no display value are skipped.
			// String cells are parsed with no empty check here, so an empty string in a numeric
			// field throws.
			CellData cell = row.get(0);
			if (cell.getDisplayValue() == null)
				continue;

			switch (field.getDataType()) {
			case INTEGER:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatInteger((int) cell.getDoubleValue(), field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()),
							field.getDataFormat()));
					break;
				}
				break;
			case DOUBLE:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatDouble(Double.parseDouble(cell.getStringValue()),
							field.getDataFormat()));
					break;
				}
				break;
			case STRING:
				switch (cell.getType()) {
				case INTEGER:
					cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()),
							field.getDataFormat()));
					break;
				case DOUBLE:
					cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()),
							field.getDataFormat()));
					break;
				case STRING:
					cell.setDisplayValue(format.formatString(cell.getStringValue(),
							field.getDataFormat()));
					break;
				}
				break;

			case DATE:
				cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
				break;
			case DATETIME:
				cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
				break;
			case TIME:
				cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
				break;
			default:
				break;
			}
		}

		return data;
	}



    /**
     * 复制表
     */
    public BasicTable cloneTable(String tableId)
    {
        // Makes a copy of a table as a TABREF record with cloned fields. The copy goes in the same
        // schema folder, or its DATAACQUISITIONSPACE child for cache tables, at the source node's
        // order.
        BasicTable table = getTable(tableId);
        if (table == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        BasicTable newTable = table.clone();
        DataSource dataSource = table.getDataSource();
        ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dataSource.getId());// 获取数据源对应的目录树节点

        if (dsCatalog == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        ICatalogElement tableCatalog = catalogTreeModule.getCatalogElementById(tableId);
        ICatalogElement schemaCatalog = null;

        schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table);// 获取模式对应的目录树节点
        // id 以TAB.QuararixCache 或 TAB.QuararixUnionDB.QuararixCache 开头时,
        // 需要在Schema节点下获取实际的目录节点(即DATAACQUISITIONSPACE)
        if (table.getId().startsWith("TAB.QuararixCache") || table.getId().startsWith("TAB.QuararixUnionDB.QuararixCache."))
        {
            schemaCatalog = catalogTreeModule.getChildElementByName(schemaCatalog.getId(), "DATAACQUISITIONSPACE");
        }

        // Finds the first free id: 'TABREF.<suffix>', then 'TABREF0.', 'TABREF1.' and so on.
        // 'TAB.Sales.dbo.T' first becomes 'TABREF.Sales.dbo.T', named 'REF.T'.
        String genId = "";
        int genIndex = 0;
        String suffix = newTable.getId().substring("TAB.".length());
        while (FreeQueryDAOFactory.getBasicTableDAO().load("TABREF" + genId + "." + suffix) != null)
        {
            genId = Integer.toString(genIndex++);
        }
        newTable.setId("TABREF" + genId + "." + suffix);
        newTable.setName("REF" + genId + "." + table.getName());
        newTable.setAlias(table.getAlias() + StringUtil.getLanguageValue("Copy2") + genId);
        // While the catalog reports a name clash, genId keeps counting, and name and alias are
        // rebuilt with the localized 'Copy2' label and the number.
        while (catalogTreeModule.hasDuplicateName(schemaCatalog.getId(), newTable.getName(), newTable.getAlias()))
        {
            genId = Integer.toString(genIndex++);
            newTable.setAlias(table.getAlias() + StringUtil.getLanguageValue("Copy2") + genId);
            newTable.setName(table.getName() + StringUtil.getLanguageValue("Copy2") + genId);
        }
        newTable.setDesc(table.getDesc());
        newTable.setSchema(table.getSchema());
        newTable.setDataSource(dataSource);
        List<BasicField> cloneFields = new ArrayList<BasicField>();
        newTable.setFields(cloneFields);
        List<CatalogElement> nodeLst = new ArrayList<CatalogElement>();
        if (table.getFields() != null)
        {
            // Each field copy gets 'FIELDREF' plus genId plus '.' plus the original id after
            // 'FIELD.'. Its node reuses the original node's order, which nodeLst collects in the
            // same sequence.
            for (BasicField field : table.getFields())
            {
                BasicField cloneField = field.clone();
                nodeLst.add(CatalogTreeModule.getInstance().getCatalogElementById(cloneField.getId()));
                cloneField.setId("FIELDREF" + genId + "." + cloneField.getId().substring("FIELD.".length()));
                cloneField.setTable(newTable);
                cloneFields.add(cloneField);
            }
        }
        FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
        dataSource.getTables().add(newTable);
        FreeQueryDAOFactory.getDataSourceDAO().update(dataSource);

        ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
                tableCatalog.getType().equals(CatalogElementType.BASEVIEW.name()) ? CatalogElementType.BASEVIEW_REF.name() : CatalogElementType.BASETABLE_REF.name(), tableCatalog.getOrder());
        int index = 0;
        BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
        for (BasicField field : cloneFields)
        {
            fieldDAO.save(field);
            int order = nodeLst.get(index++).getOrder();
            catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), order);
        }
        OperationLog.getInstance().addOperationLog(CatalogElementType.BASETABLE, newTable.getId(), newTable.getAlias(), table.getId(), OperationType.DATASOURCES_TABLE_COPY);
        return newTable;
    }

    /**
     * 同步表的字段
     */
    public boolean syncTable(String tableId)
    {
        // Re-reads a table's columns and reconciles them with the stored fields: matching names
        // are updated, new columns added and missing ones deleted. With comments as aliases the
        // table alias is refreshed too. Returns whether any field changed, or false at once when
        // the table has no catalog node.
        BasicTable table = getTable(tableId);
        if (table == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        ICatalogElement tableNode = catalogTreeModule.getCatalogElementById(tableId);
        if (tableNode == null)
        {
            return false;
        }
        catalogTreeModule.assertAccessible(tableNode.getId(), PurviewType.WRITE);

        Connection conn = null;
        try
        {
            DataSource ds = table.getDataSource();
            // The pool serves the fixed system source and every non-Oracle type.
            if (ds.getId().equals("DS."+"SYSTEM知识库") || !(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI))
            {
            	conn = ConnectionPool.getInstance().getConnection(ds);
            } else
            {
                // oracle源不使用连接池
                conn = getOracleConnection(ds);
            }

            // HANA views drop their cached view parameters before the sync.
            if (ds.getDriverType() == DBType.HANA
                    && (CatalogElementType.BASEVIEW.name().equals(tableNode.getType())||CatalogElementType.BASEVIEW_REF.name().equals(tableNode.getType())) )
            {
            	HANAHelper.removeViewParameterCache(table);
            }
            
            boolean isReference = table.getId().startsWith("TABREF");
            String tableName = null;
            if (isReference)
            {
            	tableName = table.getName().substring(table.getName().indexOf(".") + 1);
            }
            else
            {
            	tableName = table.getName();
            }
            
            // The pattern is '%', or null for one driver, and is passed here as the column
            // pattern. PRESTO splits 'catalog.schema' into the first two getColumns arguments.
            String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver())?null:"%";
            ResultSet rs = null;
            if(ds.getDriverType() == DBType.PRESTO){
            	int idx = table.getSchema().indexOf('.');
            	rs = conn.getMetaData().getColumns(table.getSchema().substring(0,idx), table.getSchema().substring(idx+1), tableName, tableNamePattern);
            }else{
            	rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), tableName, tableNamePattern);
            }
            log.info("catalog:"+conn.getCatalog()+";schema:"+table.getSchema()+";table:"+tableName);
            {
                // 判断是否含有REMARKS列
                ResultSetMetaData rsMeta = rs.getMetaData();
                boolean hasRemarks = false;
                if (isCommentAsAias())
                {
                    for (int i = 1; i <= rsMeta.getColumnCount(); i++)
                        if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
                        {
                            hasRemarks = true;
                            break;
                        }
                }

                boolean isTableModified = false; // 表的alias是否修改

                String charset = ds.getDbCharset();

                // The MYSQL branch takes the schema from the URL and asks information_schema for
                // this table's comment. Other drivers scan getTables for the row with this name
                // and use its REMARKS. isTableModified marks that a comment row was found.
                String schema = table.getSchema();
                if (isCommentAsAias())
                {
                    // 同步表的说明作为别名
                    if (ds.getDriverType() == DBType.MYSQL)
                    {
                        try
                        {
                            Pattern pattern = Pattern.compile("(?<=/)[^/]*?(?=\\?)");
                            Matcher m = pattern.matcher(ds.getUrl());
                            if (m.find())
                                schema = m.group();
                            String sql = "select TABLE_COMMENT from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_COMMENT <> '' and TABLE_COMMENT is not null and TABLE_TYPE not in ('VIEW') and TABLE_NAME = ?";
                            PreparedStatement stat = null;
                            ResultSet crs = null;
                            try
                            {
                                stat = JdbcUtil.prepareStatement(conn, sql,ds.getDriverType());
                                stat.setString(1, schema);
                                stat.setString(2, tableName);
                                crs = PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "",FreeQueryModule.getInstance().getStateModule(),sql));
                                while (crs.next())
                                {
                                    String comment = crs.getString("TABLE_COMMENT");
                                    if (comment != null)
                                    {
                                        isTableModified = true;
                                        table.setAlias(StringUtil.changeCharsetFrom(comment.trim(), charset));
                                        break;
                                    }
                                }
                            }
                            finally
                            {
                                if (crs != null)
                                {
                                    try
                                    {
                                        crs.close();
                                    }catch(Exception e){};
                                }
                                if (stat != null)
                                {
                                    try
                                    {
                                        stat.close();
                                    }catch(Exception e){};
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                            log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
                        }
                    } else
                    {
                        String[] types = {"TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE" ,"SYNONYM","ALIAS","EXTERNAL TABLE"};
                        if (ds.getDriverType() == DBType.SYBASE)
                        {
                            types = new String[] {"TABLE", "VIEW"};
                        }
                        if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType()==DBType.CLICK_HOUSE)
                        {
                            types = null;
                        }
                        if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType() == DBType.HANA)
                        {
                            types = new String[] {"TABLE", "VIEW","MATERIALIZED QUERY TABLE" ,"SYNONYM","ALIAS","EXTERNAL TABLE","CALC VIEW","JOIN VIEW"};
                        }
                        ResultSet trs = null;
                        try
                        {
                            trs = conn.getMetaData().getTables(conn.getCatalog(), schema, tableNamePattern, types);
                        }
                        catch (Exception e)
                        {
                            types = new String[] {
                            "TABLE", "VIEW"};
                            trs = conn.getMetaData().getTables(conn.getCatalog(), schema, tableNamePattern, types);
                        }
                        while (trs.next())
                        {
                            String name = trs.getString("TABLE_NAME");
                            // 表名oracle要大写
                            if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)
                                tableName = tableName.toUpperCase();
                            // ORACLE compares against the upper-cased name. A matching row sets
                            // the modified flag whenever REMARKS exists, even if it is empty, and
                            // a non-empty remark becomes the alias.
                            if (tableName.equals(name) && hasRemarks)
                            {
                                isTableModified = true;
                                String desc = trs.getString("REMARKS");
                                if (!StringUtil.isNullOrEmpty(desc))
                                {
                                    desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                                    table.setAlias(StringUtil.changeCharsetFrom(desc, charset));
                                    break;
                                }
                            }
                        }
                    }
                }
                List<String> aliasList = new ArrayList<String>();
                // 修改表的字段
                BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
                List<BasicField> fields = table.getFields();
                if (fields == null)
                {
                    fields = new ArrayList<BasicField>();
                    table.setFields(fields);
                }

                // 现有字段的拷贝，数据库中找到的字段会从中移除，剩下的即为要删除的字段
                List<BasicField> deletedFields = new ArrayList<BasicField>(fields);
                List<BasicField> newFields = new ArrayList<BasicField>();
                // 新字段节点的排序起点
                int index = 0;
                // New field nodes start one below the last child's order, so children ending at
                // order 2 put new fields at 1, 0, -1.
                List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tableNode.getId());
                if (children.size() > 0)
                    index = children.get(children.size() - 1).getOrder() - 1;
                boolean modified = false;
                
                Set<String> nameSet=new HashSet<String>();
                while (rs.next())
                {
                    String name = rs.getString("COLUMN_NAME");
                    if(!nameSet.add(name)){
                    	// 跳过重复的列名
                    	continue;
                    }

                    String desc = null;
                    if (hasRemarks)
                    {
                        try
                        {
                        	desc=rs.getString("REMARKS");
                        }catch(Exception ex){
                        	// 读取REMARKS失败时忽略
                        }
                        
                        // 字符集转换
                        desc = StringUtil.changeCharsetFrom(desc, charset);
                        // Mysql和Infobright按UTF-8重新解码说明
                        if (!StringUtil.isNullOrEmpty(desc)&&(ds.getDriverType() == DBType.MYSQL || ds.getDriverType()==DBType.INFOBRIGHT))
                        {
                            desc = new String(rs.getBytes("REMARKS"), "UTF-8");
                        }
                        if(ds.getDriverType()==DBType.INFOBRIGHT && desc != null)
                    	{
                    		String[] descList=desc.split(";");
                    		// 取分号前的第一段作为字段说明
                    		desc=descList[0];
	                    }
                        desc = desc == null ? null : desc.trim();
                        desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                        desc = StringUtil.limit255(desc);
                    }
                    // 在现有字段中查找同名字段
                    boolean exist = false;
                    for (Iterator<BasicField> it = deletedFields.iterator(); it.hasNext();)
                    {
                        BasicField f = it.next();
                        // Matches by exact name. A matched field is removed from deletedFields, so
                        // whatever is left at the end was not found in the database.
                        if (f.getName().equals(name))
                        {
                            String oldAlias = f.getAlias();
                            // 修改字段信息
                            if (isCommentAsAias())
                            {
                                if (!StringUtil.isNullOrEmpty(desc))
                                {
                                    String alias = desc;
                                    if (aliasList.indexOf(alias) == -1)
                                        aliasList.add(alias);
                                    // modified latches true on the first alias, description, type
                                    // or format change and is never reset. It is the return value,
                                    // and once set it also makes every later matched field be
                                    // written.
                                    if (!modified && !alias.equals(oldAlias))
                                        modified = true;
                                    f.setAlias(alias);
                                }
                            } else
                            {
                                // 修改标题
                                String alias = rs.getString("COLUMN_NAME");
                                f.setAlias(alias);
                            }
                            String oldDesc = f.getDesc();
                            // 修改说明
                            f.setDesc(StringUtil.isNullOrEmpty(desc) ? f.getAlias() : desc);
                            if (!modified && !f.getDesc().equals(oldDesc)) 
                            {
                            	modified = true;
                            }
                            // 修改数据类型
                            int sqlType = rs.getInt("DATA_TYPE");
                            ValueType dataType = DbUtil.getValueType(sqlType, rs);
                            if (sqlType == Types.BIGINT)// BIGINT按DOUBLE处理
                            {
                                dataType = ValueType.DOUBLE;
                            }
                            // 当sqlserver中的字段为date或time时，解析为字符，这时变通处理
                            if (ds.getDriverType() == DBType.MSSQL && dataType == ValueType.STRING)
                            {
                                String typeName = rs.getString("TYPE_NAME");
                                if ("date".equals(typeName))
                                {
                                    dataType = ValueType.DATE;
                                }
                                else if ("time".equals(typeName))
                                {
                                    dataType = ValueType.TIME;
                                }
                            }
                            f.setDataType(dataType);
                            if (!f.getDataType().equals(dataType))
                            {
                            	modified = true;
                            }
                            String oldDataFormat = f.getDataFormat();
                            DataFormat dataFormat = null;
                            try
                            {
                                // The default format for the type replaces the stored one when
                                // they differ. A QuararixException from the lookup just means
                                // there is no default.
                                dataFormat = new DataFormatBO().getDefaultFormat(dataType);
                            }
                            catch (QuararixException e)
                            {
                                dataFormat = null;
                            }
                            if (dataFormat != null && dataFormat.getName() != null && (!dataFormat.getName().equals(oldDataFormat)))
                            {
                                f.setDataFormat(dataFormat.getName());
                                modified = true;
                            }
                            if (modified)
                            {
                                fieldDAO.update(f);
                                catalogTreeModule.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
                            }
                            exist = true;
                            it.remove();
                            break;
                        }
                    }

                    // 数据库多出的字段，需要加入表中
                    if (!exist)
                    {
                        modified = true;
                        BasicField field = new BasicField();
                        field.setTable(table);
                        // 放入表的字段列表中
                        fields.add(field);
                        field.setName(name);

                        // 默认别名为字段名
                        field.setAlias(field.getName());

                        // 设置字段Id
                        String preffix = null;
                        // A reference table's field prefix comes from its id, so
                        // 'TABREF0.Sales.dbo.T' gives 'FIELDREF0'.
                        if (isReference)
                        {
                            String tempId = table.getId().replaceFirst("TAB", "FIELD");
                            preffix = tempId.substring(0, tempId.indexOf("."));
                        } else
                        {
                            preffix = "FIELD";
                        }
                        field.setId(preffix + "." + table.getDataSource().getName() + "." + table.getSchema() + "." + tableName + "." + field.getName()); 

                        ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
                        field.setDataType(dataType);
                        if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc))
                        {
                            String alias = desc;
                            field.setAlias(alias);
                            field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
                        } else
                        {
                            field.setDesc(field.getAlias());
                        }
                        newFields.add(field);
                    }
                }
                rs.close();
                rs = null;

                if (conn instanceof QuararixConnectionProxy)
                {
                    conn = ((QuararixConnectionProxy)conn).getOriginalConnection();
                }
                // 为了获取innerconn
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                // The empty-SELECT fallback runs only when metadata found no new columns but left
                // stored fields unmatched, and the innermost connection is not a ScriptConnection.
                // When getColumns returns nothing at all, every field is re-matched by name here
                // instead of being deleted.
                Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
                if (newFields.size() == 0 && deletedFields.size() > 0 && !(c instanceof ScriptConnection))
                {
                    Map<String, String> commentsMap = new HashMap<String, String>();
                    Statement ps = null;
                    // 同义词字段注释查询不到的问题处理
                    if (isCommentAsAias() && ds.getDriverType() == DBType.ORACLE)
                    {
                        String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME =? and B.OWNER = ?";
                        PreparedStatement synonymStat = conn.prepareStatement(sql);
                        synonymStat.setString(1, tableName);
                        synonymStat.setString(2, table.getSchema());
                        rs = synonymStat.executeQuery();
                        while (rs.next())
                        {
                            String columnName = rs.getString(1);
                            String comments = rs.getString(2);
                            commentsMap.put(columnName, comments);
                        }
                        rs.close();
                        synonymStat.close();
                    }

                    String identifierQuoteString = ds.getIdentifierQuoteString();
                    if (StringUtil.isNullOrEmpty(identifierQuoteString))
                    {
                        identifierQuoteString = "";
                    }
                    String newTableName = identifierQuoteString + tableName + identifierQuoteString;
                    // 查询空结果集以获取列信息
                    String sql = "SELECT * FROM "+(table.getSchema()==null?newTableName:(table.getSchema() + "." + newTableName)) +" WHERE 1=0";
                    ps = conn.createStatement();
                    rs = ps.executeQuery(sql);
                    rsMeta = rs.getMetaData();

                    for (int i = 1; i <= rsMeta.getColumnCount(); i++)
                    {
                        boolean exist = false;
                        String name = rsMeta.getColumnName(i);
                        for (Iterator<BasicField> it = deletedFields.iterator(); it.hasNext();)
                        {
                            BasicField f = it.next();
                            if (f.getName().equals(name))
                            {
                                exist = true;
                                it.remove();
                                break;
                            }
                        }
                        if (!exist)
                        {
                            BasicField field = new BasicField();
                            field.setTable(table);
                            String columnName = rsMeta.getColumnName(i);
                            field.setName(columnName);
                            String desc = commentsMap.get(columnName);
                            // 有注释时以注释作为别名，否则用字段名
                            if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc))
                            {
                                field.setAlias(StringUtil.limit255(desc));
                            } else
                            {
                                field.setAlias(columnName);
                            }
                            // 设置字段Id
                            field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());

                            int sqlType = rsMeta.getColumnType(i);
                            ValueType dataType = DbUtil.getValueType(sqlType, null);
                            // 小数位为0且精度小于10的数值列按整数处理
                            if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
                            {
                                dataType = ValueType.INTEGER;
                            }
                            field.setDataType(dataType);
                            // 避免重复添加
                            if (!fields.contains(field))
                            {
                                // 放入表的字段列表中
                                fields.add(field);
                                newFields.add(field);
                            }
                        }
                    }
                    rs.close();
                    ps.close();
                }

                // 删除数据库中已不存在的字段
                for (BasicField f : deletedFields)
                {
                    // Fields still unmatched are deleted together with their nodes and removed
                    // from the table.
                    fieldDAO.delete(f);
                    catalogTreeModule.deleteCatalogElement(f.getId());
                }
                table.getFields().removeAll(deletedFields);

                // 表中字段信息维护
                FreeQueryDAOFactory.getBasicTableDAO().update(table);
                // 表的alias修改了 要修改目录节点的信息
                if (isTableModified)
                {
                    // A refreshed table alias is made unique among its siblings by appending 1, 2
                    // and so on, so 'Orders' becomes 'Orders1' when a sibling already uses it.
                    String alias = table.getAlias();
                    String newAlias = table.getAlias();
                    int suffix = 1;
                    ICatalogElement parentElem = catalogTreeModule.getParentCatalogElement(tableId);
                    List<? extends ICatalogElement> siblingElems = catalogTreeModule.getAllChildren(parentElem.getId());
                    Set<String> aliasMap = new HashSet<String>();
                    for (ICatalogElement elem : siblingElems)
                    {
                        if (!StringUtils.equals(elem.getId(), tableId))
                        {
                            aliasMap.add(elem.getAlias());
                        }
                    }
                    while (aliasMap.contains(newAlias))
                    {
                        newAlias = alias + (suffix++);
                    }
                    table.setAlias(newAlias);
                    catalogTreeModule.updateCatalogElement(tableId, table.getAlias(), table.getDesc());
                }
                // Changes are committed before the nodes for new fields are created.
                fieldDAO.doCommit();

                // 在目录树生成相应的节点
                for (BasicField f : newFields)
                {
                    fieldDAO.save(f);
                    catalogTreeModule.createResourceNode(tableNode.getId(), f, CatalogElementType.FIELD.name(), index--);
                }
                String logDetail = "{" + StringUtil.getLanguageValue("Datasourcename") + ":" + ds.getAlias() + ";" + StringUtil.getLanguageValue("Datasource") + "ID:" + ds.getId() + ";" + StringUtil.getLanguageValue("Tablename") + ":" + table.getAlias() + "}";
                OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_SYNCHRONIZATION, logDetail);

                return modified;
            }
        }
        catch (QuararixException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String schema = null;
            if (table.getSchema() == null)
            {
                schema = "DEFAULT";
            } else
            {
                schema = table.getSchema();
            }
            throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail(schema + "." + table.getName());

        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    log.error("Close connection fail.", e);
                }
            }
        }
    }


	/**
	 * Compares a schema folder with a live getTables read and returns the counts {added, modified,
	 * deleted}. The schema id has the form 'SCHEMA.<ds>.<schema...>', so 'SCHEMA.Sales.dbo' gives
	 * data source 'DS.Sales'. A folder named 'null' or 'DEFAULT' means no schema.
	 */
	public int[] syncSchema(String schemaId)
    {
    	ICatalogElement scemaCatalog = catalogTreeModule.getCatalogElementById(schemaId);
    	if (scemaCatalog == null)
    	{
    		throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR);
    	}

    	int addCount = 0;
    	int modifyCount = 0;
    	int deleteCount = 0;

    	schemaId = schemaId.substring("SCHEMA.".length());
    	int index = schemaId.indexOf('.');
    	String dsName = schemaId.substring(0, index);
    	String dsId = "DS." + dsName;
    	String schemaName = scemaCatalog.getName();
    	if (schemaName.equals("null") || schemaName.equals("DEFAULT"))
    	{
    		schemaName = null;
    	}
    	List<JDBCTable> tables = getTables(dsId, schemaName);
    	List<ICatalogElement> deletedCatalog = new ArrayList<ICatalogElement>();
    	List<String> foundNameList = new ArrayList<String>();

    	for (ICatalogElement element : catalogTreeModule.getChildElements(scemaCatalog.getId()))
    	{
    		CatalogElementType type = CatalogElementType.valueOf(element.getType());
    		boolean deleted;
    		switch (type)
    		{
 			case BASETABLE:
 			case BASEVIEW:
 			case BASETABLE_REF:
 			case BASEVIEW_REF:
    			deleted = true;
 				String elementName = element.getName();
 				// Copied-table nodes carry 'REF<n>.' before the name, so only the part after the
 				// first dot is compared.
 				if (element.getType().toString().endsWith("_REF"))
 				{
 					String tempName = element.getName();
 					elementName = tempName.substring(tempName.indexOf(".") + 1);
 				}
    			for (JDBCTable table : tables)
    			{
    				if (table.getName().equals(elementName))
    				{
    					deleted = false;
    					foundNameList.add(elementName);
    					break;
    				}
    			}
    			if (deleted)
    			{
    				deletedCatalog.add(element);
    				deleteCount++;
    				continue;
    			}
    			//如果存表目录，则更新表
				if(syncTable(element.getId()))
				{
					modifyCount++;
				}
    			break;

    		case BASEPROCEDURE:

    			deleted = true;
    			// Procedure nodes are matched by parsing their id: 'PROC.Sales.dbo.C1.P1' gives
    			// catalog 'C1' and name 'P1', with 'null' read as no catalog. Each match is
    			// removed from the live list.
    			String prefix = "PROC." + dsName + "." + schemaName + ".";
    			int catalogIndex = element.getId().indexOf('.', prefix.length());
    			String catalog = element.getId().substring(prefix.length(), catalogIndex);
    			if ("null".equals(catalog))
    			{
    				catalog = null;
    			}
    			String procName = element.getId().substring(catalogIndex + 1);
    			for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
    			{
    				JDBCTable table = it.next();
    				if (StringUtil.equalsIgnoreNull(catalog, table.getCatalog()) &&
    					StringUtil.equalsIgnoreNull(procName, table.getName()))
    				{
    					deleted = false;
    					it.remove();
    					break;
    				}
    			}
    			if (deleted)
    			{
    				deletedCatalog.add(element);
    				deleteCount++;
    			}
    			break;
    		}
    	}

    	//移除已经存在目录节点的表
    	for(String str : foundNameList)
    	{
	    	for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
	    	{
				JDBCTable table = it.next();
				if (table.getName().equals(str))
				{
					it.remove();
					break;
				}
			}
    	}

    	//TEMP目录下已存在的表不再添加
    	String tempSchemaId = "SCHEMA.TEMP." + schemaId;

    	if(catalogTreeModule.getCatalogElementById(tempSchemaId)!= null)
    	{

			List<? extends ICatalogElement> catalogElements = catalogTreeModule.getChildElements(tempSchemaId);

			for(ICatalogElement element : catalogElements)
			{
				String elementName = element.getName();

				for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
		    	{
					JDBCTable table = it.next();

					if (table.getName().equals(elementName))
					{
						it.remove();
						break;
					}
				}
			}
    	}

    	// addCount counts the tables and procedures still left. The procedures are then split off
    	// into procList.
    	addCount = tables.size();
    	List<JDBCTable> procList = new ArrayList<JDBCTable>();
    	for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
    	{
			JDBCTable table = it.next();
			if (table.getType() == JDBCTable.Type.PROC)
			{
				it.remove();
				procList.add(table);
			}
		}

		List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
    	// New tables are added with alias-change log details, then the procedures, and finally
    	// stale nodes are deleted.
    	addTablesWithLog(dsId, tables, details);
    	
    	//存储过程
    	addProcedures(dsId, procList);

    	//清理不存在的表
    	for (ICatalogElement element : deletedCatalog)
    	{
    		catalogTreeModule.deleteCatalogElement(element.getId());
    	}

    	String logDescription = "{"+StringUtil.getLanguageValue("Datasourcename") +":"+dsName+";" + StringUtil.getLanguageValue("Datasource")+"ID:"+dsId + ";SCHEMA" +StringUtil.getLanguageValue("Name")+":"+ schemaName+"}";

    	OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_SCHEMA_SYNCHRONIZATION, logDescription, details);
    	
		// A matching "DS.QuararixUnionDB.<suffix>" source receives the same new tables and
		// procedures. Its schemas are qualified by the data source name, for example "Sales.dbo"
		// or "Sales.DEFAULT".
		int preIndex = dsId.indexOf(".");
		if(preIndex > 0)
		{
			String prestoDsId = "DS.QuararixUnionDB." + dsId.substring(preIndex+1);
			//预存在的prestodb数据源
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(prestoDsId);
			if(elem != null)
			{
				//添加到对应的prestoDs中
				for(JDBCTable table : tables)
				{
					table.setSchema(dsName + "." + (table.getSchema() == null ? "DEFAULT" : table.getSchema() ));
				}
				addTables(prestoDsId, tables);
				
				for(JDBCTable proc : procList)
				{
					//存储过程也需要
					proc.setSchema(dsName + "." + (proc.getSchema() == null ? "DEFAULT" : proc.getSchema() ));
				}
				addProcedures(prestoDsId, procList);
			}
		}

    	return new int[] {addCount, modifyCount, deleteCount};
    }

	@SuppressWarnings("resource")
	private void addTablesWithLog(String dsId, List<JDBCTable> tableList, List<OperationLogDetail> details)
    {
    	// Same flow as addTables without the import, existing-table and explicit-id options. Every
    	// alias renamed because of a clash is recorded in details, e.g. 'Orders:Orders1'.
    	catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
    	DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO()
    		.load(dsId);
    	Set<String> schemaList = new HashSet<String>();
    	for (JDBCTable t : tableList)
    		schemaList.add(t.getSchema());

		if (dataSource == null)
		{
	    	throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		if (tableList.size() > 100) //表数大于100才初始化字段，否则就直接获取
			basicFieldsMap = this.getAllFields(dataSource, schemaList);
		ICatalogElement dsCatalog = this.catalogTreeModule.getCatalogElementById(dsId);
    	if(dataSource != null && dsCatalog != null)
    	{
    		List<BasicTable> addedTables = new ArrayList<BasicTable>();
    		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
    		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
    		Connection conn = null;

			try
			{
				// Oracle types other than the system source connect directly. The system source is
				// taken from the pool by id, and every other source by its record.
				if(!dataSource.getId().equals("DS.SYSTEM知识库") && (dataSource.getDriverType() == DBType.ORACLE ||dataSource.getDriverType() == DBType.ORACLE_OCI ))
				{
					conn = this.getOracleConnection(dataSource);
				}
				else if(dataSource.getId().equals("DS.SYSTEM知识库"))
				{
					conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
				}
				else
				{
					conn = ConnectionPool.getInstance().getConnection(dataSource);
				}
				Set<String> aliasMap = new HashSet<String>();//数据源中保存所有表的别名(用于判断表别名重复)
				{
					List<BasicTable> allTables = FreeQueryDAOFactory.getBasicTableDAO().getByDsId(dsId);
					for (BasicTable basicTable : allTables)
					{
						aliasMap.add(basicTable.getSchema() + "." + basicTable.getAlias());
					}
				}
				int order = 0;
				for(JDBCTable table : tableList)
    			{
					BasicTable newTable = new BasicTable();
					String schemaName = table.getSchema();
					DataSource ds = getDataSource(dsId);
					newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());
					if (isExcel)
						newTable.setName("[" + table.getName() + "]");
					else
						newTable.setName(table.getName());
					String alias = table.getName();
					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())) //将表注释作为别名
						alias = table.getDesc();
					alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", "");

					String newAlias = alias;
					int suffix = 1;
					while (!aliasMap.add(table.getSchema() + "." + newAlias)) //别名重复
					{
						newAlias = alias + (suffix++);
						// The detail pairs the JDBCTable's own alias with the new alias.
						details.add(new OperationLogDetail(StringUtil.getLanguageValue("Tablealiases")+StringUtil.getLanguageValue("Change"), OperationLogDetailType.STRING, table.getAlias() + ":" + newAlias, order++));
					}
					newTable.setAlias(newAlias);
					newTable.setDesc(table.getDesc());
					newTable.setSchema(table.getSchema());
					newTable.setDataSource(dataSource);
					JDBCTable.Type type = table.getType();
					FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
					ICatalogElement schemaCatalog = null;
					schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);
					ICatalogElement tableNode =  catalogTreeModule.createResourceNode(
							schemaCatalog.getId(),
							newTable,
							type == JDBCTable.Type.VIEW ?
								CatalogElementType.BASEVIEW.name() :
								CatalogElementType.BASETABLE.name());
					if (basicFieldsMap == null)
					{
						// Sub-sources of the union source ('DS.QuararixUnionDB.<x>') with one of
						// these driver types read columns through addPrestoAllFields, which
						// handles schemas of the form 'Sales.dbo'.
						if(dsId.startsWith("DS.QuararixUnionDB.") 
								&& (dataSource.getDriverType() ==DBType.ORACLE
								|| dataSource.getDriverType() ==DBType.ORACLE_OCI
								|| dataSource.getDriverType() ==DBType.MSSQL
								|| dataSource.getDriverType() ==DBType.POSTGRESQL
								|| dataSource.getDriverType() ==DBType.GAUSSDB
								|| dataSource.getDriverType() ==DBType.CLICK_HOUSE
								|| dataSource.getDriverType() ==DBType.HADOOP_HIVE
								|| dataSource.getDriverType() ==DBType.IMPALA
								|| dataSource.getDriverType() ==DBType.GREENPLUM
								|| dataSource.getDriverType() ==DBType.XINGHUAN
								|| dataSource.getDriverType() ==DBType.DB2_V9
								|| dataSource.getDriverType() ==DBType.INFORMIX
								|| dataSource.getDriverType() ==DBType.TERADATA_V12
								|| dataSource.getDriverType() ==DBType.TERADATA
								|| dataSource.getDriverType() ==DBType.SPARK_SQL
								|| dataSource.getDriverType() ==DBType.QUARARIX_EXCEL 
								|| dataSource.getDriverType() ==DBType.VERTICA))
						{
							addPrestoAllFields(conn, tableNode, dataSource, newTable);
						}
						else
						{
							addAllFields(conn, tableNode, dataSource, newTable);
						}
					}
					else
					{
						// With the bulk map, a table missing from it falls back to addAllFields.
						// Fields that are found are re-attached to the new table, saved and given
						// descending orders.
						List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
						if (fields == null)
						{
							addAllFields(conn, tableNode, dataSource, newTable);
						}
						else
						{
							for (BasicField field : fields)
								field.setTable(newTable);
							newTable.setFields(fields);
							int index = fields.size();
							for (BasicField field : fields)
							{
								fieldDAO.save(field);
		    					catalogTreeModule.createResourceNode(
			    							tableNode.getId(),
			    							field,
			    							CatalogElementType.FIELD.name(),
			    							--index);
							}
						}
					}
    				addedTables.add(newTable);
    			}
			}
			catch(QuararixException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
			}
			finally
			{
				try
				{
					if (conn != null)
						conn.close();
				}
				catch (SQLException e)
				{
				}
			}
			FreeQueryDAOFactory.getBasicTableDAO().flush();
			if (dataSource.getTables() == null)
				dataSource.setTables(addedTables);
			else
				dataSource.getTables().addAll(addedTables);
    	}
    	else
    	{
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    	}
    }

	/**
	 * Lists procedures live; GBASE8T, GBASE8S_V84 and TIMESTEN use helpers. A REMARKS alias
	 * already seen is replaced by the procedure name so aliases stay distinct, and empty remarks
	 * are not checked.
	 */
	public List<JDBCTable> getProcedures(String dsId, String schemaName)
	{
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		try
		{
			if(!ds.getId().equals("DS.SYSTEM知识库") && (ds.getDriverType() == DBType.ORACLE ||ds.getDriverType() == DBType.ORACLE_OCI ))
			{
				conn = this.getOracleConnection(ds);
			}
			else
			{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84)
				return Gbase8THelper.getProcedures(conn, schemaName);
			if (ds.getDriverType() == DBType.TIMESTEN)
				return TimesTenHelper.getProcedures(conn, schemaName);
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			while (rs.next())
			{
				if (hasRemarks)
				{
					String charset = ds.getDbCharset();
					String alias = null;
					try
					{
						alias = rs.getString("REMARKS");
						if (
								//vertica数据库中注释含" in Library "的存储过程跳过
								ds.getDriverType() == DBType.VERTICA && alias != null && alias.contains(" in Library ")
						)continue;
					}
					catch(Exception e)
					{}
					alias = alias == null ? null : alias.trim();
					alias = StringUtil.changeCharsetFrom(alias, charset);
					alias = NameValidate.replaceSpecialChar(alias, ds.getDriverType());
					//当数据库支持存储过程注释，当Remark字段为空时，不进行重复判断
					if (!StringUtil.isNullOrEmpty(alias))
					{
						if (aliasList.indexOf(alias) > -1)
						{
							alias = rs.getString("PROCEDURE_NAME");
						}else{
							aliasList.add(alias);
						}
					}
					result.add(new JDBCTable(
							rs.getString("PROCEDURE_SCHEM"),
							rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,
							alias));
				}
				else
				{
					result.add(new JDBCTable(
							rs.getString("PROCEDURE_SCHEM"),
							rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,
							null));
				}
			}
			rs.close();
		}
		catch (SQLException e)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		}
		catch(Exception e)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					MetaDataServiceImpl.log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Reads a procedure's parameters from getProcedureColumns, or through the Teradata macro path
	 * for MACRO procedures. Return and result columns are skipped, and OUT and INOUT parameters
	 * are marked by the id 'OUT'.
	 */
	public List<BasicProcedureParam> autoDetectProcedure(String procId)
    {
		BasicProcedure proc = this.getProcedure(procId);
		if (proc == null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS)
				.setDetail(procId);
		}

		DataSource ds = proc.getDataSource();
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO)
			return this.autoDetectTeradataMacro(procId);

		Connection conn = null;
		ResultSet rs = null;
		try
		{
			if(!ds.getId().equals("DS.SYSTEM知识库") && (ds.getDriverType() == DBType.ORACLE ||ds.getDriverType() == DBType.ORACLE_OCI ))
			{
				conn = this.getOracleConnection(ds);
			}
			else
			{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			String procName = proc.getName();
			// Except for DAMENG and DAMENG_V6, only the part after the last dot is passed, so
			// 'C1.P1' becomes 'P1'.
			if (ds.getDriverType() != DBType.DAMENG && ds.getDriverType() != DBType.DAMENG_V6)
			{
				//去掉名称中的前缀
				int index = procName.lastIndexOf('.');
				if (index >= 0)
					procName = procName.substring(index + 1);
			}
			if (ds.getDriverType() == DBType.TIMESTEN)
				return TimesTenHelper.getProcedureParams(conn, procName);

			rs = conn.getMetaData().getProcedureColumns(
						proc.getCatalog(),
						proc.getSchema(),
						procName,
						"%");
			if (rs == null)
			{
				return new ArrayList<BasicProcedureParam>();
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			int index = 0;
			while (rs.next())
			{
				// index counts every row, skipped ones included. With a return column first, the
				// two parameters after it get indexes 2 and 3.
				index++;
				String name = rs.getString("COLUMN_NAME");
				int type = rs.getInt("COLUMN_TYPE");
				ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
				// ASCII parameters are treated as STRING.
				if (dataType == ValueType.ASCII)
					dataType = ValueType.STRING;
				String remark = null;
				try
				{
					remark = hasRemarks ? rs.getString("REMARKS") : null;
				}
				catch(Exception e)
				{}
				remark = remark == null ? null : remark.trim();
				String charset = ds.getDbCharset();
				remark = StringUtil.changeCharsetFrom(remark, charset);
				remark = NameValidate.replaceSpecialChar(remark, ds.getDriverType());
				//当数据库支持存储过程注释，参数注释为空时，不进行重复判断
				if (!StringUtil.isNullOrEmpty(remark))
				{
					if (aliasList.indexOf(remark) > -1)
					{
						remark = rs.getString("COLUMN_NAME");
					}else{
						aliasList.add(remark);
					}
				}
				switch (type)
				{
				case DatabaseMetaData.procedureColumnReturn:
				case DatabaseMetaData.procedureColumnResult:
					continue;
				default:
					BasicProcedureParam param = new BasicProcedureParam();
					param.setName(name);
					param.setAlias(name);
					param.setDesc(remark);
					param.setDataType(dataType);
					param.setIndex(index);
					if (type == DatabaseMetaData.procedureColumnInOut ||
						type == DatabaseMetaData.procedureColumnOut)
					{
						param.setId("OUT");
					}
					params.add(param);
					break;
				}
			}
			return params;
		}
		catch (Exception ex)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
			}
		}

    }


    /**
     * Teradata macros list their parameters in DBC.COLUMNS joined to DBC.TABLES with kind 'M'.
     * ColumnType codes map to value types, unknown codes map to UNKNOWN, and every parameter gets
     * the id 'OUT'.
     */
    public List<BasicProcedureParam> autoDetectTeradataMacro(String procId){		
		BasicProcedure proc = getProcedure(procId);
		if (proc == null)					
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		DataSource ds = proc.getDataSource();		
		Connection conn = null;
		ResultSet rs = null;        
		try{	
			conn = ConnectionPool.getInstance().getConnection(ds);
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0){
				procName = procName.substring(index + 1);
			}
			String sql = "SELECT C.* FROM DBC.TABLES T,DBC.COLUMNS C " +
			"WHERE T.DATABASENAME=? AND T.TABLENAME=?  AND T.TABLEKIND='M'" +
			"AND T.DATABASENAME=C.DATABASENAME " +
			"AND T.TABLENAME=C.TABLENAME";
			PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
			pstmt.setString(1, proc.getSchema().trim());
			pstmt.setString(2, procName.trim());			
			rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
			if (rs == null)
				return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i++){
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
					hasRemarks = true;
				}
			}			
			List<String> aliasList = new ArrayList<String>(); 
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			index = 0;
			while (rs.next()){
				index ++;
				String name = rs.getString("ColumnName").trim();
				String type = rs.getString("ColumnType").trim();
				ValueType dataType = null;
				if (type.equalsIgnoreCase("I") || type.equalsIgnoreCase("I1") || type.equalsIgnoreCase("I2")){
					dataType = ValueType.INTEGER;
				}
				else if (type.equalsIgnoreCase("F") || type.equalsIgnoreCase("D")){
					dataType = ValueType.DOUBLE;
				}
				else if (type.equalsIgnoreCase("CV") || type.equalsIgnoreCase("CF")){
					dataType = ValueType.STRING;
				}
				else if (type.equalsIgnoreCase("DA")){
					dataType = ValueType.DATE;
				}
				else if (type.equalsIgnoreCase("AT")){
					dataType = ValueType.TIME;
				}
				else if (type.equalsIgnoreCase("TS")){
					dataType = ValueType.DATETIME;
				}
				else if (type.equalsIgnoreCase("BO")){
					dataType = ValueType.BINARY;
				}
				else if (type.equalsIgnoreCase("CO")){
					dataType = ValueType.ASCII;
				}
				else{
					dataType = ValueType.UNKNOWN;
				}
				String remark = null;
				try{
					remark = hasRemarks ? rs.getString("REMARKS") : null;
				}
				catch (Exception ex){
				}
				remark = remark == null ? null : remark.trim();
				String charset = ds.getDbCharset();	
				remark = StringUtil.changeCharsetFrom(remark, charset);
				if  (!StringUtil.isNullOrEmpty(remark))
				{
					if (aliasList.indexOf(remark) > -1)
					{
						remark = rs.getString("ColumnName");
					}
					else{
						aliasList.add(remark);
					}
				}				
				BasicProcedureParam param = new BasicProcedureParam();
				param.setName(name);
				param.setAlias(name);
				param.setDesc(remark);
				param.setDataType(dataType);
				param.setIndex(index);
				param.setId("OUT");
				params.add(param);
			}
			return params;
		}
		catch (Exception ex){
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally {
			try { if (rs != null) rs.close(); } catch (SQLException e) {}
			try { if (conn != null) conn.close(); } catch (SQLException e) {}
		}
    }

	
	
	/**
	 * Builds the JDBC escape call. ORACLE with quote '"', schema 'S', name 'PKG.P', two parameters
	 * and result indexes '0,3' gives '{ call "S"."PKG"."P"( ?,?,?) }'. PG-style types start with
	 * '? = ', and each positive result index adds one more '?'.
	 */
	private String getCallableSQL(BasicProcedure proc, DBType dbType){
		StringBuilder buff = new StringBuilder();
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if	(StringUtil.isNullOrEmpty(identifierQuoteString))
		{
			identifierQuoteString = "";
		}
		buff.append("{ ");
		if (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB){
			buff.append("? = ");
		}
		buff.append("call ");
		if  (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		}
		buff.append(identifierQuoteString);
		// For ORACLE and DAMENG types a dotted name keeps both parts, quoted separately. Other
		// types drop the part before the dot.
		int index = proc.getName().indexOf('.');		
		if (index < 0){				
			buff.append(proc.getName());
		}
		else if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI 
				|| dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6)
		{
			buff.append(proc.getName().substring(0, index))
				.append(identifierQuoteString).append('.').append(identifierQuoteString)
				.append(proc.getName().substring(index + 1));
		}
		else{
			buff.append(proc.getName().substring(index + 1));
		}
		buff.append(identifierQuoteString);
		buff.append("( ");
		for (int i = 0; i < proc.getParams().size(); i++){
			buff.append("?,");
		}
		if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
		{
			String[] resultIndexs = proc.getResultIndexs().split(",");
			if (resultIndexs != null)
			{
				for (int i = 0; i < resultIndexs.length; i++)
				{
					int parseInt = Integer.parseInt(resultIndexs[i]);
					if (parseInt > 0)
					{						
						buff.append("?,");
					}
				}
			}
		}
		// The last character becomes ')': the final comma, or the space after '(' when there are
		// no placeholders, which gives '()'.
		buff.setCharAt(buff.length() - 1, ')');
		buff.append(" }");
		return buff.toString();
	}
	
	/**
	 * Builds the EXEC form used for MACRO procedures. Without parameters, TERADATA and
	 * TERADATA_V12 get no '()'. For TERADATA_V12 the outer braces are cut off, so '{ EXEC M }'
	 * returns ' EXEC M '.
	 */
	private String getExecableSQL(BasicProcedure proc, DBType dbType){
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if	(StringUtil.isNullOrEmpty(identifierQuoteString))
		{
			identifierQuoteString = "";
		}
		if  (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		}		
		buff.append(identifierQuoteString);
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI 
				|| dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6)
		{
			buff.append(proc.getName());
		}
		else{
			int index = proc.getName().indexOf('.');
			if (index < 0){				
				buff.append(proc.getName());
			}
			else{
				buff.append(proc.getName().substring(index + 1));
			}
		}
		buff.append(identifierQuoteString);
		if (proc.getParams().size() > 0){
			buff.append("( ");
			for (int i = 0; i < proc.getParams().size(); i++){
				buff.append("?,");
			}
			if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
			{
				String[] resultIndexs = proc.getResultIndexs().split(",");
				for (int i = 0; i < resultIndexs.length; i++)
				{
					int parseInt = Integer.parseInt(resultIndexs[i]);
					if (parseInt > 0)
					{
						buff.append("?,");
					}
				}
			}
			buff.setCharAt(buff.length() - 1, ')');
		}
		else if (dbType != DBType.TERADATA 
				&& dbType != DBType.TERADATA_V12){
			buff.append("()");
		}
		buff.append(" }");
		if (dbType == DBType.TERADATA_V12){
			return buff.substring(1, buff.length() - 1);
		}
		else{
			return buff.toString();
		}
	}
	
	/**
	 * ORACLE and TIMESTEN register cursor outputs as OracleTypes.CURSOR; every other type uses
	 * Types.OTHER.
	 */
	private int getResultSetType(DBType dbType){		
		switch (dbType){
		case ORACLE:
		case TIMESTEN:
			return oracle.jdbc.OracleTypes.CURSOR;
		default:
			return Types.OTHER;
		}		
	}	
	
    /**
     * Runs the procedure with sample values and returns the column list of each result set it
     * yields. Name, alias, data source and schema are taken from the stored record, while params
     * and resultIndexs come from the argument.
     */
    public List<List<BasicProcedureField>> autoDetectProcedureResultSet(BasicProcedure proc, List<String> paramsValue){	     
		BasicProcedure dbProc = FreeQueryDAOFactory.getBasicProcedureDAO().load(proc.getId());
		if (dbProc == null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(proc.getId());
		}
		proc.setAlias(dbProc.getAlias());
		proc.setName(dbProc.getName());	
		proc.setDataSource(dbProc.getDataSource());
		proc.setSchema(dbProc.getSchema());
		DataSource ds = dbProc.getDataSource();		
		Connection conn = null;
		ResultSet rs = null;        
        CallableStatement call = null;
        PreparedStatement prep = null;        
        List<List<BasicProcedureField>> result = new ArrayList<List<BasicProcedureField>>();        
        try{	
			conn = ConnectionPool.getInstance().getConnection(ds);
			// With a non-zero transaction isolation and transaction support, auto-commit is
			// switched off here. In finally the work is committed and auto-commit restored.
			if (ds.getTransactionIsolation() != 0 
					&& DbUtil.supportsTransactions(conn))
			{
				conn.setAutoCommit(false);
			}
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0){
				procName = procName.substring(index + 1);
			}
			DBType dbType = ds.getDriverType();
			final boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB);
			String sql = "";
			if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO){
				sql = getExecableSQL(proc, ds.getDriverType());
			}
			else{
				sql = getCallableSQL(proc, ds.getDriverType());
			}			
			// Sample values are parsed with the patterns 'yyyy-MM-dd', 'HH:mm' and 'yyyy-MM-dd
			// HH:mm'. A bad value raises SQL_TYPE_ERROR with the parameter position.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// TERADATA_V12 runs the EXEC text as a plain prepared statement and collects each
			// result set until getUpdateCount() is -1.
			if (ds.getDriverType() == DBType.TERADATA_V12){
				prep = conn.prepareStatement(sql);
				for (int i = 0; i < paramsValue.size(); i++){
					String value = paramsValue.get(i);
					BasicProcedureParam param = proc.getParams().get(i);
					try{
						// Empty values are bound as typed nulls, except for ARRAY parameters.
						if (StringUtil.isNullOrEmpty(value) && param.getDataType() != ValueType.ARRAY){
							switch (param.getDataType()){
							case INTEGER:
								prep.setNull(param.getIndex(), Types.INTEGER);
								break;
							case DOUBLE:
								prep.setNull(param.getIndex(), Types.DOUBLE);
								break;
							case STRING:
								prep.setNull(param.getIndex(), Types.VARCHAR);
								break;
							case DATE:
								prep.setNull(param.getIndex(), Types.DATE);
								break;
							case DATETIME:
								prep.setNull(param.getIndex(), Types.TIMESTAMP);
								break;
							case TIME:
								prep.setNull(param.getIndex(), Types.TIME);
								break;
							case LONG:
								prep.setNull(param.getIndex(), Types.BIGINT);
								break;
							default:
								prep.setNull(param.getIndex(), Types.OTHER);
								break;
							}
							continue;
						}
						switch (param.getDataType()){
						case INTEGER:
							prep.setInt(param.getIndex(), Integer.parseInt(value));
							break;
						case DOUBLE:
							prep.setDouble(param.getIndex(), Double.parseDouble(value));
							break;
						case STRING:
							prep.setString(param.getIndex(), value);
							break;
						case DATE:
							prep.setDate(param.getIndex(), new java.sql.Date(dateFormat.parse(value).getTime()));
							break;
						case DATETIME:
							prep.setTimestamp(param.getIndex(), new Timestamp(datetimeFormat.parse(value).getTime()));
							break;
						case TIME:
							prep.setTime(param.getIndex(), new Time(timeFormat.parse(value).getTime()));
							break;
						}
					}
					catch (ParseException e){
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
                    catch (NumberFormatException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
                    }
				}	
				boolean hasResultSet = prep.execute();		
				while (hasResultSet || prep.getUpdateCount() != -1){
					if (hasResultSet){
						rs = prep.getResultSet();						
						result.add(getProcedureFieldsFromResultSet(rs));
					}					
					hasResultSet = prep.getMoreResults();
				}
			}
			else{
				int resultIndex = 0;
				String[] resultIndexs = null;
				if (!StringUtil.isNullOrEmpty(proc.getResultIndexs())) {
					resultIndexs = proc.getResultIndexs().split(",");
				}
				int paramIndexOffset = 0;
				// For PG-style types and ORACLE functions (description 'function'), placeholder 1
				// is the returned value, so all indexes move up by one. For an ORACLE function '{
				// call F( ?) }' becomes '{ ? =  call F( ?) }'.
				if (isPgSQL){
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				else if (ds.getDriverType() == DBType.ORACLE && "function".equals(dbProc.getDesc())) {
					sql = "{ ? = " + sql.substring(1);
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				
				log.debug("sql is " + sql);
				
				call = conn.prepareCall(sql);	
				for (int i = 0; i < paramsValue.size(); i++){
					String value = paramsValue.get(i);
					BasicProcedureParam param = proc.getParams().get(i);
					// Parameter index plus offset, so index 1 becomes 2 when the first '?' holds
					// the return value.
					int paramIndex = param.getIndex() + paramIndexOffset;
					try{
						if (StringUtil.isNullOrEmpty(value) && param.getDataType() != ValueType.ARRAY){
							switch (param.getDataType()){
							case INTEGER:
								call.setNull(paramIndex, Types.INTEGER);
								break;
							case DOUBLE:
								call.setNull(paramIndex, Types.DOUBLE);
								break;
							case STRING:
								call.setNull(paramIndex, Types.VARCHAR);
								break;
							case DATE:
								call.setNull(paramIndex, Types.DATE);
								break;
							case DATETIME:
								call.setNull(paramIndex, Types.TIMESTAMP);
								break;
							case TIME:
								call.setNull(paramIndex, Types.TIME);
								break;
							case LONG:
								call.setNull(paramIndex, Types.BIGINT);
								break;
							default:
								call.setNull(paramIndex, Types.OTHER);
								break;
							}
							continue;
						}
						switch (param.getDataType()){
						case INTEGER:
							call.setInt(paramIndex, Integer.parseInt(value));
							break;
						case DOUBLE:
							call.setDouble(paramIndex, Double.parseDouble(value));
							break;
						case STRING:
							call.setString(paramIndex, value);
							break;
						case DATE:
							call.setDate(paramIndex, new java.sql.Date(dateFormat.parse(value).getTime()));
							break;
						case DATETIME:
							call.setTimestamp(paramIndex, new Timestamp(datetimeFormat.parse(value).getTime()));
							break;
						case TIME:
							call.setTime(paramIndex, new Time(timeFormat.parse(value).getTime()));
							break;
						case ARRAY:{
							// ARRAY values are comma-separated. ORACLE builds an ARRAY of type
							// ARRAY_NUM on the native connection, MYSQL and MSSQL refuse with
							// SQL_TYPE_ERROR, and other types use createArrayOf('VARCHAR').
							String[] strs = value.split(",");
							java.sql.Array strArray = null;
		                    if (ds.getDriverType() == DBType.ORACLE) {
		                    	Connection c = conn;
		                    	// unwrap to the native Oracle connection needed by ArrayDescriptor
		                    	if( c instanceof QuararixConnectionProxy){
		                    		c= ((QuararixConnectionProxy)c).getOriginalConnection();
		                    	}
		                    	if( c instanceof DelegatingConnection){
		                    		org.apache.commons.dbcp.PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
		                    		c = ((DelegatingConnection)c).getInnermostDelegate();
		                    	}
		                        ArrayDescriptor arrayDept = ArrayDescriptor.createDescriptor("ARRAY_NUM", c);
		                        strArray = new ARRAY(arrayDept, c, strs);
		                    }
		                    else if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.MSSQL) {
		                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail("index: " + Integer.toString(i));
		                    }
		                    else {
		                        strArray = conn.createArrayOf("VARCHAR", strs);
		                    }
							call.setArray(paramIndex, strArray);
						}
							break;
						}
					}
                    catch (ParseException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail("index: " + Integer.toString(i));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail("index: " + Integer.toString(i));
                    }
				}
				// Result indexes over 1 are registered at that position; an index of 1, or any
				// entry when the return slot is in use, registers position 1. Without result
				// indexes, only PG-style types and ORACLE functions register position 1.
				if (resultIndexs != null)
				{
					int resultSetType = getResultSetType(ds.getDriverType());
					for (int i = 0; i < resultIndexs.length; i++)
					{
						int parseInt = Integer.parseInt(resultIndexs[i]);
						if (parseInt > 1)
						{		
							call.registerOutParameter(parseInt, resultSetType);
						}
						else if (parseInt == 1 || resultIndex == 1)
						{						
							call.registerOutParameter(1, resultSetType);
						}
					}
				}
				else if (isPgSQL 
						|| ds.getDriverType() == DBType.ORACLE 
							&& "function".equals(dbProc.getDesc())){
					call.registerOutParameter(1, getResultSetType(ds.getDriverType()));
				}
				if (dbProc.getTableType() != null
						&& dbProc.getTableType() == JDBCTableType.MACRO)
				{
					// MACRO calls read every result set through executeQuery and then
					// getMoreResults.
					rs = call.executeQuery();	
					result.add(getProcedureFieldsFromResultSet(rs));
					while(call.getMoreResults()){
						rs = call.getResultSet();	
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				}
				else
				{
					call.execute();	
					boolean isFlag = false;
					// Registered output cursors are read with getObject. When none were
					// registered, the statement's result sets are walked until none remains and
					// getUpdateCount() is below 0.
					if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
					{
						for (int i = 0; i < resultIndexs.length; i++)
						{
							int parseInt = Integer.parseInt(resultIndexs[i]);
							if (parseInt > 0)
							 {
								isFlag = true;
								rs = (ResultSet) call.getObject(parseInt);
								result.add(getProcedureFieldsFromResultSet(rs));
							}
						}
					}
					else if (isPgSQL 
						|| ds.getDriverType() == DBType.ORACLE 
							&& "function".equals(dbProc.getDesc())) {
						isFlag = true;
						rs = (ResultSet) call.getObject(1);	
						result.add(getProcedureFieldsFromResultSet(rs));
					}
					if (!isFlag) {
						boolean hasResultSet = call.execute();						
						int resultSetIndex = 0;
						while (true){
							if (hasResultSet){
								rs = call.getResultSet();						
								result.add(getProcedureFieldsFromResultSet(rs));
							}
							else if (call.getUpdateCount() < 0){
                                break;
                            }	
							hasResultSet = call.getMoreResults();
						}
						
					}
				}
			}
			return result;
		}
		catch (Exception ex){
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally {
			// Resources are closed in reverse order of opening. The connection is committed first
			// when the transaction branch above turned auto-commit off, and close errors are
			// ignored.
			try { if (rs != null) rs.close(); } catch (SQLException e) {}
			try { if (call != null) call.close(); } catch (SQLException e) {}
			try { if (prep != null) prep.close(); } catch (SQLException e) {}
			try { if (conn != null) 
			{ 
				if  (DbUtil.supportsTransactions(conn) && ds.getTransactionIsolation() != 0 ){
					conn.commit();
					conn.setAutoCommit(true);
				}
				conn.close(); 
			} } catch (SQLException e) {}
		}
    }  
	
	/**
	 * Column names have '(' and ')' turned into '_' while the alias keeps the label, so 'SUM(x)'
	 * gives name 'SUM_x_' and alias 'SUM(x)'. NUMERIC or DECIMAL with scale 0 and precision below
	 * 10 become INTEGER.
	 */
	private List<BasicProcedureField> getProcedureFieldsFromResultSet(ResultSet rs) throws SQLException{
		List<BasicProcedureField> fields = new ArrayList<BasicProcedureField>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++){
			BasicProcedureField field = new BasicProcedureField();
			String colName = meta.getColumnName(i);
			String colAlias = colName;
			colName = colName.replace("(", "_");
			colName = colName.replace(")", "_");
			field.setName(colName);
			field.setAlias(colAlias);
			field.setIndex(i);
			int sqlType = meta.getColumnType(i);
			ValueType dataType = DbUtil.getValueType(sqlType, null);
			if ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
                && meta.getScale(i) == 0 
                && meta.getPrecision(i) < 10)
			{
				dataType = ValueType.INTEGER;
			}
			field.setDataType(dataType);
			fields.add(field);
		}
		return fields;
	}




	/**
	 * 更新存储过程
	 * 
	 * @param proc
	 */
	public void updateProcedure(BasicProcedure proc) {
		// Merges an edited procedure into the stored one: parameters by name, result sets by id,
		// and their fields by name. Matched items are removed from the incoming lists, so whatever
		// remains there is new and is saved with derived ids.
		catalogTreeModule.assertAccessible(proc.getId(), PurviewType.WRITE);
		BasicProcedure dbProc = getProcedure(proc.getId());
		if (dbProc == null) {
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS);
		}
		// 更新存储过程属性
		dbProc.setAlias(proc.getAlias());
		dbProc.setResultIndexs(proc.getResultIndexs());
		dbProc.setProcDefine(proc.getProcDefine());
		// 按名称处理参数
		Iterator<BasicProcedureParam> dbIt = dbProc.getParams().iterator();
		while (dbIt.hasNext()) {
			BasicProcedureParam dbParam = dbIt.next();
			boolean found = false;
			Iterator<BasicProcedureParam> it = proc.getParams().iterator();
			while (it.hasNext()) {
				BasicProcedureParam param = it.next();
				if (dbParam.getName().equals(param.getName())) {
					found = true;
					// 更新参数相关信息
					dbParam.setAlias(param.getAlias());
					dbParam.setDataType(param.getDataType());
					dbParam.setIndex(param.getIndex());
					dbParam.setParamDefine(param.getParamDefine());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureParamDAO().update(dbParam);
					break;
				}
			}
			if (!found) {
				// 删除参数
				dbIt.remove();
				dbProc.getParams().remove(dbParam);
				FreeQueryDAOFactory.getBasicProcedureParamDAO().delete(dbParam);
			}
		}
		for (BasicProcedureParam param : proc.getParams()) {
			// 新增参数
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			param.setId("PROCPARAM." + prefix + "." + param.getName());
			param.setProcedure(dbProc);
			dbProc.getParams().add(param);
			FreeQueryDAOFactory.getBasicProcedureParamDAO().save(param);
		}
		// 存储结果集别名判重
		Set<String> resultSetAliasSet = new HashSet<String>();
		// A duplicate result set alias, or a duplicate field alias or name within one result set,
		// raises CATALOG_DUPLICATE_FOLDER before any result set is changed.
		Iterator<BasicProcedureResultSet> rsIt = proc.getResultSets().iterator();
		while (rsIt.hasNext()) {
			BasicProcedureResultSet resultSet = rsIt.next();
			String resultSetAlias = resultSet.getAlias();
			if (resultSetAliasSet.contains(resultSetAlias)) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + resultSetAlias);
			}
			resultSetAliasSet.add(resultSetAlias);
			
			// 检查结果集中的字段
			Set<String> fieldAliasSet = new HashSet<String>();
			Set<String> fieldNameSet = new HashSet<String>();
			Iterator<BasicProcedureField> it = resultSet.getFields().iterator();
			while (it.hasNext()) {
				BasicProcedureField next = it.next();
				String alias = next.getAlias();
				String name = next.getName();
				if (fieldAliasSet.contains(alias)) {
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
				}
				if (fieldNameSet.contains(name)) {
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + name);
				}
				fieldAliasSet.add(alias);
				fieldNameSet.add(name);
			}
		}
		// 按ID处理结果集
		List<BasicProcedureResultSet> dbResultSets = dbProc.getResultSets();
		Iterator<BasicProcedureResultSet> dbRsIt = dbResultSets.iterator();
		while (dbRsIt.hasNext()) {
			BasicProcedureResultSet dbResultSet = dbRsIt.next();
			boolean foundResultSet = false;
			Iterator<BasicProcedureResultSet> rsIt1 = proc.getResultSets().iterator();
			while (rsIt1.hasNext()) {
				BasicProcedureResultSet resultSet = rsIt1.next();
				if (dbResultSet.getId().equals(resultSet.getId())) {
					// 按名称处理字段
					Iterator<BasicProcedureField> dbFieldIt = dbResultSet.getFields().iterator();
					while (dbFieldIt.hasNext()) {
						BasicProcedureField dbField = dbFieldIt.next();
						boolean foundField = false;
						// order is read from the incoming list's current size, which shrinks as
						// matches are removed. With 3 incoming fields, the first two matches get
						// orders 3 and 2.
						int order = resultSet.getFields().size();
						Iterator<BasicProcedureField> fieldIt = resultSet.getFields().iterator();
						while (fieldIt.hasNext()) {
							BasicProcedureField field = fieldIt.next();
							if (dbField.getName().equals(field.getName())) {
								foundField = true;
								// 更新字段相关信息
								dbField.setAlias(field.getAlias());
								dbField.setDataType(field.getDataType());
								dbField.setIndex(field.getIndex());
								dbField.setDataFormat(field.getDataFormat());
								fieldIt.remove();
								FreeQueryDAOFactory.getBasicProcedureFieldDAO().update(dbField);
								JSONObject obj = new JSONObject();
								obj.put("alias", dbField.getAlias());
								obj.put("desc", dbField.getDesc());
								obj.put("checkedAlias", true);
								catalogTreeModule.updateCatalogNode(dbField.getId(), obj.toString(), null);
								catalogTreeModule.changeOrder(dbField.getId(), order--);
								break;
							}
						}
						if (!foundField) {
							// 删除字段
							dbFieldIt.remove();
							dbResultSet.getFields().remove(dbField);
							catalogTreeModule.deleteCatalogElement(dbField.getId());
							FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(dbField);
						}
					}
					foundResultSet = true;
					// 更新结果集
					dbResultSet.setAlias(resultSet.getAlias());
					dbResultSet.setDesc(resultSet.getDesc());
					FreeQueryDAOFactory.getBasicProcedureResultSetDAO().update(dbResultSet);
					JSONObject obj = new JSONObject();
					obj.put("alias", dbResultSet.getAlias());
					obj.put("desc", dbResultSet.getDesc());
					obj.put("checkedAlias", true);
					catalogTreeModule.updateCatalogNode(dbResultSet.getId(), obj.toString(),
							null);
					break;
				}
			}
			if (!foundResultSet) {
				// 删除结果集
				for (BasicProcedureField field : dbResultSet.getFields()) {
					catalogTreeModule.deleteCatalogElement(field.getId());
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(field);
				}
				dbRsIt.remove();
				dbResultSets.remove(dbResultSet);
				catalogTreeModule.deleteCatalogElement(dbResultSet.getId());
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().delete(dbResultSet);
			}
		}
		ICatalogElement procElement = catalogTreeModule.getCatalogElementById(dbProc.getId());
		String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
		for (int i = 0; i < proc.getResultSets().size(); i++) {
			BasicProcedureResultSet resultSet = proc.getResultSets().get(i);
			boolean resultSetExists = true;
			if (StringUtil.isNullOrEmpty(resultSet.getId())) {
				// 新增BasicProcedureResultSet节点
				resultSet.setId("PROCRESULTSET." + prefix + "." + resultSet.getName());
				resultSet.setProcedure(dbProc);
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().save(resultSet);
				catalogTreeModule.createResourceNode(procElement.getId(), resultSet,
						CatalogElementType.PROC_RESULTSET.name());
				dbResultSets.add(resultSet);
				resultSetExists = false;
			}
			for (BasicProcedureResultSet dbSet : dbResultSets) {
				if (!StringUtil.equals(dbSet.getId(), resultSet.getId())) {
					continue;
				}
				// 新增BasicProcedureField节点
				int order = resultSet.getFields().size();
				for (BasicProcedureField field : resultSet.getFields()) {
					// Field ids start with 'PROCFIELD' for the first result set and 'PROCFIELD2',
					// 'PROCFIELD3' for later ones, followed by the prefix and the field name.
					field.setId("PROCFIELD" + (i == 0 ? "" : (i + 1)) + "." + prefix + "." + field.getName());
					field.setProcedure(dbProc);
					field.setProcedureResult(resultSet);
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().save(field);
					catalogTreeModule.createResourceNode(resultSet.getId(), field,
							CatalogElementType.PROC_FIELD.name(), order--);
					if (resultSetExists) {
						dbSet.getFields().add(field);
					}
				}
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().update(dbSet);
			}
		}
		FreeQueryDAOFactory.getBasicProcedureDAO().update(dbProc);
		catalogTreeModule.updateCatalogElement(dbProc.getId(), dbProc.getAlias(), dbProc.getDesc());

		String logDetail = "{" + StringUtil.getLanguageValue("Tablename") + ":" + dbProc.getAlias() + ";"
				+ StringUtil.getLanguageValue("Table") + "ID:" + dbProc.getId() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_UPDATE, logDetail);
	}
	

	/**
	 * 删除数据格式
	 * 
	 * @param name
	 */
	public void deleteDataFormat(String name) {
		// Data formats are guarded by write access on the fixed DATAFORMATS node. A null, empty or
		// unknown name raises DATAFORMAT_NOT_EXIST_NAME, and the log entry is written before the
		// delete.
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (name == null || name.equals(""))// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_DELETE, logDetail);
		FreeQueryDAOFactory.getDataFormatDAO().delete(dataFormat);
	}

	/**
	 * 替换不换行空格
	 * 
	 * @param str
	 * @return
	 */
	public String replaceSpace(String str) {
		// Replaces every occurrence of the character formed by the two UTF-8 bytes in bytes with
		// the text '&nbsp;'.
		byte[] bytes = { -62, -96 };
		String UTFSpace = null;
		try {
			UTFSpace = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		str = str.replaceAll(UTFSpace, "&nbsp;");
		return str;
	}

	/**
	 * 修改数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat updateDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))
		// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null)
		// 判断数据库中是否有指定名称的数据格式
		{
			dbDF.setName(dataFormat.getName());
			dbDF.setType(dataFormat.getType());
			String prefix = fixMessycode(replaceSpace(dataFormat.getPrefix()));
			dbDF.setPrefix(prefix);
			String suffix = fixMessycode(replaceSpace(dataFormat.getSuffix()));
			dbDF.setSuffix(suffix);
			dbDF.setViewType(dataFormat.getViewType());
			dbDF.setScale(dataFormat.getScale());
			dbDF.setDecimal(dataFormat.getDecimal());
			dbDF.setDate(dataFormat.getDate());
			dbDF.setTime(dataFormat.getTime());
			FreeQueryDAOFactory.getDataFormatDAO().update(dbDF);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dbDF.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dbDF.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_UPDATE, logDetail);
			return dbDF;
		} else
		// 不存在，抛异常
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
	}

	/**
	 * Works on the platform-default bytes of str. Each adjacent pair equal to the two bytes used
	 * in replaceSpace becomes one space byte, and all other bytes are copied. Bytes [a, p1, p2, b]
	 * become [a, ' ', b], three bytes from four.
	 */
	private String fixMessycode(String str) {
		List<Integer> position = new ArrayList<Integer>();
		byte[] strBytes = str.getBytes();
		for (int i = 0; i < strBytes.length - 1; i++) {
			if (strBytes[i] == -62 && strBytes[i + 1] == -96)
				position.add(i);
		}
		byte[] newStrBytes = new byte[strBytes.length - position.size()];
		for (int i = 0, j = 0; i < strBytes.length; i++) {
			if (position.contains(i)) {
				newStrBytes[j] = (byte) ' ';
				i++;
			} else
				newStrBytes[j] = strBytes[i];
			j++;
		}
		return new String(newStrBytes);
	}

	/**
	 * 新建数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat createDataFormat(DataFormat dataFormat) {
		// The name must be non-empty and unused. Same as createDataFormatForCalc, plus the write
		// check on DATAFORMATS.
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))
		// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null)
		// 判断数据库中是否有指定名称的数据格式
		{
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		} else
		// 不存在，新建该数据格式
		{
			FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
			return dataFormat;// 返回新建的数据格式
		}
	}
	
	/**
	 * 新建数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat createDataFormatForCalc(DataFormat dataFormat) {
		// Same as createDataFormat but without asserting access on DATAFORMATS.
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))  {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		} else
		// 不存在，新建该数据格式
		{
			FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
			return dataFormat;// 返回新建的数据格式
		}
	}

	/**
	 * 根据类型获取数据格式
	 * 
	 * @param type
	 * @return
	 */
	public List<DataFormat> getDataFormatByType(ValueType type) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByType(type);
	}

	/**
	 * 根据名称获取数据格式
	 * 
	 * @param name
	 * @return
	 */
	public DataFormat getDataFormatByName(String name) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByName(name);
	}

	/**
	 * 检查数据格式是否存在
	 * 
	 * @param name
	 */
	public void existDataFormat(String name) {
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
	}

	public BusinessTheme getBusinessTheme(String id) {
		return FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
	}

	public BusinessObject getBusinessObject(String id) {
		return FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
	}

	public BusinessAttribute getBusinessAttribute(String id) {
		return FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
	}

	public List<BusinessAttribute> getBusinessAttributeByThemeId(String themeId) {
		return FreeQueryDAOFactory.getBusinessAttributeDAO().findObjectsByThemeID(themeId);
	}

	public UserProperty getUserProperty(String id) {
		return FreeQueryDAOFactory.getUserPropertyDAO().load(id);
	}

	public JumpRule getJumpRule(String id) {
		return FreeQueryDAOFactory.getJumpRuleDAO().load(id);
	}

	public URLLink getURLLink(String id) {
		return FreeQueryDAOFactory.getUrlLinkDAO().load(id);
	}

	
	public String createJavaDataSource(String parentId, String name, String alias, String desc) {
		// Java data sources exist only as catalog elements with id 'JAVADS.' plus the name. The
		// duplicate check looks the id up ignoring permissions.
		String id = "JAVADS." + name;
		//检查是否已存在同ID的Java数据源
		ICatalogElement elem = catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
		if(elem != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}
		id = catalogTreeModule.createCatalogElement(parentId, "JAVADS." + name, name, alias, desc, 0,
				CatalogElementType.JAVA_DATASOURCE.name()).getId();
		OperationLog.getInstance().addOperationLog(CatalogElementType.JAVA_DATASOURCE, id, alias, desc, OperationType.JAVA_DATASOURCES_DATASOURCE_CREATE);
		return id;
	}
	
	/**
	 * Loads one JavaQueryDefine for each child node of the data source.
	 */
	public List<JavaQueryDefine> getJavaQueryDefines(String dsId) {
		List<? extends ICatalogElement> child = catalogTreeModule.getChildElements(dsId);
		List<JavaQueryDefine> defines = new ArrayList<JavaQueryDefine>();
		for(ICatalogElement c : child) {
			defines.add(FreeQueryDAOFactory.getJavaQueryDefineDAO().load(c.getId()));
		}
		return defines;
	}
	
	public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className,
			Map<String, String> configs) {
		// Instantiates className, applies configs, and stores the saved config, adding dsId and id
		// when it is JSON. It then creates the node, initialises the instance, builds field nodes
		// from it and closes it. Any failure becomes JAVA_QUERY_DEFINE_CLASS_ERROR.
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dsId);

		JavaQueryDefine javaQueryDefine = new JavaQueryDefine();
		javaQueryDefine.setId("JAVAQUERYDEFINE." + catalogElement.getName() + "." + name);
		javaQueryDefine.setName(name);
		javaQueryDefine.setAlias(alias);
		javaQueryDefine.setDesc(desc);
		javaQueryDefine.setClassName(className);

		try {
			IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			for (Map.Entry<String, String> entry : configs.entrySet()) {
				javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
			}
			String config = javaQueryData.saveConfigs();
            if(JSONUtil.isJsonString(config)) {
                JSONObject configObj = JSONObject.fromString(config);
                configObj.put("dsId", dsId);
                configObj.put("id", javaQueryDefine.getId());
                javaQueryDefine.setConfigs(configObj.toString());
            } else {
                javaQueryDefine.setConfigs(config);
            }
			FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
			catalogTreeModule.createResourceNode(dsId, javaQueryDefine, CatalogElementType.JAVA_QUERY_DEFINE.name());

			if(javaQueryData instanceof IJavaQueryData.IDataSourceAware)
			{
				((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
			}
			
			javaQueryData.init();

			String pid = javaQueryDefine.getId();
			// The data source name is the text between the first two dots of the id, so
			// 'JAVAQUERYDEFINE.Sales.Q1' gives 'Sales'.
			int index = pid.indexOf('.');
			int index2 = pid.indexOf('.', index + 1);
			String dsName = pid.substring(index + 1, index2);
			//先删除所有的字段和目录
			List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(pid);
			for(ICatalogElement child : children) {
				catalogTreeModule.deleteCatalogElement(child.getId());
			}
			List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
			// Instances with catalog support get nested folders and fields; all others get a flat
			// field list under the define.
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
				createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, javaQueryDefine);
			} else {
				List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
				createJavaQueryFields(fields, pid, dsName, defineFields, javaQueryDefine);
			}
			javaQueryDefine.setFields(defineFields);
			
			FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);
			javaQueryData.close();
			OperationLog.getInstance().addOperationLog(CatalogElementType.JAVA_QUERY_DEFINE, javaQueryDefine.getId(), alias, desc,
					OperationType.JAVA_QUERYOBJECT_CREATE);
			OperationLog.getInstance().addOperationLog(OperationType.JAVA_QUERYOBJECT_CREATE, "");
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} 
		return javaQueryDefine.getId();
	}


	
	/**
	 * JavaQueryData目录，字段处理
	 * 
	 * @param javaQueryData
	 * @param parentId
	 * @param dsName
	 * @param defineFields
	 * @param queryDefine
	 */
	public void createJavaQueryCatalogAndFields(IJavaQueryData javaQueryData,
			final String parentId, String dsName,
			List<JavaQueryDefineField> defineFields,
			JavaQueryDefine queryDefine) {
		// Recursive. For each folder under parentId (null meaning top level), a node is created
		// under the define or the parent folder, followed by that folder's own folders and fields.
		// Folder orders start at the folder count + 10000, so folders carry higher orders than
		// fields, whose orders start at their list size.
		List<JavaQueryCatalogElement> elems = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData)
				.getCatalogElements(parentId);

		if (elems != null && elems.size() > 0) {
			int order = elems.size() + 10000;
			for (final JavaQueryCatalogElement elem : elems) {
				String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine
						.getId() : parentId;
				// A minimal IResource adapter so the catalog module can create a node for the
				// folder element.
				IResource res = new IResource() {
					public String getName() {
						return elem.getName();
					}

					@Override
					public String getId() {
						return elem.getId();
					}

					@Override
					public String getDesc() {
						return elem.getDesc();
					}

					@Override
					public String getAlias() {
						return elem.getAlias();
					}
				};
				// 创建目录对象
				catalogTreeModule.createResourceNode(pid, res,
						CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name(),
						order--);
				// 创建目录下的字段
				createJavaQueryCatalogAndFields(javaQueryData, res.getId(),
						dsName, defineFields, queryDefine);
			}
		}

		List<JavaQueryOutputField> fields = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData)
				.getOutputFields(parentId);

		if (fields != null) {
			String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine
					.getId() : parentId;
			createJavaQueryFields(fields, pid, dsName, defineFields, queryDefine);
		}
	}
	
	/**
	 * 创建JavaQueryData字段
	 * @param fields
	 * @param pid
	 * @param dsName
	 * @param defineFields
	 * @param queryDefine
	 */
	public void createJavaQueryFields(List<JavaQueryOutputField> fields, // 返回字段列表
			String pid, // 目录ID
			String dsName, // 数据源名称
			List<JavaQueryDefineField> defineFields, // (输出参数)字段列表
			JavaQueryDefine queryDefine // 数据对象
	) {
		if (fields == null) {
			return;
		}

		// Names must be unique across the whole define, because nameSet is seeded with the fields
		// already created in other folders. A repeated name raises META_FIELD_EXIST.
		Set<String> nameSet = new HashSet<String>();
		for (JavaQueryDefineField df : defineFields) {
			nameSet.add(df.getName());
		}

		int order = fields.size();
		for (JavaQueryOutputField field : fields) {
			JavaQueryDefineField f = new JavaQueryDefineField();
			String fname = field.getName();
			if (nameSet.contains(fname)) {
				throw new QuararixException(
						FreeQueryErrorCode.META_FIELD_EXIST).setDetail(fname);
			}
			nameSet.add(fname);
			// The id is 'JAVAFIELD.<ds>.<define>.<field>', and the description is set to the
			// alias.
			f.setId("JAVAFIELD." + dsName + "." + queryDefine.getName() + "."
					+ fname);
			f.setName(fname);
			f.setAlias(field.getAlias());
			f.setDesc(field.getAlias());
			f.setQueryDefine(queryDefine);
			f.setDataFormat(field.getDataFormat());
			f.setDataType(field.getDataType());
			FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().save(f);
			catalogTreeModule.createResourceNode(pid, f,
					CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), order--);
			// 保存结果
			defineFields.add(f);
		}
	}
	
	/**
	 * 获得JavaQueryData数据对象信息
	 * 
	 * @param id
	 * @return
	 */
	public JavaQueryDefine getJavaQueryDefine(String id) {
		// The read check comes first. When a class name is stored, its configs are loaded onto the
		// define. Because the finally block returns, an exception thrown from the catch is
		// discarded and the define is returned anyway.
		catalogTreeModule.assertAccessible(id, PurviewType.READ);
		JavaQueryDefine define = FreeQueryDAOFactory
				.getJavaQueryDefineDAO().load(id);

		if (define != null && !StringUtil.isNullOrEmpty(define.getClassName())) {
			IJavaQueryData javaQueryData = null;
			try {
				javaQueryData = JavaQueryDataFactory.newJavaQueryData(define
						.getClassName());
				javaQueryData.loadConfigs(define.getConfigs());
				define.setJavaQueryConfigs(javaQueryData.getConfigs());
			} catch (Exception e) {
				throw new QuararixException(
						FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
			} finally {
				if (javaQueryData != null) {
					javaQueryData.close();
				}
				// 返回数据对象，加载配置时的异常不向外抛出
				return define;
			}
		}

		return define;
	}
	
	/**
	 * 获得JavaQueryData属性列表
	 * @param className
	 * @return
	 */
	public List<JavaQueryConfig> getJavaQueryDataConfigs(String className) {
		if (StringUtil.isNullOrEmpty(className)) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL);
		}
		IJavaQueryData javaQueryData = null;
		try {
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			return javaQueryData.getConfigs();
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} finally {
			if (javaQueryData != null) {
				javaQueryData.close();
			}
		}
	}
	
	/**
	 * Updates the node and the record, then rebuilds every field node from a freshly initialised
	 * instance after deleting the old children. The config's dsId is the define's parent node.
	 */
	public void updateJavaQueryDefine(String id, String alias, String desc,
			String className, Map<String, String> configs) {
		if (StringUtil.isNullOrEmpty(className)) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL)
					.setDetail(id);
		}

		catalogTreeModule.updateCatalogElement(id, alias, desc);
		try {
			IJavaQueryData javaQueryData = JavaQueryDataFactory
					.newJavaQueryData(className);
			try {
				JavaQueryDefine define = FreeQueryDAOFactory
						.getJavaQueryDefineDAO().load(id);

				for (Map.Entry<String, String> entry : configs.entrySet()) {
					javaQueryData.setConfigValue(entry.getKey(),
							entry.getValue());
				}

				String config = javaQueryData.saveConfigs();

				define.setAlias(alias);
				define.setDesc(desc);
				define.setClassName(className);

				if (JSONUtil.isJsonString(config)) {
					JSONObject configObj = JSONObject.fromString(config);
					ICatalogElement catalogElement = catalogTreeModule
							.getParentCatalogElement(id);
					configObj.put("dsId", catalogElement.getId());
					configObj.put("id", define.getId());
					define.setConfigs(configObj.toString());
				} else {
					define.setConfigs(config);
				}

				FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);

				if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
					ICatalogElement catalogElement = catalogTreeModule
							.getParentCatalogElement(id);
					((IJavaQueryData.IDataSourceAware) javaQueryData)
							.setDataSourceId(catalogElement.getId());
				}
				javaQueryData.init();

				List<? extends ICatalogElement> children = catalogTreeModule
						.getChildElements(id);
				for (ICatalogElement child : children) {
					catalogTreeModule.deleteCatalogElement(child.getId());
				}

				int index = id.indexOf('.');
				int index2 = id.indexOf('.', index + 1);
				String dsName = id.substring(index + 1, index2);
				List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();

				if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
					createJavaQueryCatalogAndFields(javaQueryData, null,
							dsName, defineFields, define);
				} else {
					List<JavaQueryOutputField> fields = javaQueryData
							.getOutputFields();
					createJavaQueryFields(fields, id, dsName, defineFields,
							define);
				}

				define.setFields(defineFields);
				FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
				OperationLog.getInstance().addOperationLog(
						CatalogElementType.JAVA_QUERY_DEFINE, id, alias, desc,
						OperationType.JAVA_QUERYOBJECT_UPDATE);
			} finally {
				javaQueryData.close();
			}
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
	}
	
	/**
	 * 获得JavaQueryData的参数和字段
	 * @param className
	 * @param configs
	 * @param dsId
	 * @return
	 */
	public List getJavaQueryDataParamsAndFields(String className,
			Map<String, String> configs, String dsId) {
		// Returns [parameters, output fields] for flat classes, or [parameters, clientId, top
		// folders, top fields] for catalog classes. In the second case the instance stays open in
		// the session under clientId for getJavaQueryDataCatalogsAndFields, and closeJavaQueryData
		// must later close and remove it.
		List result = new ArrayList();
		IJavaQueryData javaQueryData = null;
		boolean needClose = true; 
		try {
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			for (Map.Entry<String, String> entry : configs.entrySet()) {
				javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
			}
			if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
				((IJavaQueryData.IDataSourceAware) javaQueryData)
						.setDataSourceId(dsId);
			}
			javaQueryData.init();
			result.add(javaQueryData.getParameters());
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
				needClose = false;
				String clientId = UUIDGenerator.generate();
				FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, javaQueryData); 
				result.add(clientId);
				result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(null));
				result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(null));
			}else{
				result.add(javaQueryData.getOutputFields());
			}
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} finally {
			if (javaQueryData != null && needClose) {
				javaQueryData.close();
			}
		}
		return result;
	}
	
	/**
	 * 根据目录ID获得子目录和字段
	 * @param clientId
	 * @param parentId
	 * @return
	 */
	public List getJavaQueryDataCatalogsAndFields(String clientId,String parentId){
		// Returns [folders, fields] under parentId from the instance kept under clientId. The list
		// is empty if nothing is stored there or the instance lacks catalog support.
		Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		List result = new ArrayList();
		if(obj != null && obj instanceof IJavaQueryData && obj instanceof IJavaQueryData.ICatalogFieldSupport){
			IJavaQueryData javaQueryData = (IJavaQueryData)obj;
			result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId));
			result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId));
		}
		
		return result;
	}
	
	/**
	 * 如果javaQueryData实例被保留，则释放该实例
	 * @param clientId
	 */
	public void closeJavaQueryData(String clientId){
		if(StringUtil.isNullOrEmpty(clientId)){
			return;
		}
		
		Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if(obj != null && obj instanceof IJavaQueryData) {
			((IJavaQueryData) obj).close();
		}
		
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}
	
	public Filter createFilter(String parentId, String dsId, String themeId,
			Filter filter) {
		// The filter id is 'FILTER.<ds node name>.<theme name>.<name>', with 'null' as the theme
		// name outside a theme, e.g. 'FILTER.Sales.null.F1'.
		ICatalogElement dsCatalog = catalogTreeModule
				.getCatalogElementById(dsId);
		if (dsCatalog == null) {
			throw new QuararixException(
					FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
					.setDetail(dsId);
		}
		ICatalogElement parentCatalog = catalogTreeModule
				.getCatalogElementById(parentId);
		if (parentCatalog == null) {
			throw new QuararixException(
					FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
					.setDetail(parentId);
		}
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		if (StringUtil.isNullOrEmpty(filter.getAlias())) {
			filter.setAlias(filter.getName());
		}
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		filter.setDataSourceId(dsId);
		String themeName = "null";
		boolean fromTheme = !StringUtil.isNullOrEmpty(themeId);
		// A theme id not starting with 'THEME.' is a client key for an unsaved theme kept in the
		// session. That theme's id is rewritten to 'THEME.<ds>.<theme name>', while the filter
		// stores the client key.
		boolean isClientThemeId = fromTheme && !themeId.startsWith("THEME.");
		BusinessTheme biztheme = null;
		if (fromTheme) {
			// 先获取临时保存的主题信息
			if (isClientThemeId) {
				biztheme = (BusinessTheme) (FreeQueryModule.getInstance()
						.getStateModule().getSessionAttribute(themeId));
				if (biztheme == null) {
					throw new QuararixException(
							FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST)
							.setDetail("ClientId:" + themeId);
				}
				themeName = biztheme.getName();
				biztheme.setId("THEME." + ds.getName() + "."
						+ themeName);
			} else {
				biztheme = FreeQueryDAOFactory
						.getBusinessThemeDAO().load(themeId);
				if (biztheme == null) {
					throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST);
				}
				ICatalogElement btCatalog = catalogTreeModule
						.getCatalogElementById(themeId);
				if (btCatalog == null) {
					throw new QuararixException(
							FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
							.setDetail(themeId);
				}
				// A saved theme contributes its catalog node's name to the filter id.
				themeName = btCatalog.getName();
			}
			filter.setThemeId(themeId);
		}
		filter.setId("FILTER." + dsCatalog.getName() + "."
				+ themeName + "." + filter.getName());
		Filter dbFilter = this.getFilterById(filter.getId());
		if (dbFilter != null) {
			throw new QuararixException(
					FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(filter
					.getName());
		}
		FreeQueryDAOFactory.getFilterDAO().save(filter);
		catalogTreeModule.createResourceNode(parentId, filter,
				CatalogElementType.FILTER.name());
		return filter;
	}
	
	
	/**
	 * 根据ID获取筛选器
	 * 
	 * @param filterId
	 * @return
	 */
	public Filter getFilterById(String filterId) {
		return FreeQueryDAOFactory.getFilterDAO().load(filterId);
	}
	
	/**
	 * Synchronized on the singleton. Copies alias (defaulting to the stored name), description,
	 * expression, apply type and extended data onto the stored filter.
	 */
	public synchronized void updateFilter(Filter filter) {
		Filter dbFilter = FreeQueryDAOFactory.getFilterDAO().load(
				filter.getId());
		if (dbFilter == null) {
			throw new QuararixException(FreeQueryErrorCode.META_FILTER_NOT_EXIST);
		}
		catalogTreeModule.assertAccessible(filter.getId(), PurviewType.WRITE);
		FreeQueryDAOFactory.getFilterDAO().beginTransaction();
		if (StringUtil.isNullOrEmpty(filter.getAlias())) {
			filter.setAlias(dbFilter.getName());
		}
		dbFilter.setAlias(filter.getAlias());
		dbFilter.setDesc(filter.getDesc());
		dbFilter.setExpression(filter.getExpression());
		dbFilter.setApplyType(filter.getApplyType());
		dbFilter.setExtended(filter.getExtended());
		catalogTreeModule.updateCatalogElement(filter.getId(),
				dbFilter.getAlias(), dbFilter.getDesc());
	}
	
	@SuppressWarnings("unchecked")
	public String getFieldAttribute(String fieldId) {
		// Returns JSON with id and name and, when getColumns finds the column, its SQL type name
		// under 'dateType', plus COLUMN_SIZE and DECIMAL_DIGITS.
		Connection conn = null;
		
		BasicField field = getField(fieldId);
		
		try{
			BasicTable table = field.getTable();
			DataSource ds = table.getDataSource();
			
			if (ds.getId().equals("DS.SYSTEM知识库") || !(ds.getDriverType() == DBType.ORACLE || ds
					.getDriverType() == DBType.ORACLE_OCI)) {
				conn = ConnectionPool.getInstance().getConnection(ds);
			} else {
				conn = this.getOracleConnection(ds);
			}
			
			String tableName = table.getName();
			// Excel table names lose their brackets before the metadata lookup.
			if (ds.getDriverType() == DBType.EXCEL) {
				tableName = tableName.substring(1, tableName.length() - 1);
			}

			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(),
					table.getSchema(), tableName, field.getName());
			
			JSONObject jObj = new JSONObject();
			jObj.put("id", fieldId);
			jObj.put("name", field.getName());
			if (rs.next()) {
				jObj.put("dateType", DbUtil.getSqlTypeName(rs.getInt("DATA_TYPE")));
				jObj.put("columnSize", rs.getInt("COLUMN_SIZE"));
				jObj.put("decimalDigits", rs.getInt("DECIMAL_DIGITS"));
			}
			rs.close();
			
			return jObj.toString();
		}catch(QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,
					e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
	}
	
	/**
	 * Installs a fresh ReIndexingCache; the reIndexingCache field's comment describes what it
	 * redirects.
	 */
	public void cacheBasicFields(){
		reIndexingCache = new ReIndexingCache();
	}
	/**
	 * 清出基础字段缓存信息
	 */
	public void clearBasicFieldsCache(){
		reIndexingCache = null;
	}
	
	/**
	 * 创建一个新的缺省Parameter参数，并与相应目录绑定。
	 * 
	 * @param dsId
	 * @param parentNodeID
	 * @param paramName
	 * @param paramAlias
	 * @param type
	 * @param paramExprType
	 * @param standBySql
	 * @param nowrite
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Parameter createFieldDefaultParameter(String dsId,
			String parentNodeID, String paramName, String paramAlias,
			ValueType type, ParamExprType paramExprType, String standBySql,
			boolean nowrite) {
		// Passes a null existsParam, so a new default parameter is built.
		return this.createFieldDefaultParameterInner(dsId,parentNodeID,paramName,paramAlias,type,paramExprType,standBySql,null,nowrite);
	}
	
	/**
	 * @param dsId
	 * @param parentNodeID
	 * @param paramName
	 * @param paramAlias
	 * @param type
	 * @param paramExprType
	 * @param standBySql
	 * @param existsParam
	 *            ，已存在的参数，不为空时直接使用该参数
	 * @param nowrite
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Parameter createFieldDefaultParameterInner(String dsId,
			String parentNodeID, String paramName, String paramAlias,
			ValueType type, ParamExprType paramExprType, String standBySql,
			Parameter existsParam,boolean nowrite) {
		// Creates a field's default parameter with id parentNodeID + '.defaultparameter', e.g.
		// 'FIELD.Sales.dbo.T.C.defaultparameter', or saves existsParam as given. The parameter
		// node goes under the parent node after a write check.
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(
				dsId);
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule
				.getCatalogElementById(parentNodeID);
		catalogTreeModule.assertAccessible(parentCatalog.getId(),
				PurviewType.WRITE);
		Parameter param;
		if (existsParam == null) {
			param = new Parameter();
			param.setName(paramName);
			param.setAlias(paramAlias);
			param.setDesc("");
			param.setType(type);

			// A null expression type defaults to SQL.
			if (paramExprType == null) {
				param.setStandByType(ParamExprType.SQL);
			} else {
				param.setStandByType(paramExprType);
			}
			param.setStandByValue(standBySql);
			param.setDefaultType(ParamExprType.SQL);
			param.setDisplay(true);
			param.setManual(nowrite);
			// LISTDIALOG is the default component. Numeric types get TEXTINPUT and date or time
			// types get DATETIMEPICK, both with manual entry forced on.
			param.setComponentType(ComponentType.LISTDIALOG);
			if((type == ValueType.DOUBLE) || (type == ValueType.INTEGER)  || (type == ValueType.LONG)){ 
				param.setComponentType(ComponentType.TEXTINPUT);
				param.setManual(true);
			}
			else if (type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME) {
				param.setComponentType(ComponentType.DATETIMEPICK);
				param.setManual(true);
			}
			String standbyAlias = "";
			String standbyValue = "";
			JSONObject componentDefine = new JSONObject();
			// For SQL and OBJECT expressions, the standby alias and value default to the parameter
			// name. They are replaced by the first output column of standBySql when that can be
			// read, and errors are ignored.
			if (ParamExprType.SQL == paramExprType || ParamExprType.OBJECT == paramExprType) {
				standbyAlias = paramName;
				standbyValue = paramName;
				try {
					List<String[]> columns = ParamService.getInstance()
							.getOutputColumns(standBySql);
					if (columns.size() > 0) {
						standbyAlias = columns.get(0)[0];
						standbyValue = columns.get(0)[0];
					}
				} catch (Exception e) {
				}
			}
			componentDefine.put("dateType", type);
			componentDefine.put("standby_alias", standbyAlias);
			componentDefine.put("standby_value", standbyValue);
			componentDefine.put("default_alias", "");
			componentDefine.put("default_value", "");
			componentDefine.put("titleWidth", "");
			componentDefine.put("width", "");
			componentDefine.put("noNull", false);
			componentDefine.put("noTitle", false);
			componentDefine.put("combinPara", true);
			componentDefine.put("mdxUseQuotationMark", true);
			param.setComponentDefine(componentDefine.toString());
			param.setRootType(ParamExprType.SQL);
			// Multi-select is on only for LISTDIALOG.
			param.setMultSelect(ComponentType.LISTDIALOG == param
					.getComponentType());
			param.setCacheable("system");
			param.setExtension("");
			param.setId(parentNodeID + ".defaultparameter");
			// An id already in use raises SYSRES_DUPLICATE_NAME.
			if (FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null) {
				throw new QuararixException(
						FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(param
						.getId());
			}
		} else {
			param = existsParam;
		}
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param,
				CatalogElementType.PARAM.name());
		return param;
	}



	/**
	 * Stores [expression, param JSON...] for every attribute of bizObj and its descendants in
	 * parameterSettingMap, the same layout deleteBusinessObjectOrAttribute writes.
	 */
	private void getBusinessAttributeMap(BusinessObject bizObj,
			Map<String, List> parameterSettingMap) {
		List<BusinessAttribute> attrs = bizObj.getAttributes();
		if (null == attrs)
			return;
		for (BusinessAttribute attr : attrs) {
			List<Object> lists = new ArrayList<Object>();
			lists.add(attr.getExpressionText());
			ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
			if (attrElem != null) {
				// 获取属性的参数信息
				List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(attr.getId());
				for (ICatalogElement childElem : childElems) {
					if ("PARAM".equals(childElem.getType())) {
						Parameter param = FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
						if (param != null) {
							JSONObject paramJObj = JSONObject.fromBean(param);
							paramJObj.remove("checkDescendents");
							paramJObj.remove("paramType");
							lists.add(paramJObj);
						}
					}
				}
			}
			parameterSettingMap.put(attr.getId(), lists);
		}
		List<BusinessObject> childObjs = bizObj.getChildObjects();
		if (childObjs != null) {
			for (BusinessObject childObj : childObjs) {
				getBusinessAttributeMap(childObj, parameterSettingMap);
			}
		}
	}

	/**
	 * 为字段生成默认参数
	 * 
	 * @param table
	 * @param field
	 */
	public void createBasicFieldParameter(BasicTable table, BasicField field, String dsId, boolean nowrite) {
		String paramName = field.getName();
		String paramAlias = field.getAlias();
		// The standby SQL names the field and table by their ids wrapped in ^C_…^ and ^T_…^
		// markers. Creation is skipped when the default parameter node already exists.
		String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.SQL, standBySql, nowrite);
		}
	}

	/**
	 * 为计算字段生成默认参数
	 * 
	 * @param field
	 * @param dsId
	 */
	public void createCalcFieldParameter(CalcField field, String dsId) {
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			String paramName = field.getName();
			String paramAlias = field.getAlias();
			// Calculated fields use only the field marker and the OBJECT expression type.
			String standBySql = " ^C_" + field.getId() + "^ ";
			createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.OBJECT, standBySql, false);
		}
	}

	/**
	 * 创建业务视图字段的默认参数
	 * 
	 * @param view
	 * @param field
	 * @param valueTypeMap
	 */
	public void createBusinessViewOutputFieldParameter(BusinessView view, BusinessViewOutputField field, Map<String, ValueType> valueTypeMap) {
		String paramName = field.getName();
		String paramAlias = field.getAlias();
		String standBySql = " ^C_" + field.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(view.getDataSource().getId(), field.getId(), paramName, paramAlias,
					valueTypeMap.get(field.getId()), ParamExprType.OBJECT, standBySql, false);
		}
	}

	/**
	 * 创建属性的默认参数
	 * 
	 * @param attr
	 * @param dsId
	 * @param nowrite
	 */
	public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId, boolean nowrite) {
		String paramName = attr.getName();
		String paramAlias = attr.getAlias();
		String standBySql = " ^C_" + attr.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = attr.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT,
					standBySql, nowrite);
		}
	}

	/**
	 * Same as the three-argument form with manual entry off.
	 */
	public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId) {
		String paramName = attr.getName();
		String paramAlias = attr.getAlias();
		String standBySql = " ^C_" + attr.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = attr.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT,
					standBySql, false);
		}
	}

	/**
	 * 读取 Presto表的Columns
	 * 
	 * @param conn
	 *            连接
	 * @param tableNode
	 *            存放表字段的目录
	 * @param ds
	 * @param table
	 */
	private void addPrestoAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
		// Column reader for union sub-sources: like addAllFields, but it never retries duplicate
		// aliases and never updates existing fields. PRESTO splits 'catalog.schema' into catalog
		// and schema, and other dotted schemas use the part after the last dot, so 'Sales.dbo'
		// reads schema 'dbo'.
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tableName = table.getName();
		try {
			if (ds.getDriverType() == DBType.EXCEL)
				tableName = tableName.substring(1, tableName.length() - 1);
			String getColumnsTable = tableName;
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				getColumnsTable = getColumnsTable.replace("/", "//");
			}

			if (ds.getDriverType() == DBType.PRESTO) {
				int idx = table.getSchema().indexOf('.');
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx + 1), getColumnsTable, "%");
			} else {
				if (table.getSchema().lastIndexOf(".") == -1) {
					rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
				} else {
					rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema().substring(table.getSchema().lastIndexOf(".") + 1), getColumnsTable, "%");
				}
			}

			ResultSetMetaData rsMeta = rs.getMetaData();

			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
						hasRemarks = true;
					}
				}
			}

			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();

			List<BasicField> fields = new ArrayList<BasicField>();

			while (rs.next()) {
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);

				field.setName(rs.getString("COLUMN_NAME"));

				field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));

				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");

				ValueType dataType = DbUtil.getValueType(sqlType, rs);

				if (sqlType == Types.BIGINT)
					dataType = ValueType.DOUBLE;
				field.setDataType(dataType);
				String alias = null;
				if (isCommentAsAias()) {
					String desc = null;
					if (hasRemarks)// 除了ORACLE之外，其他数据库通过表结构获取备注信息，即REMARKS
					{
						String charset = ds.getDbCharset();
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception e) {
						}

						desc = StringUtil.changeCharsetFrom(desc, // charset用来转换的字符集
								charset);

						if (!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {// MySQL备注按UTF-8字节重新解码
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						desc = StringUtil.limit255(desc);

					}
					if (isCommentAsAias()) {
						if (!StringUtil.isNullOrEmpty(desc)) {
							alias = desc;

							field.setAlias(alias);
						}
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					alias = rs.getString("COLUMN_NAME");
					field.setAlias(alias);
					field.setDesc(alias);
				}
			}

			int index = fields.size();
			if (index == 0)// 如果是脚本数据源，其字段不需要同步，已经是最新的
			{
				// The empty-SELECT fallback uses the second dot segment of the schema, so
				// 'Sales.dbo' with quote '"' gives "dbo"."T".
				if (!DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
					rs.close();
					Map<String, String> commentsMap = new HashMap<String, String>();
					if (isCommentAsAias()) {
						// 获取字段注释
						if (ds.getDriverType() == DBType.ORACLE) {
							String sql = "SELECT A.COLUMN_NAME,A.COMMENTS "
									+ "FROM ALL_COL_COMMENTS A  "
									+ "INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  "
									+ "WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
							ps = conn.prepareStatement(sql);
							ps.setString(1, tableName);
							ps.setString(2, table.getSchema());
							rs = ps.executeQuery();
							while (rs.next()) {
								String columnName = rs.getString(1);
								String comments = rs.getString(2);
								commentsMap.put(columnName, comments);
							}

							rs.close();
							ps.close();
						}
					}

					// 打开表
					// 在Access中存在这种如果sql语句中的表是关键字，则会出错，比如where，所以要转义
					String identifierQuoteString = ds.getIdentifierQuoteString();
					if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
						identifierQuoteString = "";
					}
					tableName = identifierQuoteString + tableName + identifierQuoteString;

					String psSchema = "";
					if (!(StringUtil.isNullOrEmpty(table.getSchema())) && (table.getSchema().indexOf(".") > -1))
						psSchema = identifierQuoteString + table.getSchema().split("\\.")[1] + identifierQuoteString + ".";
					ps = conn.prepareStatement("SELECT * FROM " + psSchema + tableName + " WHERE 1=0");
					rs = ps.executeQuery();
					rsMeta = rs.getMetaData();

					for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
						BasicField field = new BasicField();
						field.setTable(table);

						String columnName = rsMeta.getColumnName(i);
						field.setName(columnName);
						String desc = commentsMap.get(columnName);
						if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
							desc = StringUtil.limit255(desc);
							field.setAlias(desc);
						} else {
							field.setAlias(columnName);
						}

						field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "."
								+ field.getName());

						int sqlType = rsMeta.getColumnType(i);

						ValueType dataType = DbUtil.getValueType(sqlType, null);
						// 如果是number或numeric，且精度为0、宽度小于10，就设置为integer
						if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
							dataType = ValueType.INTEGER;

						field.setDataType(dataType);

						fields.add(field);
					}
				}
			}
			index = fields.size();
			// Saved fields get descending orders, the first column the highest.
			for (BasicField field : fields) {
				fieldDAO.save(field);
				// 在目录树中增加节点
				catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
				String paramName = field.getName();
				String paramAlias = field.getAlias();
				String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
			}
			table.setFields(fields);
			rs.close();
		} catch (QuararixException e) {
			// QuararixException is rethrown as is so it is not wrapped a second time as
			// META_GET_COLUMNS_ERROR.
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? ""
					: (table.getSchema() + ".")) + tableName);
		} finally {
			// rs or ps may be null here; the catch blocks absorb the resulting exception.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies already-saved tables of dsId into the union source prestoDs. The schema becomes
	 * '<dsId without DS.>.<schema or DEFAULT>', so 'DS.Sales' with a null schema gives
	 * 'Sales.DEFAULT'. Ids are rebuilt with prestoDs's name, and each field node takes the order
	 * of the original field's node.
	 */
	public void syncTablesPrestoToDatasource(DataSource prestoDs, List<BasicTable> tableList, String dsId) {
		List<BasicTable> saveTables = new ArrayList<BasicTable>();

		if (tableList != null && tableList.size() > 0) {

			for (BasicTable basicTable : tableList) {

				List<BasicField> fields = basicTable.getFields();
				List<BasicField> newFields = new ArrayList<BasicField>();
				BasicTable saveTable = basicTable.clone();
				String schema = basicTable.getSchema();

				if (schema == null) {
					schema = "DEFAULT";
				}
				saveTable.setSchema(dsId.replace("DS.", "") + "." + schema);
				saveTable.setDataSource(prestoDs);
				saveTable.setId("TAB." + prestoDs.getName() + "." + saveTable.getSchema() + "." + saveTable.getName());

				FreeQueryDAOFactory.getBasicTableDAO().save(saveTable);

				ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(saveTable);

				ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), saveTable, CatalogElementType.BASETABLE.name());
				saveTables.add(saveTable);

				for (BasicField basicField : fields) {
					BasicField field = basicField.clone();
					field.setTable(saveTable);
					field.setId("FIELD." + saveTable.getDataSource().getName() + "." + saveTable.getSchema() + "." + saveTable.getName() + "."
							+ field.getName());
					FreeQueryDAOFactory.getBasicFieldDAO().save(field);

					ResourceTreeNode res = ResourceTreeNodeDAO.getInstance().load(basicField.getId());

					// If the original field node is not found by its id, an id built from the
					// fourth dot segment of the new field id with a 'null' schema is tried.
					if (res == null)
						res = ResourceTreeNodeDAO.getInstance().load(
								"FIELD." + field.getId().split("\\.")[3] + ".null" + "." + field.getTable().getName() + "." + field.getName());

					catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), res.getOrder());

					newFields.add(field);
				}

				saveTable.setFields(newFields);
			}
			FreeQueryDAOFactory.getBasicTableDAO().flush();

			if (prestoDs.getTables() == null)
				prestoDs.setTables(saveTables);
			else
				prestoDs.getTables().addAll(saveTables);

			FreeQueryDAOFactory.getDataSourceDAO().update(prestoDs);
			FreeQueryDAOFactory.getDataSourceDAO().flush();
		}

	}

	/**
	 * 把表添加到数据源
	 * 
	 * @param dsId
	 * @param tableList
	 * @param isImport
	 */
	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport) {
		addTables(dsId, tableList, isImport, null, null);
	}


	/**
	 * Adds JDBC tables as BasicTables with field nodes. tableId, when set, replaces the generated
	 * 'TAB.<ds>.<schema>.<table>' id, and an existing record with that id is updated instead of
	 * created. isImport puts new nodes under pid, or under the schema's DATAACQUISITIONSPACE child
	 * when pid is empty.
	 */
	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport, String pid,
			String tableId) {
		//向指定目录节点添加表元数据
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);

		Set<String> schemaList = new HashSet<String>();
		for (JDBCTable t : tableList) {
			schemaList.add(t.getSchema());
		}
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		// Batches over 100 tables read all columns once per schema through getAllFields; smaller
		// batches read per table.
		if(tableList.size() > 100){
			basicFieldsMap = getAllFields(dataSource, schemaList);
		}
		
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if (dataSource == null || dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		List<BasicTable> addedTables = new ArrayList<>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		Connection conn = null;
		try {
			if(!dataSource.getId().equals("DS.SYSTEM知识库") && (
					dataSource.getDriverType() == DBType.ORACLE || 
					dataSource.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(dataSource);
			} else if (dataSource.getId().equals("DS.SYSTEM知识库")){
				conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
			}else{
				conn = ConnectionPool.getInstance().getConnection(dataSource);
			}
			// aliasMap holds 'schema.alias' for every table already on the source. A clash appends
			// 1, 2 and so on to the cleaned alias, so 'Orders' becomes 'Orders1'.
			Set<String> aliasMap = new HashSet<>();
			List<BasicTable> allTables = FreeQueryDAOFactory.getBasicTableDAO().getByDsId(dsId);
			for (BasicTable basicTable : allTables) {
				aliasMap.add(basicTable.getSchema() + "." + basicTable.getAlias());
			}
			for (JDBCTable table : tableList) {
				BasicTable newTable = new BasicTable();
				String schemaName = table.getSchema();

				DataSource ds = getDataSource(dsId);
				if (StringUtil.isNullOrEmpty(tableId)) {
					//设置新tableid，规则：TAB.数据源名称.模式名.表名称
					newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());

				} else {
					newTable.setId(tableId);
				}
				boolean exist = false;
				BasicTable dbTable = FreeQueryDAOFactory.getBasicTableDAO().load(newTable.getId());
				if (dbTable != null) {
					newTable = dbTable;
					exist = true;
				}
				if (isExcel) {
					newTable.setName("[" + table.getName() + "]");
				} else {
					newTable.setName(table.getName());
				}
				String alias = table.getName();
				if (isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())) {
					alias = table.getDesc();
				}
				// Aliases keep only ASCII word characters, CJK ideographs, underscores and spaces.
				alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", "");
				String newAlias = alias;
				int suffix = 1;
				//同一模式下别名重复时追加数字后缀
				while(!aliasMap.add(table.getSchema() + "." + newAlias)){
					newAlias = alias + (suffix++);
				}
				
				newTable.setAlias(newAlias);
				newTable.setDesc(table.getDesc());
				newTable.setSchema(table.getSchema());
				newTable.setDataSource(dataSource);
				JDBCTable.Type type = table.getType();
				if (exist) {
					FreeQueryDAOFactory.getBasicTableDAO().update(newTable);
				} else {
					FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
				}
				ICatalogElement schemaCatalog = null;
				schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);

				if (isImport) {
					if (!StringUtil.isNullOrEmpty(pid)) {
						ICatalogElement pelem = catalogTreeModule.getCatalogElementById(pid);
						if (pelem == null) {
							throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(pid);
						}
						schemaCatalog = pelem;
					} else {
						//数据获取空间节点名称
						String dataSpaceNodeName = "DATAACQUISITIONSPACE";
						schemaCatalog = CatalogTreeModule.getInstance().getChildElementByName(schemaCatalog.getId(),
								dataSpaceNodeName);
					}
				}
				ICatalogElement tableNode = null;
				if (exist) {
					tableNode = catalogTreeModule.getCatalogElementById(newTable.getId());
					catalogTreeModule.updateCatalogElement(newTable.getId(), newTable.getAlias(), newTable.getDesc());
				} else {
					tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
							(type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name()));
				}

				if (basicFieldsMap  == null) {
					if (dsId.startsWith("DS.QuararixUnionDB.") &&
						(dataSource.getDriverType() == DBType.ORACLE
						|| dataSource.getDriverType() == DBType.ORACLE_OCI
						|| dataSource.getDriverType() == DBType.MSSQL
						|| dataSource.getDriverType() == DBType.POSTGRESQL
						|| dataSource.getDriverType() == DBType.GAUSSDB
						|| dataSource.getDriverType() == DBType.CLICK_HOUSE
						|| dataSource.getDriverType() == DBType.HADOOP_HIVE
						|| dataSource.getDriverType() == DBType.IMPALA
						|| dataSource.getDriverType() == DBType.GREENPLUM
						|| dataSource.getDriverType() == DBType.XINGHUAN
						|| dataSource.getDriverType() == DBType.DB2_V9
						|| dataSource.getDriverType() == DBType.INFORMIX
						|| dataSource.getDriverType() == DBType.TERADATA_V12
						|| dataSource.getDriverType() == DBType.TERADATA
						|| dataSource.getDriverType() == DBType.SPARK_SQL
						|| dataSource.getDriverType() == DBType.QUARARIX_EXCEL
						|| dataSource.getDriverType() == DBType.VERTICA
						)) {
						addPrestoAllFields(conn, tableNode, dataSource, newTable);
					} else {

						addAllFields(conn, tableNode, dataSource, newTable);
					}
				} else {
					List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
					if (fields == null) {
						addAllFields(conn, tableNode, dataSource, newTable);
					} else {
						for (BasicField field : fields) {
							field.setTable(newTable);
						}
						newTable.setFields(fields);
						int index = fields.size();
						for (BasicField field : fields) {
							fieldDAO.save(field);
							catalogTreeModule.createResourceNode(tableNode.getId(), field,
									CatalogElementType.FIELD.name(), --index);
						}
					}
				}

				addedTables.add(newTable);

			}
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignore) {
			}

		}
		FreeQueryDAOFactory.getBasicTableDAO().flush();
		if (dataSource.getTables() == null) {
			dataSource.setTables(addedTables);
		} else {
			dataSource.getTables().addAll(addedTables);
		}
	}
	
	/**
	 * Applies a comma-separated 'fieldTypeList' of ValueType names to the table's fields by
	 * position, so 'STRING,INTEGER' sets the first two. Fields without a matching entry, or any
	 * failure, are skipped silently.
	 */
	private void handlerHiveCSVDataType(JSONObject jsonObjConfig,BasicFieldDAO fieldDAO,BasicTable newTable){
    	List<ValueType> fieldTypeList = new ArrayList<>();
	    String fieldTypes = jsonObjConfig.optString("fieldTypeList", null);
	    if(!StringUtil.isNullOrEmpty(fieldTypes)){
	    	String[] valueTypes = fieldTypes.split(",");
	    	for (String value : valueTypes) {
				fieldTypeList.add(ValueType.valueOf(value));
			}
	    }
    	List<BasicField> fields = newTable.getFields();
    	for (int i=0;i < fields.size() ;i++) {
    		try {
    			BasicField basicField = fields.get(i);
        		ValueType valueType = fieldTypeList.get(i);
   		    	if(basicField != null && valueType != null){
   		    	   basicField.setDataType(valueType);
   				   fieldDAO.update(basicField);
   		    	}
			} catch (Exception e) {
			}
    	}
    }

	// -------------------------------------------数据脱敏-------------------------------------------------
	/**
	 * 获取脱敏规则
	 */
	public MaskingRule getMaskingRule(String id) {
		return FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
	}

	/**
	 * 获取脱敏规则明细
	 */
	public MaskingRuleField getMaskingRuleField(String id) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO().load(id);
	}

	/**
	 * 获取字段的脱敏规则明细
	 */
	public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO()
				.getMaskingRuleFieldByFieldId(fieldId);
	}

	/**
	 * 创建脱敏规则 并把节点加到目录树上
	 */
	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule) {
		return createMaskingRule(parentNodeId, rule, 0);
		
	}
	
	/**
	 * The catalog node is created before the rule is saved. An empty id gets a UUID, an empty
	 * alias gets the name, and a duplicate name raises SYSRES_DUPLICATE_NAME.
	 */
	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule, int order) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);

		if (StringUtil.isNullOrEmpty(rule.getId())) {
			rule.setId(UUIDGenerator.generate());
		}
		rule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? rule.getName() : rule.getAlias());
		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		MaskingRule mr = dao.getByName(rule.getName());
		if (mr != null) { // 规则名称是否重复
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getName());
		}
		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.MASKINGRULE.name());
		dao.save(rule);
		createMaskingRuleFields(rule); // 数据脱敏明细
		return new MaskingRuleBO(rule);
	}

	/**
	 * Each detail gets the id '<rule id>.<field id>', and repeated field ids in the list are
	 * skipped. The metadata module's documents for the touched field ids are deleted and then
	 * added again.
	 */
	private List<MaskingRuleField> createMaskingRuleFields(MaskingRule rule) {
		if (rule.getMaskingRuleField() != null) {
			Set<String> set = new HashSet<String>();
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				String id = rule.getId() + "." + maskingRuleField.getFieldId();
				if (set.contains(maskingRuleField.getFieldId())) {
					continue;
				}
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setId(id);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				FreeQueryDAOFactory.getMaskingRuleFieldDAO().save(maskingRuleField);

				set.add(maskingRuleField.getFieldId());
				updateViewFieldMask(rule, maskingRuleField, true);
			}
			if (!set.isEmpty()) {
				MetadataModule.getInstance().deleteDocuments(set);
				MetadataModule.getInstance().addDocuments(set);
			}
		}

		return rule.getMaskingRuleField();
	}

	/**
	 * Incoming details whose id already exists are kept and removed from oldFields, and the rest
	 * are saved as new. Old details left over are deleted unless their source is 4. Field and
	 * source ids of all touched details are re-indexed.
	 */
	private List<MaskingRuleField> updateMaskingRuleFields(MaskingRule rule,
			List<MaskingRuleField> oldFields) {

		MaskingRuleFieldDAO maskingRuleFieldDAO = FreeQueryDAOFactory.getMaskingRuleFieldDAO();
		Set<String> set = new HashSet<String>();
		if (rule.getMaskingRuleField() != null) {
			Iterator<MaskingRuleField> iterator = null;
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				iterator = oldFields.iterator();
				set.add(maskingRuleField.getFieldId());
				set.add(maskingRuleField.getSourceId());
				boolean found = false;
				while (iterator.hasNext()) {
					MaskingRuleField next = iterator.next();
					if (next.getId().equals(rule.getId() + "." + maskingRuleField.getFieldId())) {
						found = true;
						iterator.remove();
						break;
					}
				}
				if (found) {
					continue;
				}
				maskingRuleField.setId(rule.getId() + "." + maskingRuleField.getFieldId());
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				maskingRuleFieldDAO.save(maskingRuleField);
				updateViewFieldMask(rule, maskingRuleField, true);
			}
		}

		if (oldFields != null) {
			for (MaskingRuleField maskingRuleField : oldFields) {
				if (maskingRuleField.getSource() == 4) {
					continue;
				}
				set.add(maskingRuleField.getFieldId());
				set.add(maskingRuleField.getSourceId());
				maskingRuleFieldDAO.delete(maskingRuleField);
				updateViewFieldMask(rule, maskingRuleField, false);
			}
		}
		if (!set.isEmpty()) {
			MetadataModule.getInstance().deleteDocuments(set);
			MetadataModule.getInstance().addDocuments(set);
		}
		return rule.getMaskingRuleField();
	}

	public void updateViewFieldMask(MaskingRule rule, MaskingRuleField maskingRuleField, boolean isAdd) {
		
		// Only details from source 3 with a source id affect views. For a STRING field, the
		// matching outputfields entry in the business view gets its comma-separated
		// masking-rule-id list updated, and the XML is saved.
		if (maskingRuleField.getSource() == 3
				&& !StringUtil.isNullOrEmpty(maskingRuleField.getSourceId())) {
			JSONObject jsonObject = new JSONObject(maskingRuleField.getContent());
			// Insight output fields and QuararixX dataset fields are handed to the matching remote
			// service as [rule, field, isAdd], and this method returns without touching any
			// business view.
			if("INSIGHT_OUTPUT_FIELD".equals(jsonObject.optString("type")) || "SMARTBIX_DATASET_FIELD".equals(jsonObject.optString("type"))) {
				ClientService service = null;
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(rule);
				jsonArray.put(maskingRuleField);
				jsonArray.put(isAdd);
				if("INSIGHT_OUTPUT_FIELD".equals(jsonObject.optString("type"))) {
					service = RMIModule.getInstance().getService("InsightService");
				}else {
					service = RMIModule.getInstance().getService("QuararixXModule");
				}
				service.execute("updateViewFieldMask", jsonArray);
				return;
			}
			
			BusinessView bizView = FreeQueryDAOFactory.getBusinessViewDAO().load(maskingRuleField.getSourceId());
			if(bizView != null){
				Document doc = XmlUtility.parse(bizView.getDefineXml());
				Element root = (Element) doc.getFirstChild();
				NodeList outputFieldNodeList = root.getElementsByTagName("outputfields");
				if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
					outputFieldNodeList = outputFieldNodeList.item(0).getChildNodes();
				}
				if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
					Element item = null;
					for (int i = 0; i < outputFieldNodeList.getLength(); i++) {
						item = (Element) outputFieldNodeList.item(i);
						if (maskingRuleField.getFieldId().equals(item.getAttribute("id"))) {
							if("STRING".equalsIgnoreCase(item.getAttribute("data-type"))){
								String ruleIds = rule.getId();
								// With stored 'r1,r2', adding r3 gives 'r1,r2,r3' and adding r2
								// returns without saving. Removing r1 leaves 'r2,', and the
								// trailing comma is cut to give 'r2'.
								if (!StringUtil.isNullOrEmpty(item.getAttribute("masking-rule-id"))) {
									ruleIds = item.getAttribute("masking-rule-id") + ",";
									if (isAdd) {
										if(ruleIds.contains(rule.getId() + ",")){
											return;
										}
										ruleIds = ruleIds + rule.getId();
									} else {
										ruleIds = ruleIds.replace(rule.getId() + ",", "");
									}
								}
								item.setAttribute("masking-rule-id",
										ruleIds.endsWith(",") ? ruleIds.substring(0, ruleIds.lastIndexOf(",")) : ruleIds);
							}
							bizView.setDefineXml(XmlUtility.save(doc));
							FreeQueryDAOFactory.getBusinessViewDAO().save(bizView);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 修改数据脱敏规则
	 */
	public MaskingRuleBO updateMaskingRule(MaskingRule rule) {
		// The old details are captured before the incoming list replaces them, so
		// updateMaskingRuleFields can compare the two. The catalog node gets alias, desc and the
		// current time as lastModifiedDate.
		catalogTreeModule.assertAccessible(rule.getId(), PurviewType.WRITE);

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		MaskingRule newRule = dao.load(rule.getId());
		List<MaskingRuleField> oldFields = newRule.getMaskingRuleField();
		JSONObject obj = new JSONObject();
		obj.put("alias", rule.getAlias());
		obj.put("desc", rule.getDesc());
		obj.put("lastModifiedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		catalogTreeModule.updateCatalogNode(rule.getId(), obj.toString(), null);

		newRule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? newRule.getName() : rule.getAlias());
		newRule.setApply(rule.getApply());
		newRule.setContent(rule.getContent());
		newRule.setDesc(rule.getDesc());
		newRule.setExtended(rule.getExtended());
		newRule.setMaskingRuleField(rule.getMaskingRuleField());
		newRule.setScope(rule.getScope());
		newRule.setDisabled(rule.getDisabled()); 
		
		
		dao.update(newRule);
		updateMaskingRuleFields(newRule, oldFields); // 数据脱敏明细
		return new MaskingRuleBO(newRule);
	}

	// 获取所有格式化
	public List<DataFormat> getDataFormatByAll() {
		return FreeQueryDAOFactory.getDataFormatDAO().getByAll();
	}
}
