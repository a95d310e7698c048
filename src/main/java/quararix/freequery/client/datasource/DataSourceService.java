/*
 * Manages data source definitions and their table, procedure, field and format metadata. Most
 * calls go straight to the MetaDataServiceImpl singleton; the rest is logic to mirror data sources
 * and cache tables into the union database, as Presto catalogs and as copied metadata and
 * catalog-tree nodes. Table selection during editing is held per client in a session attribute
 * keyed by a client id: getJDBCTables builds a schema-to-rows cache of [JDBCTable, selected]
 * pairs, addSelectTable and removeSelectTable flip the flags, and clearClientData drops the cache.
 * updateSelectedTables compares a submitted table list with the stored one and adds or removes the
 * difference. Create, update and sync operations write operation-log entries after the change is
 * made.
 */
package quararix.freequery.client.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;

import org.apache.log4j.Logger;

import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeHelper;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourcePermission;
import quararix.catalogtree.ResourcePermissionItem;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.HANAHelper;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ViewBindParam;
import quararix.freequery.repository.ViewBindParamDAO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.jdbc.ScriptDriver;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.oltp.IDataSource;
import quararix.oltp.IDataSourceModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.ParameterPanelService;
import quararix.presto.PrestoHttpUtil;
import quararix.presto.catalog.HadoopHiveCatalog;
import quararix.presto.catalog.QuaraRixCommonCatalog;
import quararix.repository.HibernateUtil;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * Exposed as a SOAP web service, and also used in process through getInstance; implements both the
 * data source module contract and the web service contract.
 */
@WebService(serviceName="DataSourceService", targetNamespace="http://quararix/DataSourceService")
public class DataSourceService implements IDataSourceModule, IDataSourceWebService {
	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static DataSourceService _instance = null;
	private DataSource dataSource;
	
	/**
	 * Instance logger, written to by isMppToPresto when the union database license entry is
	 * missing.
	 */
	Logger logger = Logger.getLogger(DataSourceService.class);
	
	/**
	 * Protected, so code outside the package and its subclasses obtains the service through
	 * getInstance.
	 */
	protected DataSourceService() {
		
	}
	
	public void activate() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static DataSourceService getInstance() {
		if (null == _instance) {
			_instance = new DataSourceService();
		}
		return _instance;
	}
	
	@Override
	public List<? extends IDataSource> getAllDataSource() {
		return MetaDataServiceImpl.getInstance().getAllDataSource();
	}
	
	public List<? extends IDataSource> getDataSourceByType(String type) {
		// Passes the type string through to the DAO search unchanged.
		return FreeQueryDAOFactory.getDataSourceDAO().searchByType(type);
	}
	
	public List<? extends IDataSource> getDataSourceByUnionDBID(){
		// Returns the data sources the DAO finds inside the union database entry
		// "DS.QuararixUnionDB".
		return FreeQueryDAOFactory.getDataSourceDAO().searchInUnionDB("DS.QuararixUnionDB");
	}
	
