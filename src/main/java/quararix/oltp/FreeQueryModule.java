/*
 * Wires the query subsystem into the host framework and then serves it as a process-wide
 * singleton. activate loads the "freequery" settings into a FreeQueryConfiguration, makes this
 * instance the connection-info source for the connection pool, and registers persistent classes,
 * per-element-type DAOs, exporters, a duplicator, tree listeners, cascade deletes and
 * license-gated data sources. The collaborator modules must be injected through the setters before
 * activate, because activate and the later calls dereference them without null checks.
 * afterStartup runs its setup inside a temporary request context and then starts the background
 * dumps, which shutdown stops. clearCache resets several caches, and the listener lists are shared
 * with callers through their getters.
 */
package quararix.oltp;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.chart.IChartService;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.composite.ICompositeModule;
import quararix.config.ISystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.connectionpool.IConnectionInfoProvider;
import quararix.fake.FakeHttpRequest;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.framework.IShutdownHook;
import quararix.framework.LicenseStatus;
import quararix.freequery.basicdata.MetaDataCatalogTreeListener;
import quararix.freequery.catalogtree.MaskingRuleCatalogTreeListener;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.client.common.CommonService;
import quararix.freequery.client.permission.IRowPermissionListener;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.userproperty.UserPropertyService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.license.LicenseStatusListener;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.migrate.ExportLog;
import quararix.freequery.publish.PublishCatalog;
import quararix.freequery.publish.PublishCatalogOrder;
import quararix.freequery.publish.PublishTheme;
import quararix.freequery.report.IReportListener;
import quararix.freequery.report.IReportLogsListener;
import quararix.freequery.report.OltpParamValueProvider;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttrRefParam;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CacheFieldMapping;
import quararix.freequery.repository.CacheFieldMappingDAO;
import quararix.freequery.repository.CacheFieldSetting;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DBFunction;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.DatasetExtractMarkDAO;
import quararix.freequery.repository.DatatypeRefParamConfig;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.ExtractTable;
import quararix.freequery.repository.ExtractTableDAO;
import quararix.freequery.repository.FileResource;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.MyfavoriteNode;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Portal;
import quararix.freequery.repository.RealExtractTable;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.ResAudit;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.repository.SessionConfig;
import quararix.freequery.repository.SessionStatistics;
import quararix.freequery.repository.TableLink;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TempTable;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserConfig;
import quararix.freequery.repository.UserConfigKey;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.ViewBindParam;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.macro.IMacroService;
import quararix.management.RealTimeDataHandler;
import quararix.metadata.IMetadataModule;
import quararix.param.ParamType;
import quararix.repository.IDAOModule;
import quararix.repository.IOperationLogModule;
import quararix.session.SessionManager;
import quararix.state.IState;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.XmlUtility;

/**
 * Registers itself in four places: as the pool's connection-info provider, as the tree's exporter
 * and DAO registrar, and as a holder of report and row-permission listener lists.
 */
public class FreeQueryModule implements IModule ,IFrameworkAware,IConnectionInfoProvider,IFrameworkListener,IShutdownHook{
    private static final Logger log = Logger.getLogger(FreeQueryModule.class);
     /**
      * Created eagerly when the class loads, so getInstance never returns null; the protected
      * constructor still lets subclasses build other instances, which getInstance will not return.
      */
     private static FreeQueryModule freequeryModule = new FreeQueryModule();
     /**
      * Collaborator fields stay null until their setters run; activate, afterStartup, clearCache
      * and getKeepConnection all dereference several of them directly.
      */
     private IDAOModule daoModule;
     private ICatalogTreeModule catalogTreeModule;
     private IStateModule stateModule;
     private IUserManagerModule userManagerModule;
     private IOperationLogModule logModule;
     private IFramework framework;
     private IMetadataModule metadataModule;
     /**
      * Null until activate runs; each call to activate replaces it with a freshly loaded object.
      */
     private FreeQueryConfiguration configuration;
     private ISystemConfigService systemConfigService;
     private IMacroService macroService;
     private IChartService chartService;
     private ICompositeModule compositeModule;