	@Override
	public DataSource getDataSource(String dataSourceID) {
		return MetaDataServiceImpl.getInstance().getDataSource(dataSourceID);
	}
	
	
	/**
	 * Returns true only when the data source exists and its driver class can be loaded and is a
	 * ScriptDriver subtype. The class is loaded first from the data source's driver catalog; if
	 * that throws ClassNotFoundException it falls back to a class loader read reflectively from
	 * DAOModule, or to Class.forName when that loader is null. Any exception raised along the way,
	 * including a failed reflective lookup or an unloadable class, yields false rather than
	 * propagating.
	 */
	public boolean isScriptDataSource(String dataSourceID){
		DataSource ds = getDataSource(dataSourceID);
		if (ds != null)
		{
			try{
				String driverClass = ds.getDriver();
				
		        Class<?> bundleManagerClass = Class.forName("quararix.repository.DAOModule");
		        // Reads the static field "classLoader" of DAOModule; the null receiver works only
		        // because the field is static.
		        ClassLoader clzLoader = (ClassLoader) bundleManagerClass.getDeclaredField("classLoader").get(null);
				Class<?> clazz = null;
				try{
					clazz = DynamicLoadLibManager.loadClass(ds.getDriverCatalog(), driverClass);
				}
				catch(ClassNotFoundException e)
				{
							// Fallback load; if this also fails, the outer catch turns the failure
							// into false.
							clazz = (clzLoader == null)?Class.forName(driverClass):clzLoader.loadClass(driverClass);
				}
				// isAssignableFrom also accepts ScriptDriver itself and any subclass or
				// implementation of it.
				if (!ScriptDriver.class.isAssignableFrom(clazz)){
					return false;
				}
			}catch(Exception e){
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void testConnection(IDataSource dataSource) {
		MetaDataServiceImpl.getInstance().testConnection(dataSource);
	}
	
	public void testConnectionList(List<IDataSource> list) {
		// Tests each entry in list order through the same call testConnection uses; a null list
		// throws NullPointerException at the loop.
		for (IDataSource dataSource : list) {
			MetaDataServiceImpl.getInstance().testConnection(dataSource);
		}
	}
	
	@Override
	public void deleteDataSource(String dataSourceID) {
		MetaDataServiceImpl.getInstance().deleteDataSource(dataSourceID);
	}
	
	/**
	 * 从presto中删除多个数据源对应的catalog
	 * @param datasourceNames
	 */
	public void deletePrestoDataSources(List<String> datasourceNames) {
		// A null list is ignored; each data source name is converted to its catalog name before
		// the catalog is deleted.
		if (datasourceNames != null) {
			for (String datasourceName : datasourceNames) {
				PrestoHttpUtil.deleteCatalog(PrestoHttpUtil.getCatalogName(datasourceName));
			}
		}
		
	}
	
	/**
	 * 清除presto 所有数据源(删除元数据)
	 */
	public void clearPrestoDataSources() {
		// Looks only at direct children of the union database node and deletes only those of
		// DATASOURCE type; other child types are skipped. Each deletion goes through
		// deleteDataSource, so the stored metadata is removed, not only the catalog.
		List<CatalogElement> prestoChildElements = CatalogTreeModule.getInstance().getChildElements("DS.QuararixUnionDB");
		if (prestoChildElements!= null && prestoChildElements.size() > 0) {
			for (CatalogElement elem:prestoChildElements) {
				if (elem.getType().equals(CatalogElementType.DATASOURCE.name())) {
					deleteDataSource(elem.getId());
				}
			}
		}
		
	}
	
	/**
	 * 修改presto数据源后，重新向presto添加其下各数据源的catalog
	 * @param data
	 */
	public void reloadPrestoServer(DataSource data) {
		// The child data sources are collected before the union database is updated and
		// re-registered afterwards, so the list reflects the state before the update. Collection
		// happens only when the stored union URL does not contain "quararix-unionserver";
		// otherwise dsList stays empty and the method only updates the union data source itself.
		List<CatalogElement> unionDbChilds = CatalogTreeModule.getInstance().getAllChildElements("DS.QuararixUnionDB");
		List<DataSource> dsList = new ArrayList<DataSource>();
		DataSource unionDb = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
		if (unionDb.getUrl().indexOf("quararix-unionserver") == -1 ) {
			for (CatalogElement element:unionDbChilds) {
				// The prefix test keeps only nested data source ids such as
				// "DS.QuararixUnionDB.Sales"; descendants whose ids use other prefixes are
				// skipped.
				if (element.getId().startsWith("DS.QuararixUnionDB.")) {
					DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(element.getId());
					dsList.add(ds);
				}
				
			}
		}
		updateDataSource(data); //修改smartbi-unionserver
		// Each collected data source is re-added as a catalog. Hive sources with thrift settings
		// and the PRESTO-typed source whose catalog name is "QuararixCache" get a
		// HadoopHiveCatalog; every other source gets a QuaraRixCommonCatalog. The catalog object
		// is serialized to JSON before being sent.
		for (DataSource dataSource : dsList) {
			if (PrestoHttpUtil.isHadoopHive(dataSource.getDriverType()) && PrestoHttpUtil.hasThrift(dataSource)) {
				HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(dataSource);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
			} else if (PrestoHttpUtil.getCatalogName(dataSource.getName()).equals("QuararixCache") && dataSource.getDriverType() == DBType.PRESTO) {
				HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(dataSource);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
			} else {
				QuaraRixCommonCatalog quaraRixCommonCatalog = new QuaraRixCommonCatalog(dataSource);
				PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(quaraRixCommonCatalog));
			}
		}
	}
	/**
	 * 向presto server 增加数据源的catalog
	 * @param dataSourceIDs
	 */
	public void addPrestoDatasources(List<String> dataSourceIDs) {
		// Uses the same three-way catalog choice as reloadPrestoServer, but loads each data source
		// by id; a null id list does nothing.
		if (dataSourceIDs != null) {
			for (String datasourceid : dataSourceIDs) {
				DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(datasourceid);
				if (PrestoHttpUtil.isHadoopHive(ds.getDriverType()) && PrestoHttpUtil.hasThrift(ds)) {
					HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(ds);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
				} else if (PrestoHttpUtil.getCatalogName(ds.getName()).equals("QuararixCache") && ds.getDriverType() == DBType.PRESTO) {
					HadoopHiveCatalog hadoopHiveCatalog = new HadoopHiveCatalog(ds);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(hadoopHiveCatalog));
				} else {
					QuaraRixCommonCatalog quaraRixCommonCatalog = new QuaraRixCommonCatalog(ds);
					PrestoHttpUtil.addCatalog(PrestoHttpUtil.toJson(quaraRixCommonCatalog));
				}
			}
		}
	}
	@Override
	public void updateDataSource(IDataSource dataSource) {
		// The log entry is written only after the update returns, so a failed update leaves no log
		// record.
		MetaDataServiceImpl.getInstance().updateDataSource(dataSource);
		OperationLog.getInstance().addOperationLog(CatalogElementType.DATASOURCE, dataSource.getId(),dataSource.getAlias(),"",OperationType.DATASOURCES_DATASOURCE_UPDATE);
	}

	/**
	 * Same as updateDataSource except that the log entry is tagged SCRIPTDATASOURCE instead of
	 * DATASOURCE.
	 */
	public void updateScriptDataSource(IDataSource dataSource) {

		MetaDataServiceImpl.getInstance().updateDataSource(dataSource);
		OperationLog.getInstance().addOperationLog(CatalogElementType.SCRIPTDATASOURCE, dataSource.getId(),dataSource.getAlias(),"",OperationType.DATASOURCES_DATASOURCE_UPDATE);
	}
	
	@Override
	public String createDataSource(String parentId, IDataSource dataSource) {
		// The id is taken from the created object, since the caller's object may carry no id yet.
		String dsId = MetaDataServiceImpl.getInstance().createDataSource(parentId, dataSource).getId();
		// An empty alias makes the log use the name instead.
		String resName = dataSource.getAlias().equals("")?dataSource.getName():dataSource.getAlias();
		OperationLog.getInstance().addOperationLog(CatalogElementType.DATASOURCE, dsId, resName,"",OperationType.DATASOURCES_DATASOURCE_CREATE);
		return dsId;
	}
	
	/**
	 * Creates a data source under the union parent and copies the table selection of the matching
	 * plain data source. The plain id is built from the third dot-separated segment of the new id,
	 * e.g. "DS.QuararixUnionDB.Sales" gives "DS.Sales", so the new id must have at least three
	 * segments. Tables are synced into the new source first, and reference tables are cloned
	 * afterwards, because cloning requires the base copy to exist.
	 */
	public void createDataSourceTableAndField(String parentId,IDataSource dataSource){
		DataSource prestoDataSource = MetaDataServiceImpl.getInstance().createDataSource(parentId, dataSource);
		String prestoDsId = prestoDataSource.getId();
		String resName = dataSource.getAlias().equals("")?dataSource.getName():dataSource.getAlias();
		String dsId = "DS."+dataSource.getId().split("\\.")[2];
		// getTables is called twice, and the returned list is copied before iteration, so later
		// metadata changes cannot affect this loop.
		if (MetaDataServiceImpl.getInstance().getTables(dsId)!=null) {
			List<BasicTable> selectTable = new ArrayList<BasicTable>(MetaDataServiceImpl.getInstance().getTables(dsId));
			if (selectTable != null && selectTable.size()>0) {
				ArrayList<JDBCTable> jdbcTables = new ArrayList<JDBCTable>();
				List<String> cloneTables = new ArrayList<String>();
				for (BasicTable basicTable : selectTable) {
						JDBCTable jdbcTable = new JDBCTable();
						String schema = basicTable.getSchema();
						// Prefixes the schema with the data source name minus "QuararixUnionDB.",
						// e.g. name "QuararixUnionDB.Sales" and schema "dbo" give "Sales.dbo".
						jdbcTable.setSchema(dataSource.getName().substring("QuararixUnionDB.".length()) + "." + schema);
						jdbcTable.setName(basicTable.getName());
						jdbcTable.setDesc(basicTable.getDesc());
						// Tested against the id up to and including its first dot: "TABREF." and
						// "TABREF2." match, while "TAB." does not, because "TABREF" is required.
						String regex = "^(TABREF{1})(\\d{0,})\\.{1}$"; // 匹配引用表的ID前缀
						if (basicTable.getId().substring(0, basicTable.getId().indexOf(".") + 1).matches(regex)) {
							// A reference table with no schema is placed under "DEFAULT" when its
							// clone id is built.
							if (schema == null) {
								schema = "DEFAULT";
							}
							String cloneScchema = dataSource.getName().substring("QuararixUnionDB.".length()) + "." + schema;
							// Clone id example: dsId "DS.Sales", schema "Sales.dbo" and table name
							// "x.orders" give "TAB.QuararixUnionDB.Sales.Sales.dbo.orders". The
							// second dot-separated part of the table name is used, so the name
							// must contain a dot here.
							cloneTables.add(dsId.replace("DS.", "TAB.QuararixUnionDB.") + "." + cloneScchema + "." + jdbcTable.getName().split("\\.")[1]);
						} else {
							jdbcTable.setType(JDBCTable.Type.TABLE);
							jdbcTables.add(jdbcTable);
						}
				}
				// Copies the selected tables of the plain data source into the union copy.
				MetaDataServiceImpl.getInstance().syncTablesPrestoToDatasource(prestoDataSource,selectTable,dsId);
				prestoDataSource = MetaDataServiceImpl.getInstance().getDataSource(prestoDsId);
				for (String table : cloneTables) {
					// Only clone ids that resolve to a table after the sync are cloned; the others
					// are skipped silently.
					if (MetaDataServiceImpl.getInstance().getTable(table) != null) {
						MetaDataServiceImpl.getInstance().cloneTable(table);
					}
				}
			}
		}
		// Logged under the created union data source id, not the plain source's id.
		OperationLog.getInstance().addOperationLog(CatalogElementType.DATASOURCE, prestoDsId, resName,"",OperationType.DATASOURCES_DATASOURCE_CREATE);
	}
	/**
	 * 在联合数据源下新增或删除数据源及其元数据
	 * @param newData
	 * @param deleteData
	 */
	public void createPrestoDatasourceTableAndFiled(List<IDataSource> newData, List<String> deleteData) {
		//新增
		if (newData != null && newData.size() >0 ) {
			// All additions are processed before any deletion. The cache data source gets its
			// tables copied through updateQuararixMppToPresto; every other source goes through
			// createDataSourceTableAndField.
			for (IDataSource saveData : newData) {
				if ("DS.QuararixUnionDB.QuararixCache".equals(saveData.getId())) { //smartbicache 在presto元数据下生成对应数据
					updateQuararixMppToPresto(saveData);
				} else { //其他数据源在联合数据源下创建并同步表
					createDataSourceTableAndField("DS.QuararixUnionDB", saveData);
				}
			}
		}
		//删除
		if (deleteData != null && deleteData.size() >0 ) {
			for (String delete : deleteData) {
				// The data source is deleted first. For the cache source, the copied table, field
				// and tree-node rows are then purged through the DAOs' deletePrestoMpp methods.
				MetaDataServiceImpl.getInstance().deleteDataSource(delete);
				if ("DS.QuararixUnionDB.QuararixCache".equals(delete)) { //smartbicache 删除对应所有数据
					FreeQueryDAOFactory.getBasicTableDAO().deletePrestoMpp();
					FreeQueryDAOFactory.getBasicFieldDAO().deletePrestoMpp();
					ResourceTreeNodeDAO.getInstance().deletePrestoMpp();
					// Flushes the Hibernate session so the bulk deletes reach the database before
					// the caller continues.
					HibernateUtil.currentSession().flush();
				}
			}
		}
	}
	
	/**
	 * Creates the cache data source under the union database, then copies every table that the DAO
	 * lists for "DS.QuararixCache" into it.
	 */
	public void updateQuararixMppToPresto(IDataSource dataSource) {
		//向presto同步SmartbiCache的元数据
		DataSource prestoDs = MetaDataServiceImpl.getInstance()
				.createDataSource("DS.QuararixUnionDB", dataSource);
		List<BasicTable> bList = FreeQueryDAOFactory.getBasicTableDAO().getByDsId("DS.QuararixCache");
		
		updateQuararixMppToPresto(prestoDs, bList);
	}
		/**
		 * @param prestoDs  联合数据源下的SmartbiCache数据源
		 * @param bList  QuararixCache中的表
		 */
	public void updateQuararixMppToPresto(DataSource prestoDs,List<BasicTable>bList) {
		
				if (bList != null && bList.size() >0) {
					for (BasicTable basicTable : bList) {
						CatalogElement ce = CatalogTreeModule.getInstance().getCatalogElementById(basicTable.getId());
						if (ce == null) { //取不到目录节点则不同步
							continue;
						}
						BasicTable prestoBasicTable = new BasicTable();
						String schema = basicTable.getSchema();
						if (schema == null) {
							schema = "DEFAULT";
						}
						// A schema such as "Sales.dbo" splits into two parts and is kept as is.
						if (schema.split("\\.").length>1) {
							prestoBasicTable.setSchema(schema); //schema已含多级结构时直接使用
						} else {
							prestoBasicTable.setSchema("QuararixCache."+ schema);
						}
						prestoBasicTable.setName(basicTable.getName());
						prestoBasicTable.setId("TAB." + prestoDs.getName() + "." + prestoBasicTable.getSchema() + "."
								+ prestoBasicTable.getName());
						prestoBasicTable.setDesc(basicTable.getDesc());
						prestoBasicTable.setAlias(basicTable.getAlias());
						prestoBasicTable.setDataSource(prestoDs);
						List<BasicField> basicFields = new ArrayList<BasicField>();
						if (basicTable.getFields()!= null && basicTable.getFields().size()>0) {
							for (BasicField field : basicTable.getFields()) {
								BasicField prestoBasicField = new BasicField();
								prestoBasicField.setAlias(field.getAlias());
								prestoBasicField.setDataFormat(field.getDataFormat());
								prestoBasicField.setDataType(field.getDataType());
								prestoBasicField.setName(field.getName());
								// Field id example: schema "QuararixCache.dbo", table "orders",
								// field "amt" give
								// "FIELD.QuararixUnionDB.QuararixCache.QuararixCache.dbo.orders.amt".
								prestoBasicField.setId("FIELD.QuararixUnionDB.QuararixCache." + prestoBasicTable.getSchema() + "."
										+ prestoBasicTable.getName() + "." + prestoBasicField.getName());
								prestoBasicField.setTable(prestoBasicTable);
								basicFields.add(prestoBasicField);
								// Each field is saved before the table that owns it is saved.
								FreeQueryDAOFactory.getBasicFieldDAO().save(prestoBasicField);
							}
						}
						prestoBasicTable.setFields(basicFields);
						FreeQueryDAOFactory.getBasicTableDAO().save(prestoBasicTable);
						// Finds the schema node under which the copied table's node or folder is
						// placed.
						ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(prestoBasicTable);
						String folderId = "";
						// 按原表所在目录创建对应节点
						CatalogElement folder = CatalogTreeModule.getInstance().getParentCatalogElement(basicTable.getId());

						ICatalogElement tableNode = null;
						
						// When the original table sits directly under a schema, the copy becomes a
						// BASETABLE node under the copied schema. Otherwise a folder with the
						// original folder's name is reused or created under the schema, and the
						// copy becomes a BASEVIEW node inside it.
						if(folder.getType().equals(CatalogElementType.SCHEMA.name())){
							 tableNode = CatalogTreeModule.getInstance().createResourceNode(
									 schemaCatalog.getId(),prestoBasicTable , CatalogElementType.BASETABLE.name());
						}else{
    						CatalogElement childElementByName = CatalogTreeModule.getInstance().getChildElementByName(schemaCatalog.getId(), folder.getName());
                            if(childElementByName==null){
								CatalogElement folderElement = CatalogTreeModule.getInstance().createFolderElement(
										schemaCatalog.getId(), folder.getName(), folder.getAlias(),  folder.getDesc(), 
										CatalogElementType.DEFAULT_TREENODE.name(), false,null);					
								// A newly created folder takes its permission from the owner of
								// the original folder's assigned permission.
								CatalogTreeHelper.updateQuararixMppPsermission(folderElement, folder.getAssignedPermission().getOwner());
								folderId = folderElement.getId();
								// The folder named DATAACQUISITIONSPACE gets sort order 20000 and
								// the original folder's permission items; if the original has no
								// assigned permission, an empty item list is set.
								if(folderElement.getName().equals("DATAACQUISITIONSPACE")){//共享数据空间，设置排序
									ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(folderId);
									node.setOrder(20000);
									ResourceTreeNodeDAO.getInstance().update(node);

									// 设置共享数据空间的权限值
									ResourcePermission assignedPermission = folder.getAssignedPermission();
									List<ResourcePermissionItem> permissionItems = new ArrayList<ResourcePermissionItem>();
									if(assignedPermission !=null){
										permissionItems = assignedPermission.getPermissionItems();
									}
									CatalogTreeModule.getInstance().setAssignedPermissions(folderId, false, permissionItems);
								}
                            }else{
								folderId = childElementByName.getId();
							}

							tableNode = CatalogTreeModule.getInstance().createResourceNode(
									folderId, prestoBasicTable, CatalogElementType.BASEVIEW.name());
						//共享数据空间和原生资源下同名文件的权限问题
							ResourceTreeNode prestoBasicTableNode =ResourceTreeNodeDAO.getInstance().load(prestoBasicTable.getId());
							ResourceTreeNode basicTableNode =ResourceTreeNodeDAO.getInstance().load(basicTable.getId());
							if(prestoBasicTableNode!=null && basicTableNode!= null){
								prestoBasicTableNode.setPermission(basicTableNode.getPermission());
								ResourceTreeNodeDAO.getInstance().update(prestoBasicTableNode);
							}
						}
						
						//增加catalogtree
						if (basicTable.getFields()!= null && basicTable.getFields().size()>0) {
								// Builds a second set of field objects with the same ids as the
								// saved ones and creates a FIELD node for each under the table
								// node.
								for (BasicField field : basicFields) {
									BasicField prestoBasicField = new BasicField();
									prestoBasicField.setAlias(field.getAlias());
									prestoBasicField.setDataFormat(field.getDataFormat());
									prestoBasicField.setDataType(field.getDataType());
									prestoBasicField.setName(field.getName());
									prestoBasicField.setId("FIELD.QuararixUnionDB.QuararixCache." + prestoBasicTable.getSchema() + "."
											+ prestoBasicTable.getName() + "." + prestoBasicField.getName());
									prestoBasicField.setTable(prestoBasicTable);
									CatalogTreeModule.getInstance().createResourceNode(
											tableNode.getId(), prestoBasicField, CatalogElementType.FIELD.name());
								}
						}
					}	
				}
	}
	
	/**
	 * Returns true only when all three checks pass: the license map has a "QuararixUnionDB" entry,
	 * the stored union database URL is not empty, and the union cache data source exists. Every
	 * check is evaluated even after an earlier one has failed.
	 */
	public boolean isMppToPresto(String viewId){
		boolean isMppToPresto = true;
		Map<String,Integer>licenseKeyMap=FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getLicenseKeyMap();  
    	if (licenseKeyMap == null || licenseKeyMap.get("QuararixUnionDB") == null){
    		logger.info("QuararixUnionDB license is null");
    		isMppToPresto = false;
    	}
    	DataSource isSyc = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB");
    	if(isSyc.getUrl().isEmpty()){
    		isMppToPresto = false;
    	}
		DataSource prestoDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB.QuararixCache");
		if (prestoDs == null) {
			isMppToPresto = false;
		}
		return isMppToPresto;
	}
	
	public void addQuararixMppToPresto(String viewId){
		// Nothing is copied unless the union cache is available per isMppToPresto.
		if (!isMppToPresto(viewId))
			return;
		// 向presto元数据中添加SmartbiCache的表
		DataSource prestoDs = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB.QuararixCache");
		BasicTable basicTable = FreeQueryDAOFactory.getBasicTableDAO().load(viewId);
		String[] splits = viewId.split("\\.");
		// Last id segment, e.g. "TAB.QuararixCache.dbo.orders" gives "orders"; the copy's table
		// and field ids use this segment rather than the table name.
		String mppId = splits[splits.length - 1]; // 取viewId的最后一段
		if (basicTable != null) {
			BasicTable prestoBasicTable = new BasicTable();
			String schema = basicTable.getSchema();
			if (schema == null) {
				schema = "DEFAULT";
			}
			if (schema.split("\\.").length > 1) {
                prestoBasicTable.setSchema(schema);
            } else {
                prestoBasicTable.setSchema("QuararixCache." + schema);
            }
            prestoBasicTable.setName(basicTable.getName());
            prestoBasicTable.setDataSource(prestoDs);
            String btId = "TAB." + prestoDs.getName() + "." + prestoBasicTable.getSchema() + "."
                    + mppId;
            // An existing copy with the same id is removed first, so a repeated call replaces the
            // copy instead of duplicating it.
            BasicTable removeTable = FreeQueryDAOFactory.getBasicTableDAO().load(btId);
            if (removeTable != null) {
                List<BasicTable> removes = new ArrayList<BasicTable>();
                removes.add(removeTable);
                // Drops the catalog cache entry of the old copy before it is removed.
                CatalogTreeModule.getInstance().removeCache(removeTable.getId());
                // Grants WRITE on the old copy's data source in the request-scoped ACCESSIBLE_MAP,
                // the same map addTmpPermission fills, so removeTables can act on it.
                Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
                        .getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
                if (accessibleMap == null) {
                    accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
                }
                Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
                if (map == null) {
                    map = new HashMap<String, Boolean>();
                    accessibleMap.put(PurviewType.WRITE, map);
                }
                map.put(removeTable.getDataSource().getId(), Boolean.TRUE);
                MetaDataServiceImpl.getInstance().removeTables(removeTable.getDataSource().getId(), removes);
            }
            prestoBasicTable.setId("TAB." + prestoDs.getName() + "." + prestoBasicTable.getSchema() + "." + mppId);
            prestoBasicTable.setDesc(basicTable.getDesc());
            prestoBasicTable.setAlias(basicTable.getAlias());

            List<BasicField> basicFields = new ArrayList<BasicField>();
            if (basicTable.getFields() != null && basicTable.getFields().size() > 0) {
                for (BasicField field : basicTable.getFields()) {
                    BasicField prestoBasicField = new BasicField();
                    prestoBasicField.setAlias(field.getAlias());
                    prestoBasicField.setDataFormat(field.getDataFormat());
                    prestoBasicField.setDataType(field.getDataType());
                    prestoBasicField.setName(field.getName());
                    prestoBasicField.setId("FIELD.QuararixUnionDB.QuararixCache." + prestoBasicTable.getSchema() + "."
                            + mppId + "." + prestoBasicField.getName());
                    prestoBasicField.setTable(prestoBasicTable);
                    basicFields.add(prestoBasicField);
                    FreeQueryDAOFactory.getBasicFieldDAO().save(prestoBasicField);
                }
            }
            prestoBasicTable.setFields(basicFields);
            FreeQueryDAOFactory.getBasicTableDAO().save(prestoBasicTable);
            ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance()
                    .getSchemaCatalogElement(prestoBasicTable);
            String folderId = "";
            
            // Clears the cached entry of the original table before its parent folder is looked up.
            CatalogTreeModule.getInstance().removeCache(basicTable.getId());
            CatalogElement folder = CatalogTreeModule.getInstance().getParentCatalogElement(basicTable.getId());
            ICatalogElement tableNode = null;
            if (folder.getType().equals(CatalogElementType.SCHEMA.name())) {
                tableNode = CatalogTreeModule.getInstance().createResourceNode(schemaCatalog.getId(), prestoBasicTable,
                        CatalogElementType.BASETABLE.name());
            } else {
                // Looks up the folder without the purview check, so a folder the current user
                // cannot see is reused rather than created again.
                CatalogElement elem = CatalogTreeModule.getInstance()
                        .getChildElementByNameIgnorePurview(schemaCatalog.getId(), folder.getName());
                if (elem == null) {
                    CatalogElement folderElement = CatalogTreeModule.getInstance().createFolderElement(
                            schemaCatalog.getId(), folder.getName(), folder.getAlias(), folder.getDesc(),
                            CatalogElementType.DEFAULT_TREENODE.name(), false, null);
                    // Unlike the bulk copy, passes null as the owner when setting the new folder's
                    // permission.
                    CatalogTreeHelper.updateQuararixMppPsermission(folderElement, null);
                    folderId = folderElement.getId();
                    if (folderElement.getName().equals("DATAACQUISITIONSPACE")) {// 共享数据空间，设置排序
                        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(folderId);
                        node.setOrder(20000);
                        ResourceTreeNodeDAO.getInstance().update(node);

                        // 设置共享数据空间的权限值
						ResourcePermission assignedPermission = folder.getAssignedPermission();
						List<ResourcePermissionItem> permissionItems = new ArrayList<ResourcePermissionItem>();
						if (assignedPermission != null) {
							permissionItems = assignedPermission.getPermissionItems();
						}
						CatalogTreeModule.getInstance().setAssignedPermissions(folderId, false, permissionItems);
                    }
                } else {
                    folderId = elem.getId();
                }

                // 为目录临时添加访问权限，以便在其下创建节点
                addTmpPermission(folderId, PurviewType.REF);
                addTmpPermission(folderId, PurviewType.WRITE);

                tableNode = CatalogTreeModule.getInstance().createResourceNode(folderId, prestoBasicTable,
                        CatalogElementType.BASEVIEW.name());

                CatalogElement childElementByName = CatalogTreeModule.getInstance()
                        .getChildElementByName(schemaCatalog.getId(), folder.getName());

                if (childElementByName == null) {
                    folderId = CatalogTreeModule.getInstance().createFolderElement(schemaCatalog.getId(), folder.getName(),
                            folder.getAlias(), folder.getDesc(), CatalogElementType.DEFAULT_TREENODE.name(), false, null)
                            .getId();
                    CatalogTreeModule.getInstance().setAssignedPermissions(folderId, false, new ArrayList<ResourcePermissionItem>());
                } else {
                    folderId = childElementByName.getId();
                }
            }

            // 增加catalogtree
            if (basicTable.getFields() != null && basicTable.getFields().size() > 0) {
                // Field nodes get order values len - i, so with three fields the first gets 3, the
                // second 2 and the third 1.
                int len = basicFields.size();
                for (int i = 0; i < len; i++) {
                    BasicField field = basicFields.get(i);
                    BasicField prestoBasicField = new BasicField();
                    prestoBasicField.setAlias(field.getAlias());
                    prestoBasicField.setDataFormat(field.getDataFormat());
                    prestoBasicField.setDataType(field.getDataType());
                    prestoBasicField.setName(field.getName());
                    prestoBasicField.setId("FIELD.QuararixUnionDB.QuararixCache." + prestoBasicTable.getSchema() + "."
                            + mppId + "." + prestoBasicField.getName());

                    prestoBasicField.setTable(prestoBasicTable);
                    CatalogTreeModule.getInstance().createResourceNode(tableNode.getId(), prestoBasicField,
                            CatalogElementType.FIELD.name(), len - i);
                }

            }

		}
	}

	/**
	 * 在当前请求中临时授予指定资源的访问权限
	 * @param id
	 * @param purviewType
	 */
    public void addTmpPermission(String id, PurviewType purviewType) {
        Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
                .getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
        if (accessibleMap == null) {
            accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
            CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
        }
        Map<String, Boolean> map = accessibleMap.get(purviewType);
        if (map == null) {
            map = new HashMap<String, Boolean>();
            accessibleMap.put(purviewType, map);
        }
        map.put(id, Boolean.TRUE);
    }

    public BasicTable getTable(String tabelId) {
		return MetaDataServiceImpl.getInstance().getTable(tabelId);
	}


	public BasicField getField(String fieldId) {
		return MetaDataServiceImpl.getInstance().getField(fieldId);
	}
	
	public BusinessAttribute getBusinessAttribute(String id) {
		return MetaDataServiceImpl.getInstance().getBusinessAttribute(id);
	}


	public List<BasicField> getFields(String tabelId) {
		return MetaDataServiceImpl.getInstance().getFields(tabelId);
	}
	
	/**
	 * The table alias is updated before the field aliases are checked, so a duplicate alias error
	 * is thrown after updateTable has already run. Aliases are compared exactly; two null aliases
	 * also count as duplicates.
	 */
	public void updateTablePropertys(String tableId, String tableAlias, List<BasicField> fieldList) {
		MetaDataServiceImpl mds = MetaDataServiceImpl.getInstance();
		BasicTable table = mds.getTable(tableId);
		if (table == null) throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		table.setAlias(tableAlias);
		mds.updateTable(table);
		Set<String> aliasSet = new HashSet<String>();
		for (BasicField field : fieldList) {//校验别名相同字段
			String alias = field.getAlias();
			// The duplicate error uses the catalog's duplicate-folder code, with the offending
			// alias as detail after ": ".
			if (aliasSet.contains(alias)) throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
			aliasSet.add(alias);
		}
		BasicField tmpField = null;
		for (BasicField tmp : fieldList) {
			// Only alias, data type and format are copied from each submitted field onto the
			// stored field before it is saved.
			tmpField = mds.getField(tmp.getId());
			tmpField.setAlias(tmp.getAlias());
			tmpField.setDataType(tmp.getDataType());
			tmpField.setDataFormat(tmp.getDataFormat());
			mds.updateField(tmpField,true);
		}
		// Log detail example: "{Tablename:Orders;TableID:TAB.Sales.dbo.orders}", with the two
		// labels localized by getLanguageValue.
		String logDetail = "{" + StringUtil.getLanguageValue("Tablename") + ":"
				+ table.getAlias() + ";" + StringUtil.getLanguageValue("Table") + "ID:" + table.getId() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_UPDATE, logDetail);
	}


	@Override
	public List<String> getSchemas(String dsId) {
		return MetaDataServiceImpl.getInstance().getSchemas(dsId);
	}
	
	public List<JDBCTable> getTables(String dsId, String schema) {
		return MetaDataServiceImpl.getInstance().getTables(dsId, schema);
	}
	
	/**
	 * Returns, per database table, an [JDBCTable, Boolean] pair whose flag says whether the table
	 * is already selected. Results are cached in the session under clientId as a schema-to-list
	 * Hashtable, with a null schema stored as "null_schema"; a hit returns the cached list without
	 * querying. On a miss, a table counts as selected when a stored table has the same schema and
	 * either the same name or the bracketed name "[name]", or when a stored procedure matches on
	 * schema, catalog and name.
	 */
	public List<Object[]> getJDBCTables(String clientId, String dsId, String schema) {
		List<Object[]> ret = null;
		// 获取DataSource，用于判断数据库类型
		DataSource ds = getInstance().getDataSource(dsId);
		Hashtable<String , List<Object[]>> clientData = (Hashtable<String , List<Object[]>>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if(clientData != null){
			if(schema == null){
				ret = clientData.get("null_schema");
			}else{
				ret = clientData.get(schema);
			}
		}
		if(ret == null){
			ret = new ArrayList<Object[]>();
			List<JDBCTable> jdbcTableList = MetaDataServiceImpl.getInstance().getTables(dsId, schema);
			List<BasicTable> selectTable = MetaDataServiceImpl.getInstance().getTables(dsId);
			List<BasicProcedure> selectProcedure = MetaDataServiceImpl.getInstance().getProcedures(dsId);
			boolean tableExist = false;
			if(jdbcTableList != null){
				for (JDBCTable jTable : jdbcTableList) {
					if(selectTable != null){
						for (BasicTable bTable : selectTable) {
							String tmpSchema = bTable.getSchema();
							if((tmpSchema == null ? jTable.getSchema() == null : tmpSchema.equals(jTable.getSchema()))&&
								(bTable.getName().equals(jTable.getName())||
								 bTable.getName().equals("[" + jTable.getName() + "]"))){
								tableExist = true;
								Object[] temp = {jTable,tableExist};
								ret.add(temp);
								break;
							}
						}
					}
					if(tableExist == false){
						if(selectProcedure != null){
							for (BasicProcedure proc : selectProcedure) {
								String tmpSchema = proc.getSchema();
								if((tmpSchema == null ? jTable.getSchema() == null : tmpSchema.equals(jTable.getSchema()))){
									String procName = proc.getName();
									String catalogName = null;
									// Outside the two DAMENG types, a procedure name such as
									// "cat.proc1" splits at its first dot into catalog "cat" and
									// name "proc1"; a name without a dot keeps a null catalog.
									if(ds.getDriverType() != DBType.DAMENG && ds.getDriverType() != DBType.DAMENG_V6){
										int index = procName.indexOf('.');
										if(index >= 0){
											catalogName = procName.substring(0, index);
											procName = procName.substring(index + 1);
										}
									}
									if(StringUtil.equals(catalogName, jTable.getCatalog()) && procName.equals(jTable.getName())){
										tableExist = true;
										Object[] temp = {jTable,tableExist};
										ret.add(temp);
										break;
									}
								}
							}
						}
					}
					if(tableExist == false){
						Object[] temp = {jTable,tableExist};
						ret.add(temp);
					}
					// The flag is reset after each table, so one match cannot mark the following
					// tables.
					tableExist = false;
				}
			}
			if(clientData == null){
				clientData = new Hashtable<String , List<Object[]>>();
			}
			if(schema == null){
				clientData.put("null_schema",ret);
			}else{
				clientData.put(schema,ret);
			}
			// Writes the Hashtable back, which is needed the first time, when a new one was
			// created above.
			FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId,clientData);
		}
		return ret;
	}
	
	
	/**
	 * Reverse view of getJDBCTables: lists every stored table and procedure as [object,
	 * existsInDatabase, typeName]. The database listing for each schema is fetched once and
	 * memoized in jdbcTablesByScheme, with null schemas keyed "null_schema". Stored entries with
	 * no database match are reported with type TABLE or PROC respectively.
	 */
	public List<Object[]> getSelectedTables(String dsId) {
		List<Object[]> ret = new ArrayList<Object[]>();
		List<BasicTable> selectTable = MetaDataServiceImpl.getInstance().getTables(dsId);
		List<BasicProcedure> selectProcedure = MetaDataServiceImpl.getInstance().getProcedures(dsId); // 存储过程
		Map<String, List<JDBCTable>> jdbcTablesByScheme = new HashMap<String, List<JDBCTable>>();
		DataSource ds = getInstance().getDataSource(dsId);
		boolean tableExist = false;
		if(selectTable != null){
			for (BasicTable bTable : selectTable) {
				String tmpSchema = bTable.getSchema();
				tmpSchema = (tmpSchema == null ? "null_schema" : tmpSchema);
				if(!jdbcTablesByScheme.containsKey(tmpSchema)){
					jdbcTablesByScheme.put(tmpSchema, MetaDataServiceImpl.getInstance().getTables(dsId, bTable.getSchema()));
				}
				List<JDBCTable> jdbcTableList = jdbcTablesByScheme.get(tmpSchema);
				if(jdbcTableList != null){
					for (JDBCTable jTable : jdbcTableList) {
						// The "null_schema" placeholder matches only database tables whose schema
						// is null.
						if((tmpSchema == "null_schema" ? jTable.getSchema() == null : tmpSchema.equals(jTable.getSchema()))&&
							(bTable.getName().equals(jTable.getName())||
							 bTable.getName().equals("[" + jTable.getName() + "]"))){
							tableExist = true;
							Object[] temp = {bTable,tableExist,jTable.getType().name()};
							ret.add(temp);
							break;
						}
					}
				}
				if(tableExist == false){
					Object[] temp = {bTable,tableExist,JDBCTable.Type.TABLE.name()};
					ret.add(temp);
				}
				tableExist = false;
			}
		}
		if(selectProcedure != null){
			for (BasicProcedure proc : selectProcedure) {
				String tmpSchema = proc.getSchema();
				tmpSchema = (tmpSchema == null ? "null_schema" : tmpSchema);
				if(!jdbcTablesByScheme.containsKey(tmpSchema)){
					jdbcTablesByScheme.put(tmpSchema, MetaDataServiceImpl.getInstance().getTables(dsId, proc.getSchema()));
				}
				List<JDBCTable> jdbcTableList = jdbcTablesByScheme.get(tmpSchema);
				if(jdbcTableList != null){
					for (JDBCTable jTable : jdbcTableList) {
						if((tmpSchema == "null_schema" ? jTable.getSchema() == null : tmpSchema.equals(jTable.getSchema()))){
							String procName = proc.getName();
							String catalogName = null;
							if(ds.getDriverType() != DBType.DAMENG && ds.getDriverType() != DBType.DAMENG_V6){
								int index = procName.indexOf('.');
								if(index >= 0){
									catalogName = procName.substring(0, index);
									procName = procName.substring(index + 1);
								}
							}
							String jCatalog = null;
							// For DAMENG_V6 the database catalog is treated as null, so only a
							// procedure name without a catalog prefix can match.
							if(ds.getDriverType() != DBType.DAMENG_V6){
								jCatalog = jTable.getCatalog();
							}
							if(StringUtil.equals(catalogName, jCatalog) && procName.equals(jTable.getName())){
								tableExist = true;
								Object[] temp = {proc,tableExist,jTable.getType().name()};
								ret.add(temp);
								break;
							}
						}
					}
				}
				if(tableExist == false){
					Object[] temp = {proc,tableExist,JDBCTable.Type.PROC.name()};
					ret.add(temp);
				}
				tableExist = false;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * selectTable starts as a copy of the stored tables, and every table matched in the submitted
	 * list is taken out of it, so what remains is deleted. Submitted entries with no match are
	 * added, with procedures kept apart from tables. Matching uses equalsIgnoreNull on schema and
	 * name, plus catalog for procedures.
	 */
	public void updateSelectedTables(String dsId, ArrayList<JDBCTable> tableList) {
		List<BasicTable> selectTable = null; // 未在新列表中找到的表，最后删除
		if(MetaDataServiceImpl.getInstance().getTables(dsId) != null){
			selectTable = new ArrayList<BasicTable>(MetaDataServiceImpl.getInstance().getTables(dsId));
		}
		List<BasicProcedure> selectProc = null;
		if(MetaDataServiceImpl.getInstance().getProcedures(dsId) != null){
			selectProc = new ArrayList<BasicProcedure>(MetaDataServiceImpl.getInstance().getProcedures(dsId));
		}
		List<JDBCTable> addTableList = new ArrayList<JDBCTable>();
		List<JDBCTable> addProcList = new ArrayList<JDBCTable>();
		boolean isFound = false;
		List<String> foundIdList = new ArrayList<String>();
		if(tableList != null){
			for (JDBCTable tableInfo : tableList) {
				if(tableInfo.getType() != JDBCTable.Type.PROC){
					if(selectTable != null){
						for (BasicTable bTable : selectTable) {
							if(StringUtil.equalsIgnoreNull(bTable.getSchema(), tableInfo.getSchema()) && 
									StringUtil.equalsIgnoreNull(bTable.getName(), tableInfo.getName())){
								foundIdList.add(bTable.getId());
								// Removing the element and then breaking right away avoids a
								// ConcurrentModificationException from the for-each loop.
								selectTable.remove(bTable);
								isFound = true;
								break;
							}
						}
					}
				}else{
					if(selectProc != null){
						for (BasicProcedure proc : selectProc) {
							if(StringUtil.equalsIgnoreNull(proc.getCatalog(),tableInfo.getCatalog()) &&
								StringUtil.equalsIgnoreNull(proc.getSchema(), tableInfo.getSchema()) && 
								StringUtil.equalsIgnoreNull(proc.getName(), tableInfo.getName())){
								selectProc.remove(proc);
								isFound = true;
								break;
							}
						}
					}
				}
				if(!isFound){
                    if(tableInfo.getType() != JDBCTable.Type.PROC){
					    addTableList.add(tableInfo);
                    }else{
                        addProcList.add(tableInfo);
                    }
				}
				isFound = false;
			}
		}
		// 保留的表，其引用表(xxxREFn.)也不删除
		for(String tableId : foundIdList) {
			int pos = tableId.indexOf(".");
			if(pos == -1) continue;
			String id1 = tableId.substring(0, pos);
			String id2 = tableId.substring(pos+1);
			String regex = id1 + "REF(\\d)*."+id2;
			Pattern pattern = Pattern.compile(regex);
			Iterator<BasicTable> it = selectTable.iterator();
			while(it.hasNext()){
				Matcher matcher = pattern.matcher(it.next().getId());
				if(matcher.lookingAt()){
					it.remove();
				}
			}
		}
		// Removals are done before additions.
		MetaDataServiceImpl.getInstance().removeTables(dsId, selectTable);
		MetaDataServiceImpl.getInstance().addTables(dsId, addTableList);
        // 联合数据源下的数据源不处理存储过程
        if(!dsId.startsWith("DS.QuararixUnionDB.")){
		   MetaDataServiceImpl.getInstance().removeProcedures(dsId, selectProc);
		   MetaDataServiceImpl.getInstance().addProcedures(dsId, addProcList);
        }
		//同步表写日志
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds!= null) {
			String logDetail = "{" + StringUtil.getLanguageValue("Datasourcename") + ":"
					+ ds.getAlias() + ";" + StringUtil.getLanguageValue("Datasource") + "ID:" + ds.getId() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.DATAOURCES_MANAGER, logDetail);
		}
	}
	
	/**
	 * Marks the named tables as selected in the session cache built by getJDBCTables. A missing
	 * schema list throws UNKOWN_ERROR; a null schema is looked up as "null_schema". Only the first
	 * row whose schema and name match is flagged for each name.
	 */
	public void addSelectTable(String clientId, String schemas, List<String> tables){
		if(schemas == null) schemas = "null_schema";
		List<Object[]> clientDatas = ((Hashtable<String , List<Object[]>>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId)).get(schemas);
		if (clientDatas == null) throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
		JDBCTable tempJdbcTable = null;
		if(tables != null){
			for (String tableName : tables) {
				for(Object[] temp : clientDatas){
					tempJdbcTable = (JDBCTable)temp[0];
					String tmpSchemas = tempJdbcTable.getSchema();
					if(tmpSchemas == null) tmpSchemas = "null_schema";
					if(tmpSchemas.equals(schemas) && tempJdbcTable.getName().equals(tableName)){
						temp[1] = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Clears the selected flag of each given table in the session cache. The schema list is looked
	 * up again only when an entry's schema reference differs from the previous entry's. A missing
	 * list is rebuilt through getJDBCTables, which stores it in the same Hashtable, and then read
	 * back from it. Rows are matched by name only, within the list.
	 */
	public void removeSelectTable(String clientId, String dsId, ArrayList<JDBCTable> tables){
		Hashtable<String , List<Object[]>> clientDatas = (Hashtable<String , List<Object[]>>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (clientDatas == null) throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
		String oldSchema = "";
		String newSchema = "";
		JDBCTable tempJdbcTable = null;
		List<Object[]> tablesList = new ArrayList<Object[]>();
		if(tables != null){
			for (JDBCTable tmpBean : tables) {
				newSchema = tmpBean.getSchema();
				if(newSchema != oldSchema){
					oldSchema = newSchema;
					if(oldSchema == null){
						tablesList = clientDatas.get("null_schema");
					}else{
						tablesList = clientDatas.get(oldSchema);
					}
				}
				if(tablesList == null){
					getJDBCTables(clientId,dsId,oldSchema);//重新生成缓存
					if(oldSchema == null){
						tablesList = clientDatas.get("null_schema");
					}else{
						tablesList = clientDatas.get(oldSchema);
					}
				}
				for(Object[] temp : tablesList){
					tempJdbcTable = (JDBCTable)temp[0];
					if(tempJdbcTable.getName().equals(tmpBean.getName())){
						temp[1] = false;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Drops the whole session cache for the client; the next getJDBCTables call lists tables from
	 * the database again.
	 */
	public void clearClientData(String clientId){
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}
	
	public String getClientId(){
		// Each call returns a new UUID for use as the session cache key.
		return UUIDGenerator.generate();
	}

	public ITable getTableByFieldId(String fieldId) {
		IField bField = MetaDataServiceImpl.getInstance().getField(fieldId);
		// Falls back to business view fields when no basic field has the id.
		if(bField == null)bField = FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId);
		return bField.getTable();
	}

	 /**
	  * Unlike getSampleTableData, fetches the rows with the id as given and only maps a reference
	  * id such as "TABREF1.Sales.dbo.orders" to "TAB.Sales.dbo.orders" to read the fields. Every
	  * header equal to a field's name becomes its alias, or stays the name when the alias is
	  * empty. Non-null cells of BINARY fields are replaced by the fixed text "BINARAY".
	  */
	 public GridData getSampleTableDataOnBrowser(String tableId, int maxRows) {
  	     GridData gd = MetaDataServiceImpl.getInstance().getSampleTableData(tableId,maxRows).toClean();
  	     if(tableId.startsWith("TABREF")) {
  	    	 tableId = "TAB"+tableId.substring(tableId.indexOf('.'));
  	     }
  	     List<BasicField> fs = getFields(tableId);
  	     List<Integer> fieldIndexArray = new ArrayList<Integer>();
  	     List<String> orignalHeaders = gd.getStringHeaders();
  	     int fieldIndex = 0;
  	     // fieldIndex counts positions in the field list and is later used as a column index, so
  	     // the data columns are expected to follow the field order.
  	     for (BasicField bf : fs) {
  	     String alias = StringUtil.isNullOrEmpty(bf.getAlias()) ? bf.getName() : bf.getAlias();
  	     for (int n = 0; n < orignalHeaders.size(); ++n) {
  	          if (orignalHeaders.get(n).equals(bf.getName())) {
  	               orignalHeaders.set(n, alias);
  	          }
  	     }
  	     if(bf.getDataType() == ValueType.BINARY){
  	    	 fieldIndexArray.add(fieldIndex);
  	     }
  	     fieldIndex++;
  	     }
  	     if(fieldIndexArray.size() > 0){
  	    	 List<List<CellData>> cellDataList = gd.getData();
  	    	 for (List<CellData> cellDataRow : cellDataList) {
				for (int i : fieldIndexArray) {
					CellData cellData = cellDataRow.get(i);
					if(!cellData.isNull()){
						cellData.setStringValue("BINARAY");
						cellData.setDisplayValue("BINARAY");
					}
				}
			}
  	     }
  	   return gd;
   }

	public GridData getSampleTableData(String tableId, int maxRows) {
		// The reference id is mapped to the base id before fetching, so the rows and the field
		// list come from the same table.
		if(tableId.startsWith("TABREF")) {
	    	 tableId = "TAB"+tableId.substring(tableId.indexOf('.'));
	    }
        GridData gd = MetaDataServiceImpl.getInstance().getSampleTableData(tableId, maxRows).toClean();  	     
  	     List<BasicField> fs = getFields(tableId);
  	     List<String> orignalHeaders = gd.getStringHeaders();
  	     for (BasicField bf : fs) {
  	     String alias = StringUtil.isNullOrEmpty(bf.getAlias()) ? bf.getName() : bf.getAlias();
  	     for (int n = 0; n < orignalHeaders.size(); ++n) {
  	          if (orignalHeaders.get(n).equals(bf.getName())) {
  	               orignalHeaders.set(n, alias);
  	          }
  	     }
  	     }
  	   return gd;
   }
	
	public ArrayList<ArrayList<String>> previewTableData(String tableId, int maxRows){
		return gridDataToList(getSampleTableData(tableId,maxRows));
	}
	
	/**
	 * Converts to a row-major list of display strings, one inner list per row, sized by the grid's
	 * row and column counts.
	 */
	private ArrayList<ArrayList<String>> gridDataToList (GridData gdata){
		int rows = gdata.getRowsCount();
		int cols = gdata.getColumnsCount();
		
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

		for (int i = 0; i< rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			for (int j = 0; j<cols; j++){
				c_data.add(gdata.get(i, j).getDisplayValue());
			}
			data.add(c_data);
		}
		
		return data;
	}

	public GridData getSampleFieldData(String fieldId, boolean distinct, int maxRows) {
	    // The grid gets a single header: the field's alias, or its name when the alias is empty.
	    GridData gd = MetaDataServiceImpl.getInstance().getSampleFieldData(fieldId, distinct, maxRows);
	    BasicField bf = getField(fieldId);
	    List<String> aliasHeaders = new ArrayList<String>();
	    aliasHeaders.add(StringUtil.isNullOrEmpty(bf.getAlias())?bf.getName():bf.getAlias());
	    gd.setStringHeaders(aliasHeaders);
	    return gd;
	}

	public String cloneTable(String tableId) {
		return MetaDataServiceImpl.getInstance().cloneTable(tableId).getId();
	}
	
	public void syncTable(String tableId){
		MetaDataServiceImpl.getInstance().syncTable(tableId);
	}
	
	public int[] syncSchema(String schemaId){
		return MetaDataServiceImpl.getInstance().syncSchema(schemaId);
	}
	
	public BasicProcedure getProcedure(String procId){
		return MetaDataServiceImpl.getInstance().getProcedure(procId);
	}
	
	public List<BasicProcedureParam> getProcedureBindingParams(String procId){
		BasicProcedure procdure = MetaDataServiceImpl.getInstance().getProcedure(procId);
		// A missing procedure gives an empty list rather than null.
		if(procdure == null) return new ArrayList<BasicProcedureParam>();
		return procdure.getParams();
	}
	
	public List<BasicProcedureField> getProcedureFields(String procId){
		BasicProcedure procdure = MetaDataServiceImpl.getInstance().getProcedure(procId);
		// A missing procedure gives an empty list rather than null.
		if(procdure == null) return new ArrayList<BasicProcedureField>();
		return procdure.getFields();
	}
	
	public List<BasicProcedureParam> autoDetectProcedure(String procId){
		return MetaDataServiceImpl.getInstance().autoDetectProcedure(procId);
	}
	
	public List<List<BasicProcedureField>> autoDetectProcedureResultSet(BasicProcedure proc, List<String> paramsValue){
		return MetaDataServiceImpl.getInstance().autoDetectProcedureResultSet(proc, paramsValue);
	}
	
	public void updateProcedure(BasicProcedure proc){
		MetaDataServiceImpl.getInstance().updateProcedure(proc);
	}
	
	public List<DataFormat> getDataFormatByType(ValueType type){
		return MetaDataServiceImpl.getInstance().getDataFormatByType(type);
	}
	
	public DataFormat getDataFormatByName(String name){
		return MetaDataServiceImpl.getInstance().getDataFormatByName(name);
	}
	
	public void deleteDataFormat(String name){
		MetaDataServiceImpl.getInstance().deleteDataFormat(name);
	}
	
	public DataFormat createDataFormat(DataFormat dataFormat){
		return MetaDataServiceImpl.getInstance().createDataFormat(dataFormat);
	}
	
	public DataFormat updateDataFormat(DataFormat dataFormat){
		return MetaDataServiceImpl.getInstance().updateDataFormat(dataFormat);
	}

	public void existDataFormat(String name) {
		MetaDataServiceImpl.getInstance().existDataFormat(name);
	}
	@SuppressWarnings("deprecation")
	@Override
	public String createMetricDatasource(String parentId, IDataSource dataSource) {
		// Same creation path as createDataSource, but the catalog element type is METRICDATASOURCE
		// and no operation log is written.
		return MetaDataServiceImpl.getInstance().createDataSource(parentId, dataSource,CatalogElementType.METRICDATASOURCE.name()).getId();
	}
	
	public String createScriptDataSource(String parentId, IDataSource dataSource) {
		return MetaDataServiceImpl.getInstance().createDataSource(parentId, dataSource,CatalogElementType.SCRIPTDATASOURCE.name()).getId();
	}

	public String createUnionDatasource(String parentId, IDataSource dataSource) {
		return MetaDataServiceImpl.getInstance().createDataSource(parentId, dataSource,CatalogElementType.UNIONDATASOURCE.name()).getId();
	}
	
	@Override
	public List<JDBCTable> getAllJDBCTables(String dsId, String schema) {
		return MetaDataServiceImpl.getInstance().getTables(dsId, schema);
	}
	
	@Override
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String tableName) {
		return MetaDataServiceImpl.getInstance().getAllJDBCFields(dsId, schema, tableName);
	}
	
	@Override
	public void simpleTestConnection(String dbType, String dbServer, String dbName, String user, String pwd) {
		// Tests a connection without saving anything. The type is upper-cased for the enum lookup,
		// so an unknown type throws IllegalArgumentException. The temporary id joins server, type
		// and database with "_" and turns dots, whitespace and colons into "_", e.g. "host:1521",
		// "oracle" and "orcl" give "host_1521_oracle_orcl".
		DBType driverType = DBType.valueOf(dbType.toUpperCase());
		String[] driverInfo = DbUtil.translateDriverInfo(driverType, null, dbServer, dbName);
		DataSource ds = new DataSource();
		String dsId = (dbServer + "_" + dbType + "_" + dbName).replaceAll("\\.|\\s+|\\:", "_");
		ds.setId(dsId);
		ds.setDriver(driverInfo[0]); // 驱动类
		ds.setDriverType(driverType); // 驱动类型
		ds.setUrl(driverInfo[1]); // url
		ds.setMaxConnection(0); // max connection
		ds.setName(dsId);//ds.name
		ds.setUser(user);
		ds.setPassword(pwd);
		ds.setTransactionIsolation(-1);
		MetaDataServiceImpl.getInstance().testConnection(ds);
	}

	public String createJavaDataSource(String parentId, String name, String alias, String desc) {
		return MetaDataServiceImpl.getInstance().createJavaDataSource(parentId, name, alias, desc);
	}

	public List<JavaQueryDefine> getJavaQueryDefines(String dsId) {
		return MetaDataServiceImpl.getInstance().getJavaQueryDefines(dsId);
	}
	
	public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className, Map<String, String> configs){
		return MetaDataServiceImpl.getInstance().createJavaQueryDefine(dsId, name, alias, desc, className, configs);
	}
	
	public JavaQueryDefine getJavaQueryDefine(String id){
		return MetaDataServiceImpl.getInstance().getJavaQueryDefine(id);
	}	
	
	public List<JavaQueryConfig> getJavaQueryDataConfigs(String className){
		return MetaDataServiceImpl.getInstance().getJavaQueryDataConfigs(className);
	}
	
	public List getJavaQueryDataParamsAndFields(String className, Map<String, String> configs, String dsId){
		return MetaDataServiceImpl.getInstance().getJavaQueryDataParamsAndFields(className, configs, dsId);
	}
	
	public List getJavaQueryDataCatalogsAndFields(String clientId, String parentId){
		return MetaDataServiceImpl.getInstance().getJavaQueryDataCatalogsAndFields(clientId, parentId);
	}
	
	public void closeJavaQueryData(String clientId){
		MetaDataServiceImpl.getInstance().closeJavaQueryData(clientId);
	}
	
	public void updateJavaQueryDefine(String id, String alias, String desc, String className, Map<String, String> configs){
		MetaDataServiceImpl.getInstance().updateJavaQueryDefine(id, alias, desc, className, configs);
	}
	
	/**
	 * Both the node id and the data source id are required. The catalog node is renamed first,
	 * then the schema name stored on the procedures and on the tables is changed from oldName to
	 * name.
	 */
	public void updateSchemaName(String id,String name,String alias,String dataSourceId,String oldName){
		if(StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(dataSourceId)){
			throw new QuararixException(FreeQueryErrorCode.RESOURCES_NOT_EXIST).setDetail(id);
		}
		CatalogTreeModule.getInstance().updateCatalogElementNameAndAlias(id, name, alias);
		FreeQueryDAOFactory.getBasicProcedureDAO().updateSchemaName(name, oldName, dataSourceId);
		FreeQueryDAOFactory.getBasicTableDAO().updateSchemaName(name, oldName, dataSourceId);
		OperationLog.getInstance().addOperationLog(CatalogElementType.SCHEMA, id, alias,"",OperationType.DATASOURCES_SCHEMA_UPDATE);
	}
	
	public String getFieldAttribute(String fieldId){
		return MetaDataServiceImpl.getInstance().getFieldAttribute(fieldId);
	}
	
	@Override
	public void synchTablesToDataSource(String datasourceId, String schema) {
		// The cast requires getTables to return an ArrayList; any other List type throws
		// ClassCastException.
		ArrayList<JDBCTable> tables = (ArrayList<JDBCTable>) getAllJDBCTables(datasourceId, schema);
		updateSelectedTables(datasourceId, tables);
	}
	
	public GridData getDataByQuerySql(String dsId,String sql, int pageNum, int rowPerPage){
		return MetaDataServiceImpl.getInstance().getDataByQuerySql(dsId,sql,pageNum,rowPerPage);
	}
	public GridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable){
		return SQLExecutor.execute(dataSourceID, sql, maxRows, format, cacheable);
	}
	public GridData executeNoCacheable(String dataSourceID, String sql){
		// Returns every row, formatted and without caching.
		return SQLExecutor.execute(dataSourceID, sql, Integer.MAX_VALUE, true, false);
	}
	public int executeUpdate(String dataSourceID, String sql){
		return SQLExecutor.executeUpdate(dataSourceID, sql);
	}
	/**
	 * Returns null without creating anything when driverType is not a DBType name; otherwise
	 * creates the data source under the "DATASOURCES" node through createDataSource, which also
	 * writes the log entry.
	 */
	@Override
	public String createDataSourceWS(String name, String connectUserName,String connectPassword, int maxConnection, 
			String driverType, String driverClassName,String url){
		DataSource dataSource = new DataSource();
		dataSource.setName(name);
		dataSource.setUser(connectUserName);
		dataSource.setPassword(connectPassword);
		dataSource.setMaxConnection(maxConnection);
		DBType dbType = null;
		try{
			dbType = DBType.valueOf(driverType.toUpperCase());
		}catch(Exception e){
			return null;
		}
		dataSource.setDriverType(dbType);
		dataSource.setUrl(url);
		dataSource.setDriver(driverClassName);
		return createDataSource("DATASOURCES",dataSource);
	}
	
	@Override
	public void updateDataSourceWS(String id, String connectUserName,String connectPassword, int maxConnection, 
			String driverType, String driverClassName,String url){
		// Only the id and the connection fields given here are set on the object passed to
		// updateDataSource.
		DataSource dataSource = new DataSource();
		dataSource.setId(id);
		dataSource.setUser(connectUserName);
		dataSource.setPassword(connectPassword);
		dataSource.setMaxConnection(maxConnection);
		DBType dbType = null;
		try{
			dbType = DBType.valueOf(driverType.toUpperCase());
		}catch(Exception e){
			// An unknown driver type makes the call return without updating anything.
			return;
		}
		dataSource.setDriverType(dbType);
		dataSource.setUrl(url);
		dataSource.setDriver(driverClassName);
		updateDataSource(dataSource);
	}
	
	/**
	 * Each string is a JSON object with catalog, name, desc, schema and type keys. An empty schema
	 * becomes null and an empty type becomes "TABLE"; any other type must be a JDBCTable.Type
	 * constant name or valueOf throws.
	 */
	public void addTablesToDataSource(String dsId,List<String> tableListStr){
		ArrayList<JDBCTable> tableList = new ArrayList<JDBCTable>();
		for(int i = 0; i < tableListStr.size(); i++){
			JSONObject object = JSONObject.fromString(tableListStr.get(i));
			String catalog = object.optString("catalog");
			String name = object.optString("name");
			String desc = object.optString("desc");
			String schema = StringUtil.isNullOrEmpty(object.optString("schema"))?
					null : object.optString("schema");
			String type = StringUtil.isNullOrEmpty(object.optString("type")) ?
					"TABLE" : object.optString("type");
			JDBCTable table = new JDBCTable(catalog, schema, name, JDBCTable.Type.valueOf(type), desc);
			tableList.add(table);
		}
		MetaDataServiceImpl.getInstance().addTables(dsId, tableList);
	}
	
	/**
	 * Each string is a JSON object with an id plus optional alias, desc, dataType and dataFormat.
	 * Only non-empty values override the stored field, and entries whose field does not load are
	 * skipped. The collected fields then go through updateTablePropertys, with its duplicate alias
	 * check.
	 */
	public void updateTableProperty(String tableId,String tableAlias, List<String> fieldList){
		List<BasicField> fields = new ArrayList<BasicField>();
		for(String fieldStr : fieldList){
			JSONObject field = JSONObject.fromString(fieldStr);
			if(field==null) continue;
			String fieldId = field.optString("id");
			BasicField basicField = getField(fieldId);
			if(basicField==null) continue;
			String alias = field.optString("alias");
			if(!StringUtil.isNullOrEmpty(alias)) basicField.setAlias(alias);
			String desc = field.optString("desc");
			if(!StringUtil.isNullOrEmpty(desc)) basicField.setDesc(desc);
			String dataType = field.optString("dataType");
			if(!StringUtil.isNullOrEmpty(dataType)) basicField.setDataType(ValueType.valueOf(dataType));
			String dataFormat = field.optString("dataFormat");
			if(!StringUtil.isNullOrEmpty(dataFormat)) basicField.setDataFormat(dataFormat);
			fields.add(basicField);
		}
		updateTablePropertys(tableId, tableAlias, fields);
	}
	
	public void addTables(String dsId, String schemaName,List<String> addTableNameList){
		if(StringUtil.isNullOrEmpty(dsId)) return;
		List<JDBCTable> addTableList = new ArrayList<JDBCTable>();
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		String schemaId = "SCHEMA."+ds.getName()+"null";
		if(!StringUtil.isNullOrEmpty(schemaName)){
			List<CatalogElement> schemaNames = CatalogTreeModule.getInstance().getChildElements(dsId);
			for(CatalogElement schema:schemaNames){
				if(schema.getName().equals(schemaName)){
					schemaId = schema.getId();
				}
			}
		}
		List<BasicTable> selectTable = new ArrayList<BasicTable>();
		if(MetaDataServiceImpl.getInstance().getTables(dsId) != null){
			selectTable = new ArrayList<BasicTable>(MetaDataServiceImpl.getInstance().getTables(dsId));
		}
		// Seeds the set with the ids already stored, so Set.add returns false for a table that is
		// already present or listed twice, and each table is added at most once. The id is built
		// as "TAB." + data source name + "." + schema + "." + table, so a null schema gives the
		// text "null" in it.
		Set<String> chosenIds = new HashSet<String>();
		for(BasicTable table:selectTable){
			chosenIds.add(table.getId());
		}
		if(null!=addTableNameList){
			for(String tableId:addTableNameList){
				if(chosenIds.add("TAB."+ds.getName()+"."+schemaName+"."+tableId)){
					addTableList.add(new JDBCTable(schemaName, tableId, JDBCTable.Type.TABLE, null));
				}
			}
		}
		MetaDataServiceImpl.getInstance().addTables(dsId, addTableList);
	}
	
	public void removeTables(String dsId,String schemaName, List<String> tableNameList){
		if(StringUtil.isNullOrEmpty(dsId)) return;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		List<BasicTable> tableList = new ArrayList<BasicTable>();
		List<BasicTable> selectTable = new ArrayList<BasicTable>();
		if(MetaDataServiceImpl.getInstance().getTables(dsId) != null){
			selectTable = new ArrayList<BasicTable>(MetaDataServiceImpl.getInstance().getTables(dsId));
		}
		if(null!=tableNameList){
			for(String tableName:tableNameList){
				// Only tables whose stored id equals the built id are removed; names with no match
				// are ignored.
				String tableId = "TAB."+ds.getName()+"."+schemaName+"."+tableName;
				for(BasicTable table:selectTable){
					if(table.getId().equals(tableId)){
						tableList.add(table);
						break;
					}
				}
			}
		}
		MetaDataServiceImpl.getInstance().removeTables(dsId, tableList);
	}
	
    public boolean isParameterView(String tableId){
    	BasicTable table = getTable(tableId);
    	// Only tables on a HANA data source can be parameter views; every other table gives false.
    	if(table!=null && table.getDataSource().getDriverType()== DBType.HANA ){
    		return HANAHelper.isParametersView(table);
    	}
		return false;
    }
    
    public boolean isFieldOfParameterView(String fieldId){
    	BasicField field = getField(fieldId);
    	if(field==null) return false;
		BasicTable table = field.getTable();
    	if(table!=null && table.getDataSource().getDriverType()== DBType.HANA ){
    		return HANAHelper.isParametersView(table);
    	}
		return false;
    }
	
    /**
     * Stops at the first field that belongs to a parameter view; an empty array gives false.
     */
    public boolean haveFieldOfParameterView(String[] fieldIds){
    	for(String fieldId : fieldIds){
        	boolean isFieldOfParameterView = isFieldOfParameterView(fieldId);
        	if(isFieldOfParameterView){
        		return true;
        	}
    	}
		return false;
    }
	
	/**
	 * For a HANA table, merges the stored bindings into the view's parameters by parameter name.
	 * Bound parameters take the stored binding and row ids; unbound ones get a new UUID as id. A
	 * missing or non-HANA table gives an empty list.
	 */
	public List<HANAHelper.ViewParamBO> findViewBindParams(String tableId) {
		List<HANAHelper.ViewParamBO> viewParameters = new ArrayList<HANAHelper.ViewParamBO>();
		BasicTable table = getTable(tableId);
    	if(table!=null && table.getDataSource().getDriverType()== DBType.HANA ){
    		List<ViewBindParam> bindList = FreeQueryDAOFactory.getViewBindParamDAO().findByViewId(tableId);
    		Map<String,ViewBindParam> map = new HashMap<String,ViewBindParam>();
			for(ViewBindParam p : bindList){
				map.put(p.getViewParamName(), p);
			}
			viewParameters = HANAHelper.getViewParameters(table);
			
			for(HANAHelper.ViewParamBO bo : viewParameters){
				String viewParamName = bo.getViewParamName();
				
				ViewBindParam viewBindParam = map.get(viewParamName);
				if(viewBindParam!=null){
					bo.setBindParamId(viewBindParam.getBindParamId());
					bo.setId(viewBindParam.getId());
				}else{
					bo.setId(UUIDGenerator.generate());
				}
				
			}
    	}
		return viewParameters;
	}
	
	public boolean saveViewBindParams(String tableId,String json) {
		List<HANAHelper.ViewParamBO> list;
		// The JSON is parsed before the table check, so malformed input throws PARAM_TYPE_ERROR
		// even for a table that is not on HANA.
		try {
			JSONArray jsonArray = new JSONArray(json);
			list = (List<HANAHelper.ViewParamBO>) JSONArray.toList(jsonArray, HANAHelper.ViewParamBO.class);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR,e);
		} // 将json字符串转化成视图参数绑定列表
		BasicTable table = getTable(tableId);
    	if(table!=null && table.getDataSource().getDriverType()== DBType.HANA ){
    		ViewBindParamDAO viewBindParamDAO = FreeQueryDAOFactory.getViewBindParamDAO();
    		// All existing bindings for the view are deleted and one new row with a new id is
    		// saved per submitted entry, so the submitted list replaces the stored set.
    		// addDocument is then called with the table id.
    		List<ViewBindParam> bindList = FreeQueryDAOFactory.getViewBindParamDAO().findByViewId(tableId);
    		viewBindParamDAO.deleteAll(bindList);
			for(HANAHelper.ViewParamBO bo: list){
				ViewBindParam p = new ViewBindParam();
				p.setId(UUIDGenerator.generate());
				p.setViewId(tableId);
				p.setViewParamName(bo.getViewParamName());
				p.setBindParamId(bo.getBindParamId());
				viewBindParamDAO.save(p);
			}
    		CatalogTreeModule.getInstance().addDocument(tableId);
    	}
		// Returns true whenever no exception is thrown, including for tables that are not on HANA.
		return true;
	}
	
	/**
	 * Each entry has the form "TYPE:quote", with the DBType constant name before the colon.
	 */
	public static List<String> getIdentifierQuotes(){
		Map<DBType, String> typeMap = DbUtil.getIdentifierQuotes();
        List<String> quoteList = new ArrayList<String>();
        JSONObject json= new JSONObject();
        for(DBType dbType : typeMap.keySet()){
        	quoteList.add(dbType.name()+":"+typeMap.get(dbType));
        }
		return quoteList;
		
	}
	
	
	 /**
     * 打开存储过程绑定业务主题视图参数的参数面板
     * @param procedure
     * @return
     */
	public Map<String,Object> openProcedureBindParamPanel(BasicProcedure procedure){
		Map<String,Object> map = new HashMap<String, Object>();
		List<IParameter> paramList = new ArrayList<IParameter>();
		
		// Builds a placeholder query with one condition per bound parameter that loads, e.g.
		// parameter "p1" adds " and {[^P_p1^]} " when its component definition sets noNull, and "
		// and ^P_p1^" otherwise.
		String psql = "select 1 from t where 1=1";
		for (BasicProcedureParam basicProcedureParam : procedure.getParams()) {
			String paramDefine = basicProcedureParam.getParamDefine();
			if(!StringUtil.isNullOrEmpty(paramDefine)){
				JSONObject jsonObject = new JSONObject(paramDefine);
				String bindParamId = jsonObject.optString("bindParamId");
				if(!StringUtil.isNullOrEmpty(bindParamId)){
					Parameter parameter = ParamService.getInstance().getParamById(bindParamId);
					if(parameter == null){
						continue;
					}
					boolean noNull = JSONObject.fromString(parameter.getComponentDefine()).optBoolean("noNull", false);
					if(noNull){
						psql +=" and {[^P_"+bindParamId+"^]} ";
					}else{
						psql +=" and ^P_"+bindParamId+"^";
					}
				}
			}
		}
		
		// If no condition was appended the query still ends with "1=1", and only an empty "params"
		// list is returned; no view or report is opened.
		if(psql.endsWith("1=1")){
			map.put("params", paramList);
			return map;
		}
		
		// The business view is created on this fixed data source id.
		String dsId = "DS.SYSTEM\u77e5\u8bc6\u5e93";
		
		// Opens a business view with the placeholder query, builds a simple report from it and
		// adds every parameter that initFromBizView reports. The returned map holds reportViewId
		// and bizViewClientId, which must later be passed to closeProcedureBindParamPanel.
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId ,true);
		String bizViewClientId = (String)rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, psql);
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(bizViewClientId);
		
		ClientReportService clientReportService = ClientReportService.getInstance();
		ClientReportView clientReportView = clientReportService.createSimpleReport();
		Object[] ret = clientReportService.initFromBizView(clientReportView.getClientId(), bizViewBoId,false);
		map.put("reportViewId", clientReportView.getClientId());
		map.put("clientId", clientReportView.getParameterPanelId());
		map.put("bizViewClientId", bizViewClientId);
		
		// Index 3 of the initFromBizView result holds the parameter list.
		ArrayList<IParameter> paramsList=(ArrayList<IParameter>)ret[3];
		IParameterPanel parameterPanel = ParameterPanelService.getInstance().getParameterPanel(clientReportView.getParameterPanelId());
		for(IParameter param:paramsList)
		{
			clientReportService.addNewParam(clientReportView.getClientId(), param.getId(),param.getAlias());
		}
		List<? extends IParameter> params = clientReportService.getParameterList(clientReportView.getClientId());
		for (IParameter param : params) {
			// Only OutputParameter instances are returned; each gets the first two entries of its
			// panel default values, set both on the parameter and on the panel.
			if(param instanceof OutputParameter){
				List<String> values = ParameterPanelService.getInstance().getParamDefaultValue(clientReportView.getParameterPanelId(), param.getId());
				param.setValue(values.get(0), values.get(1));
				parameterPanel.setParameterValue(param.getId(), values.get(0), values.get(1));
				paramList.add(param);
			}
		}
		map.put("params", paramList);
		return map;
		
	}
	
	/**
     * 关闭打开的参数面板
     * @param reportViewId
     * @param bizViewClientId
     */
	public void closeProcedureBindParamPanel(String reportViewId , String bizViewClientId){
		// Each part is closed only when its id is non-empty, so a map returned without opened
		// views can be passed back as is.
		if(!StringUtil.isNullOrEmpty(reportViewId)){
	    	ClientReportService.getInstance().closeQuery(reportViewId);
    	}
    	if(!StringUtil.isNullOrEmpty(bizViewClientId)){
    		BusinessViewService.getInstance().closeBusinessView(bizViewClientId);
		}
	}
	
	public List<String> getDriverCatalogs() {
		// Copies the catalogs into a new ArrayList, so callers get a list separate from the
		// manager's.
		return new ArrayList(DynamicLoadLibManager.getDriverCatalogs());
	}
	
	public List<DataFormat> getDataFormatByAll(){
		return MetaDataServiceImpl.getInstance().getDataFormatByAll();
	}
	
}