     /**
      * Does no work, so every collaborator field starts as null.
      */
     protected FreeQueryModule(){
    	 
     }

    public static FreeQueryModule getInstance(){
        return freequeryModule;
    }
    
    /**
     * These three lists are plain ArrayLists, and the getters below hand out these same list
     * objects rather than copies.
     */
    private List<IReportListener> reportListeners=new ArrayList<IReportListener>();
    private List<IRowPermissionListener> rowPermissionListeners=new ArrayList<IRowPermissionListener>();
    private List<IReportLogsListener> reportLogsListeners=new ArrayList<IReportLogsListener>();

    /**
     * Needs framework, daoModule, catalogTreeModule, metadataModule and userManagerModule to be
     * set first. It loads configuration before any registration so the later steps can rely on it.
     */
    public void activate() {
        // Starts the CommonUtil stuck timer, which shutdown later cancels and clears.
        CommonUtil.getInstance().initStuckTimer();
        configuration = new FreeQueryConfiguration();
        Element freequeryElelement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "freequery");
        // Fills the new configuration from the child element named "freequery" under the root of
        // the framework configuration document.
        XmlUtility.loadObject(freequeryElelement, configuration);

        // From this point the pool resolves data source ids through getConnectionInfo below.
        ConnectionPool.getInstance().setProvider(this);

        // 框架中的POJO类
        daoModule.addPOJOClass(BasicField.class);
        // Registers interfaces such as IField, ITable and ITableLink, and the DAO factory class,
        // in the same way as the entity classes.
        daoModule.addPOJOClass(BasicProcedure.class);
        daoModule.addPOJOClass(BasicProcedureResultSet.class);
        daoModule.addPOJOClass(BasicProcedureField.class);
        daoModule.addPOJOClass(BasicProcedureParam.class);
        daoModule.addPOJOClass(BasicTable.class);
        daoModule.addPOJOClass(BusinessAttribute.class);
        daoModule.addPOJOClass(BusinessObject.class);
        daoModule.addPOJOClass(BusinessTheme.class);
        daoModule.addPOJOClass(BusinessView.class);
        daoModule.addPOJOClass(BusinessViewOutputField.class);
        daoModule.addPOJOClass(CalcField.class);
        daoModule.addPOJOClass(DataFormat.class);
        daoModule.addPOJOClass(DataSource.class);
        daoModule.addPOJOClass(ExcelTemplate.class);
        daoModule.addPOJOClass(Filter.class);
        daoModule.addPOJOClass(FreeQueryDAOFactory.class);
        daoModule.addPOJOClass(IField.class);
        daoModule.addPOJOClass(ITable.class);
        daoModule.addPOJOClass(ITableLink.class);
        daoModule.addPOJOClass(JumpRule.class);
        daoModule.addPOJOClass(MaskingRule.class);
        daoModule.addPOJOClass(MaskingRuleField.class);
        daoModule.addPOJOClass(Parameter.class);
        daoModule.addPOJOClass(Portal.class);
        daoModule.addPOJOClass(Report.class);
        daoModule.addPOJOClass(ResAudit.class);
        daoModule.addPOJOClass(RowPermission.class);
        daoModule.addPOJOClass(ScheduleTask.class);
        daoModule.addPOJOClass(TableLink.class);
        daoModule.addPOJOClass(TableLinkView.class);
        daoModule.addPOJOClass(TransformRule.class);
        daoModule.addPOJOClass(URLLink.class);
        daoModule.addPOJOClass(WarningStyle.class);
        daoModule.addPOJOClass(UserConfig.class);
        daoModule.addPOJOClass(UserConfigKey.class);
        daoModule.addPOJOClass(UserProperty.class);
        daoModule.addPOJOClass(BusinessAttrRefParam.class);
        daoModule.addPOJOClass(DatatypeRefParamConfig.class);
        daoModule.addPOJOClass(DBFunction.class);
        daoModule.addPOJOClass(MyfavoriteNode.class);
        daoModule.addPOJOClass(PublishTheme.class);
        daoModule.addPOJOClass(PublishCatalog.class);
        daoModule.addPOJOClass(PublishCatalogOrder.class);
        daoModule.addPOJOClass(TempTable.class);
        daoModule.addPOJOClass(JavaQueryDefine.class);
        daoModule.addPOJOClass(JavaQueryDefineField.class);
        daoModule.addPOJOClass(SessionStatistics.class);
        daoModule.addPOJOClass(SessionConfig.class);
        daoModule.addPOJOClass(FileResource.class);
        daoModule.addPOJOClass(OrderRule.class);
        daoModule.addPOJOClass(ViewBindParam.class);
        daoModule.addPOJOClass(DatasetExtractMark.class);
        daoModule.addPOJOClass(ExtractTable.class);
        daoModule.addPOJOClass(RealExtractTable.class);
        daoModule.addPOJOClass(CacheFieldMapping.class);
        daoModule.addPOJOClass(CacheFieldSetting.class);

        // 权限列表
        catalogTreeModule.registerDAO(CatalogElementType.ROW_PERMISSION.name(), FreeQueryDAOFactory.getRowPermissionDAO());

        // 目录树结点
        catalogTreeModule.registerDAO(CatalogElementType.DATASOURCE.name(), FreeQueryDAOFactory.getDataSourceDAO());
        // Several element types share one DAO. Plain, union and script data sources all resolve to
        // the data source DAO, so a load by id works the same way whichever of these types the
        // node has.
        catalogTreeModule.registerDAO(CatalogElementType.UNIONDATASOURCE.name(), FreeQueryDAOFactory.getDataSourceDAO());
        catalogTreeModule.registerDAO(CatalogElementType.SCRIPTDATASOURCE.name(), FreeQueryDAOFactory.getDataSourceDAO());
        // Tables, views and references to either are all handled by the basic table DAO.
        catalogTreeModule.registerDAO(CatalogElementType.BASETABLE.name(), FreeQueryDAOFactory.getBasicTableDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BASEVIEW.name(), FreeQueryDAOFactory.getBasicTableDAO());
        catalogTreeModule.registerDAO(CatalogElementType.TEMPTABLE.name(), FreeQueryDAOFactory.getTempTableDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BASEPROCEDURE.name(), FreeQueryDAOFactory.getBasicProcedureDAO());
        catalogTreeModule.registerDAO(CatalogElementType.PROC_RESULTSET.name(), FreeQueryDAOFactory.getBasicProcedureResultSetDAO());
        catalogTreeModule.registerDAO(CatalogElementType.PROC_FIELD.name(), FreeQueryDAOFactory.getBasicProcedureFieldDAO());
        catalogTreeModule.registerDAO(CatalogElementType.FIELD.name(), FreeQueryDAOFactory.getBasicFieldDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BASETABLE_REF.name(), FreeQueryDAOFactory.getBasicTableDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BASEVIEW_REF.name(), FreeQueryDAOFactory.getBasicTableDAO());
        catalogTreeModule.registerDAO(CatalogElementType.LINK_VIEW.name(), FreeQueryDAOFactory.getTableLinkViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.USER_PROPERTY.name(), FreeQueryDAOFactory.getUserPropertyDAO());
        catalogTreeModule.registerDAO(CatalogElementType.PARAM.name(), FreeQueryDAOFactory.getParameterDAO());
        // The shared portal page, self portal page and self portal reference all map to the one
        // portal DAO.
        catalogTreeModule.registerDAO(CatalogElementType.PORTAL_PAGE.name(), FreeQueryDAOFactory.getPortalDAO());
        catalogTreeModule.registerDAO(CatalogElementType.SELF_PORTAL_PAGE.name(), FreeQueryDAOFactory.getPortalDAO());
        catalogTreeModule.registerDAO(CatalogElementType.SELF_PORTAL_REF.name(), FreeQueryDAOFactory.getPortalDAO());
        catalogTreeModule.registerDAO(CatalogElementType.FILTER.name(), FreeQueryDAOFactory.getFilterDAO());
        catalogTreeModule.registerDAO(CatalogElementType.CALC_FIELD.name(), FreeQueryDAOFactory.getCalcFieldDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_THEME.name(), FreeQueryDAOFactory.getBusinessThemeDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_OBJECT.name(), FreeQueryDAOFactory.getBusinessObjectDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_ATTRIBUTE.name(), FreeQueryDAOFactory.getBusinessAttributeDAO());
        // Each of the five business view kinds maps to the same business view DAO; the same five
        // types receive the cascade-delete registrations near the end of activate.
        catalogTreeModule.registerDAO(CatalogElementType.TEXT_BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.RAWSQL_BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.PROC_BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.JAVA_BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
        catalogTreeModule.registerDAO(CatalogElementType.SIMPLE_REPORT.name(), FreeQueryDAOFactory.getReportDAO());
        catalogTreeModule.registerDAO(CatalogElementType.BUSINESS_VIEW_FIELD.name(), FreeQueryDAOFactory.getBusinessViewFieldDAO());
        catalogTreeModule.registerDAO(CatalogElementType.TRANSFORMRULE.name(), FreeQueryDAOFactory.getTransformRuleDAO());
        catalogTreeModule.registerDAO(CatalogElementType.SCHEDULETASK.name(), FreeQueryDAOFactory.getScheduleTaskDAO());
        catalogTreeModule.registerDAO(CatalogElementType.MASKINGRULE.name(), FreeQueryDAOFactory.getMaskingRuleDAO());
        catalogTreeModule.registerDAO(CatalogElementType.JUMPRULE.name(), FreeQueryDAOFactory.getJumpRuleDAO());
        catalogTreeModule.registerDAO(CatalogElementType.MACRO.name(), FreeQueryDAOFactory.getJumpRuleDAO());
        catalogTreeModule.registerDAO(CatalogElementType.URL.name(), FreeQueryDAOFactory.getUrlLinkDAO());
        catalogTreeModule.registerDAO(CatalogElementType.DB_FUNCTION.name(), FreeQueryDAOFactory.getDBFunctionDAO());
        catalogTreeModule.registerDAO(CatalogElementType.FAVORITE_TREENODE.name(), FreeQueryDAOFactory.getMyfavoriteNodeDAO());
        catalogTreeModule.registerDAO(CatalogElementType.JAVA_QUERY_DEFINE.name(), FreeQueryDAOFactory.getJavaQueryDefineDAO());
        catalogTreeModule.registerDAO(CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), FreeQueryDAOFactory.getJavaQueryDefineFieldDAO());
        catalogTreeModule.registerDAO(CatalogElementType.FILE_RESOURCE.name(), FreeQueryDAOFactory.getFilesResourceDAO());
        catalogTreeModule.registerDAO(CatalogElementType.ORDERRULE.name(), FreeQueryDAOFactory.getOrderRuleDAO());

        // 导入导出
        catalogTreeModule.registerExporter(new FreeQueryImporter(catalogTreeModule), new FreeQueryExporter(userManagerModule, catalogTreeModule));

        // 样式
        catalogTreeModule.registerDAO("OLAP_WARNING_STYLE", FreeQueryDAOFactory.getWarningStyleDAO());

        // 主题
        catalogTreeModule.registerDAO(CatalogElementType.PUBLISH_THEME.name(), FreeQueryDAOFactory.getPublishThemeDAO());
        // Registered under the key "ALL_TYPE", so the favourite-node DAO is attached to deletes of
        // any element type rather than to one named type.
        catalogTreeModule.registerCascadeDeleteDAO("ALL_TYPE", FreeQueryDAOFactory.getMyfavoriteNodeDAO());
        // Deleting a publish theme also cascades into the publish catalog DAO.
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.PUBLISH_THEME.name(), FreeQueryDAOFactory.getPublishCatalogDAO());

        // 注册目录树非子节点
        catalogTreeModule.registerNonChildElementType(CatalogElementType.FUNCTION.name());
        // Element types listed here are registered as non-child types, separately from the folder
        // types registered below.
        catalogTreeModule.registerNonChildElementType(CatalogElementType.PARAM.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.SIMPLE_REPORT.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.ROLE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.FILTER.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.USER.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.USER_PROPERTY.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.ROW_PERMISSION.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.JUMPRULE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.PROC_FIELD.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.SELF_PORTAL_REF.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.DATAFORMATS.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.MACROIDE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.OPTIONS.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.URL.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.BI3OLAP_REPORT.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.TRANSFORMRULE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.MACRO.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.DB_FUNCTION.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.DATATYPE_REF_PARAM.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.MACRO_LIBRARY.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.RESOURCE_PACK.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.FILE_RESOURCE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.ORDERRULE.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.PUBLISH_THEME.name());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.MASKINGRULE.name());

        // 注册目录树目录类型
        catalogTreeModule.registerFolderType(CatalogElementType.DEFAULT_TREENODE.name());
        // Container types that hold the elements registered above, for example FILTERS for FILTER
        // and PARAMS for PARAM.
        catalogTreeModule.registerFolderType(CatalogElementType.SELF_TREENODE.name());
        catalogTreeModule.registerFolderType(CatalogElementType.DATASOURCES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.BUSINESS_THEMES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.LINK_VIEWS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.CALC_FIELDS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.FILTERS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.FUNCTIONS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.PARAMS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.USER_PROPERTIES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.ADVANCED_SECURITY.name());
        catalogTreeModule.registerFolderType(CatalogElementType.MACROS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.JUMPRULES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.TRANSFORMRULES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.MACRO_PACKAGE.name());
        catalogTreeModule.registerFolderType(CatalogElementType.OLD_JUMP_RULES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.ORDERRULES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.PUBLISH_THEMES.name());
        catalogTreeModule.registerFolderType(CatalogElementType.BUSINESSVIEWS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.MASKINGRULES.name());

        // 会话管理器也注册为导出器
        catalogTreeModule.registerExporter(SessionManager.getInstance());

        // 树节点复制器
        catalogTreeModule.registerDuplicator(new FreeQueryDuplicator());

        // 注册对资源使用情况的查询
        metadataModule.registerReference(new FreeQueryReference());

        // Registers a class rather than an instance as the value provider for OLTP parameters on
        // the client report parameter panel.
        ClientReportService.getInstance().getParameterPanelService().registerProvider(ParamType.OLTP, OltpParamValueProvider.class);

        

        // Drag handling and the two tree listeners are added after all DAO and type registrations
        // are in place.
        catalogTreeModule.addDragListener(new FieldDragListener());

        catalogTreeModule.addCatalogTreeListener(new MetaDataCatalogTreeListener());
        catalogTreeModule.addCatalogTreeListener(new MaskingRuleCatalogTreeListener());
        
        //删除数据集时，级联删除对应的抽取记录
        DatasetExtractMarkDAO dao = FreeQueryDAOFactory.getDatasetExtractMarkDAO();
        // The same extract-mark DAO is registered for all five business view element types, so
        // deleting a data set of any kind also deletes its extraction marks.
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.BUSINESS_VIEW.name(),dao);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.TEXT_BUSINESS_VIEW.name(),dao);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.RAWSQL_BUSINESS_VIEW.name(),dao);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.JAVA_BUSINESS_VIEW.name(),dao);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.PROC_BUSINESS_VIEW.name(),dao);
        //删除数据集时，级联删除对应的抽取表
        ExtractTableDAO extractTableDAO = FreeQueryDAOFactory.getExtractTableDao();
        // The extract table DAO is registered for the same five types, so the extraction tables
        // are cascade-deleted alongside the marks.
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.BUSINESS_VIEW.name(),extractTableDAO);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.TEXT_BUSINESS_VIEW.name(),extractTableDAO);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.RAWSQL_BUSINESS_VIEW.name(),extractTableDAO);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.JAVA_BUSINESS_VIEW.name(),extractTableDAO);
        catalogTreeModule.registerCascadeDeleteDAO(CatalogElementType.PROC_BUSINESS_VIEW.name(),extractTableDAO);
        
        // Only the presence of a key in the license map counts; its Integer value is never read
        // here.
        Map<String,Integer> map = framework.getFrameworkConfiguraion().getLicenseKeyMap();
        Map<String,QuararixException> noLicenseDS = new HashMap<String,QuararixException>();
        // A null map or a missing key adds a "DS."-prefixed entry. For example, a map holding only
        // "QuararixCache" skips this branch but fails the next check, leaving one entry,
        // "DS.QuararixUnionDB". A null map yields both entries.
        if(map == null || !map.containsKey("QuararixCache")){
        	noLicenseDS.put("DS.QuararixCache", new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("No QuararixCache License"));
        }
        if(map == null || !map.containsKey("QuararixUnionDB")){
        	noLicenseDS.put("DS.QuararixUnionDB", new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("No QuararixUnionDB License"));
        }
        // Always called, even with an empty map, so a later activate replaces any earlier set of
        // unlicensed sources.
        ConnectionPool.getInstance().setNoLicenseDS(noLicenseDS);
        LicenseStatus.setLicenseStatusListener(LicenseStatusListener.getInstance());
    }

	public IDAOModule getDaoModule() {
        return daoModule;
    }

    public void setDaoModule(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public ICatalogTreeModule getCatalogTreeModule() {
        return catalogTreeModule;
    }

    public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    public IUserManagerModule getUserManagerModule() {
        return userManagerModule;
    }

    public void setUserManagerModule(IUserManagerModule userManagerModule) {
        this.userManagerModule = userManagerModule;
    }

	/**
	 * Returns null until activate has run.
	 */
	public FreeQueryConfiguration getConfiguration() {
		return configuration;
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

    /**
     * Resolves a pool id to connection info; a null id throws NullPointerException at the equals
     * call.
     */
    @Override
    public IConnectionInfo getConnectionInfo(String id) {
        // The exact, case-sensitive id "res" returns the repository's own connection and skips the
        // access check below.
        if (id.equals("res")) {
            return daoModule.getRepository().getConnectionInfo();
        }
        // The reference-permission assertion runs before the load, so a data source is loaded only
        // when this call returns normally for the current state.
        getCatalogTreeModule().assertAccessible(id, PurviewType.REF);
        return FreeQueryDAOFactory.getDataSourceDAO().load(id);
    }

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}
	
	public void setSystemConfigService(ISystemConfigService systemConfigService) {
        this.systemConfigService = systemConfigService;
    }
    
    public ISystemConfigService getSystemConfigService() {
        return systemConfigService;
    }

    public void setMacroService(IMacroService macroService) {
        this.macroService = macroService;
    }
    
    public IMacroService getMacroService() {
        return macroService;
    }

    /**
     * Reaches the state module through the singleton instead of the field, then works inside a
     * request context so that state calls have a request to bind to.
     */
    public void afterStartup() {
        //开启线程dump
        IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
        boolean startRequest = false;
        // Starts a request only when none is bound, and records that in startRequest so only a
        // request opened here is ended below.
        if (stateModule.getRequest() == null) {
            stateModule.doStartRequest(new FakeHttpRequest());
            startRequest = true;
        }
        // Gives startup a system id of "DEFAULT_SYS" when none is set; unlike the user, this is
        // not restored afterwards.
        if (stateModule.getSystemId() == null) {
            stateModule.setSystemId("DEFAULT_SYS");
        }
        // Saves the caller's user so it can be put back after the setup step that runs as the
        // service user.
        IUser currUser = stateModule.getCurrentUser();
        try {
            if (currUser == null) {
                // The user with id "SERVICE" is set only when no user is bound. A RuntimeException
                // from the lookup is logged and startup goes on, with setDisableIndex then running
                // without that user.
                stateModule.setCurrentUser(FreeQueryModule.getInstance().getUserManagerModule().getUserById("SERVICE"));
            }
        } catch (RuntimeException e) {// 若设置用户失败，也不影响启动
            log.error("SetUserFail", e);
        }
        // Runs while the service user, or the original user, is in place, and before that user is
        // restored.
        metadataModule.setDisableIndex(true);

        // Puts back the saved user, which may be null, so the service user is in place only for
        // the call above.
        stateModule.setCurrentUser(currUser);
        // Ends the request only if this method opened it, leaving a request owned by a caller
        // untouched.
        if (startRequest) {
            stateModule.doEndRequest(stateModule.getRequest());
        }
		String value = getSystemConfigService().getValue(
				"AUTO_EXPORT_THREADDUMP");
		// Only the exact string "false" turns the dump off; null, "FALSE" or any other value
		// leaves it on. The isThreadDumping check keeps a second call from starting another dump.
		if (!"false".equals(value) && !ExportLog.isThreadDumping()) {
			ExportLog.startThreadDump(600);
		}
		value = getSystemConfigService().getValue(
				"AUTO_DUMP_REALTIME_DATA");
		// Follows the same rule as the thread dump: it starts unless the value is exactly "false"
		// and skips starting when a dump is already running.
		if (!"false".equals(value) && !RealTimeDataHandler.isRealTimeDataDumping()) {
			RealTimeDataHandler.startRealTimeDataDump(2);
		}
    }

    public IChartService getChartService() {
        return chartService;
    }

    public void setChartService(IChartService chartService) {
        this.chartService = chartService;
    }
    
    public ICompositeModule getCompositeModule() {
        return compositeModule;
    }

    public void setCompositeModule(ICompositeModule compositeModule) {
        this.compositeModule = compositeModule;
    }

    /**
     * Needs compositeModule to be set. It clears the composite pool cache, configuration,
     * per-session user properties, every connection pool, the client cache and the map areas, then
     * clears the field-value mappings last.
     */
    public void clearCache() {
    	compositeModule.getClearPoolCacheService().clearCache();
    	ConfigService.getInstance().clearCache();	
    	clearUserPropertiesCache();//清除用户属性缓存值。
    	// Runs after the configuration cache is cleared, so pools built later start from fresh
    	// configuration.
    	ConnectionPool.clearAll();
    	CommonService.getInstance().clearClientCache();
    	// Sends the "CLEAR" action with a null argument.
    	GeoMapAreaHelper.update("CLEAR", null);
        
        clearFieldValueCache();
    }
    
    /**
     * Removes each cached field-value mapping along with the table it names. A null or empty list
     * from findAll leaves everything untouched.
     */
    private void clearFieldValueCache() {
        // 清除字段映射值的缓存
        CacheFieldMappingDAO dao = FreeQueryDAOFactory.getCachefieldmappingdao();
        List<CacheFieldMapping> l = dao.findAll();
        if (l != null && l.size() > 0) {
            for (CacheFieldMapping m : l) {
                // 删除缓存表
                try {
                    // The mapping's value is passed as the name of the table to drop. Both
                    // exception types are swallowed, so the mapping record is still deleted when
                    // the drop fails.
                    BusinessViewScheduleService.getInstance().dropMppTable(m.getValue());
                } catch (QuararixException e) {
                } catch (RuntimeException e) {
                }
                // 删除映射记录
                dao.delete(m);
            }
        }
    }
    
    /**
     * 清除用户属性缓存值。
     */
    public void clearUserPropertiesCache() {
        // Calls the helper once per defined property; with an empty property list no session is
        // touched.
        List<UserProperty> userProperties = UserPropertyService.getInstance().getAllProperties();
        for (UserProperty userProp : userProperties) {
            String userPropName = userProp.getName();
            clearUserPropertyCache(userPropName);
        }
    }

    /**
     * @param userPropName 用户属性名
     */
    private static void clearUserPropertyCache(String userPropName) {
        // Walks every session the session manager returns and removes each logged-in user's cached
        // property map.
        Map<String, HttpSession> sessionMap = SessionManager.getInstance().getSessionMapCopy();
        for (HttpSession session : sessionMap.values()) {
            try {
                // Sessions without a "state" attribute, or whose state has no user, are skipped.
                IState state = (IState) session.getAttribute("state");
                IUser user = state == null ? null : state.getUser();
                if (user != null) {
                    // The key is built from the user name; for a user named "admin" the removed
                    // attribute is "USER_PROPERTIES_admin".
                    String key = "USER_PROPERTIES_" + user.getName();
                    session.removeAttribute(key);
                }
            } catch (Exception e) {
            }
        }
    }
    
    public void addReportLogsListeners(IReportLogsListener listener){
        reportLogsListeners.add(listener);
    }
    
    /**
     * Callers receive the live list, so anything they add or remove changes what this module
     * holds.
     */
    public List<IReportLogsListener> getReportLogsListeners(){
        return reportLogsListeners;
    }
    
    public void addReportListener(IReportListener listener){
    	reportListeners.add(listener);
    }
    
    /**
     * Returns the same list that addReportListener appends to, not a snapshot.
     */
    public List<IReportListener> getReportListeners(){
    	return reportListeners;
    }
    
    public void addRowPermissionListener(IRowPermissionListener listener){
    	rowPermissionListeners.add(listener);
    }
    
    /**
     * Returns the same list that addRowPermissionListener appends to, not a snapshot.
     */
    public List<IRowPermissionListener> getRowPermissionListeners(){
    	return rowPermissionListeners;
    }
    
    /**
     * 获取会话中缓存的数据库连接
     */
    public Connection getKeepConnection(String dsId) throws Exception{
        // The session attribute is keyed directly by the data source id, so the result is null
        // when nothing is cached under that id. A non-Connection value under that key throws
        // ClassCastException.
        Connection conn = (Connection)stateModule.getSessionAttribute(dsId);
        // Sets the preventClose flag to TRUE even when the returned connection is null.
        BusinessViewBO.preventClose.set(Boolean.TRUE);
        return conn;
    }
    /**
     * A static pool of five threads, shared by every instance and created when the class loads.
     * After shutdown calls shutdownNow, running tasks are interrupted, queued tasks are dropped
     * and new submissions are rejected.
     */
    public static ExecutorService sessionDestroyService = Executors.newFixedThreadPool(5); 
    
    /**
     * Stops the thread dump, the stuck timer, the session-destroy pool and the real-time data
     * dump, in that order.
     */
    public void shutdown() {
    	ExportLog.stopThreadDump();
    	// Any exception from cancel is ignored, and the field is set to null so a repeated
    	// shutdown skips the cancel.
    	if(CommonUtil.getInstance().stuckTimer != null){
    		try{CommonUtil.getInstance().stuckTimer.cancel();}catch(Exception e){}
        	CommonUtil.getInstance().stuckTimer = null;
    	}
    	// Because the pool is static, it is shut down for every user of
    	// FreeQueryModule.sessionDestroyService, not only for this instance.
    	sessionDestroyService.shutdownNow();
    	RealTimeDataHandler.stopRealTimeDataDump();
    }

	public Locale getUserLocale(){
		// Takes the locale from the request currently bound in the state module.
		return CommonUtil.getInstance().getUserLocale(getStateModule().getRequest());
	}
	
	/**
	 * Adds the id to the resource tree node DAO's null cache; removeResourceTreeNodeNULL below
	 * takes it out again.
	 */
	public void addResourceTreeNodeNULL(String id){
		ResourceTreeNodeDAO.getInstance().addToNullCache(id);
	}
	
	/**
	 * Undoes addResourceTreeNodeNULL for the same id.
	 */
	public void removeResourceTreeNodeNULL(String id){
		ResourceTreeNodeDAO.getInstance().removeFromNullCache(id);
	}
}
