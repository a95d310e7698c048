/*
 * Holds one shared instance of each free-query repository DAO, plus a few from the chart, publish
 * and mask packages, and hands them out through static getters. All instances are created once,
 * when the class is first initialized, in the order the static fields are written. The getters
 * only return these fields, so every caller of a given getter receives the same object for the
 * life of the class. The private constructor keeps the class from being instantiated, which leaves
 * the static getters as the only entry point. JavaQueryDefineDAO, JavaQueryDefineFieldDAO and
 * JumpRuleDAO have package-private constructors, so code outside this package gets them only
 * through this factory.
 */
package quararix.freequery.repository;

import quararix.chart.repository.ChartThemesDAO;
import quararix.freequery.publish.PublishCatalogDAO;
import quararix.freequery.publish.PublishCatalogOrderDAO;
import quararix.freequery.publish.PublishThemeDAO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;

public class FreeQueryDAOFactory {

	/**
	 * Private and empty, so the class is never instantiated and every member is reached
	 * statically.
	 */
	private FreeQueryDAOFactory() {

	}
	
	/**
	 * Each constructor in this block runs inside the class initializer. If one throws, the first
	 * access to the factory fails with ExceptionInInitializerError and later accesses fail with
	 * NoClassDefFoundError. For JavaQueryDefineDAO, JavaQueryDefineFieldDAO and JumpRuleDAO,
	 * construction calls FreeQueryModule.getInstance().getDaoModule(), so that module must be
	 * reachable before this class is first touched.
	 */
	private static final BusinessObjectDAO businessObjectDAO = new BusinessObjectDAO();
	private static final BusinessThemeDAO businessThemeDAO = new BusinessThemeDAO();
	private static final BusinessAttributeDAO businessAttributeDAO = new BusinessAttributeDAO();
	private static final BusinessAttrRefParamDAO businessAttrRefParamDAO = new BusinessAttrRefParamDAO();
	private static final BusinessViewDAO businessViewDAO = new BusinessViewDAO();
	private static final BusinessViewOutputFieldDAO businessViewFieldDAO = new BusinessViewOutputFieldDAO();
	private static final DataSourceDAO dataSourceDAO = new DataSourceDAO();
	private static final DatatypeRefParamConfigDAO datatypeRefParamConfigDAO = new DatatypeRefParamConfigDAO();
	private static final BasicFieldDAO basicFieldDAO = new BasicFieldDAO();
	private static final FilterDAO filterDAO = new FilterDAO();
	private static final FileResourceDAO filesResourceDAO = new FileResourceDAO();
	private static final BasicTableDAO basicTableDAO = new BasicTableDAO();
	private static final ParameterDAO parameterDAO = new ParameterDAO();
	private static final ReportDAO reportDAO = new ReportDAO();
	private static final RowPermissionDAO rowPermissionDAO = new RowPermissionDAO();
	private static final CalcFieldDAO calcFieldDAO = new CalcFieldDAO();
	private static final UserConfigDAO userConfigDAO = new UserConfigDAO();
	private static final TableLinkDAO tableLinkDAO = new TableLinkDAO();
	private static final TableLinkViewDAO tableLinkViewDAO = new TableLinkViewDAO();
	private static final UserPropertyDAO userPropertyDAO = new UserPropertyDAO();
	private static final CommonDAO commonDAO = new CommonDAO();
	private static final ExcelTemplateDAO excelTemplateDAO = new ExcelTemplateDAO();
	private static final BasicProcedureDAO basicProcedureDAO = new BasicProcedureDAO();
	private static final BasicProcedureParamDAO basicProcedureParamDAO = new BasicProcedureParamDAO();
	/**
	 * BasicProcdureResultSetDAO is the class name as spelled; the field and its getter use the
	 * spelling basicProcedureResultSet.
	 */
	private static final BasicProcdureResultSetDAO basicProcedureResultSetDAO = new BasicProcdureResultSetDAO();
	private static final BasicProcedureFieldDAO basicProcedureFieldDAO = new BasicProcedureFieldDAO();
	private static final JumpRuleDAO jumpRuleDAO = new JumpRuleDAO();
	private static final DataFormatDAO dataFormatDAO = new DataFormatDAO();
	private static final PortalDAO portalDAO = new PortalDAO();
	private static final URLLinkDAO urlLinkDAO = new URLLinkDAO();
	private static final TransformRuleDAO transformRuleDAO = new TransformRuleDAO();
	private static final ScheduleTaskDAO scheduleTaskDAO = new ScheduleTaskDAO();
	/**
	 * Stored as auditDAO and returned by getAuditDAO, although the type is ResAuditDAO.
	 */
	private static final ResAuditDAO auditDAO = new ResAuditDAO();
	private static final DBFunctionDAO dbFunctionDAO = new DBFunctionDAO();
	private static final MyfavoriteNodeDAO myfavoriteNodeDAO = new MyfavoriteNodeDAO();
	private static final PublishThemeDAO publishThemeDAO = new PublishThemeDAO();
	private static final PublishCatalogDAO publishCatalogDAO = new PublishCatalogDAO();
	/**
	 * Unlike its neighbours, this one is not constructed here but taken from
	 * TempTableDAO.getInstance(). The factory therefore returns whatever instance that method
	 * yields rather than creating its own.
	 */
	private static final TempTableDAO tempTableDAO = TempTableDAO.getInstance();
	private static final JavaQueryDefineDAO javaQueryDefineDAO = new JavaQueryDefineDAO();
	private static final JavaQueryDefineFieldDAO javaQueryDefineFieldDAO = new JavaQueryDefineFieldDAO();
	private static final OrderRuleDAO orderRuleDAO = new OrderRuleDAO();
	private static final WarningStyleDAO warningStyleDAO = new WarningStyleDAO();
	private static final PublishCatalogOrderDAO publishCatalogOrderDAO = new PublishCatalogOrderDAO();
	private static final ChartThemesDAO chartThemesDAO = new ChartThemesDAO();
	private static final MaskingRuleDAO maskingRuleDAO = new MaskingRuleDAO();
	private static final MaskingRuleFieldDAO maskingRuleFieldDAO = new MaskingRuleFieldDAO();
	
	
	/**
	 * Returns the same ChartThemesDAO instance, from the chart repository package, on every call.
	 */
	public static ChartThemesDAO getChartThemesDAO() {
		return chartThemesDAO;
	}
	
	// 视图参数绑定DAO
	private static final ViewBindParamDAO viewBindParamDAO = new ViewBindParamDAO();    
	
	/**
	 * These fields are declared after a method, but method placement has no effect. They are still
	 * initialized in textual order, together with the fields above, when the class initializes and
	 * before any getter can run.
	 */
	private static final DatasetExtractMarkDAO datasetExtractMarkDAO = new DatasetExtractMarkDAO();
	private static final ExtractTableDAO extractTableDao = new ExtractTableDAO();
	private static final RealExtractTableDAO realExtractTableDao = new RealExtractTableDAO();
	private static final CacheFieldMappingDAO cacheFieldMappingDao = new CacheFieldMappingDAO();
	private static final CacheFieldSettingDAO cacheFieldSettingDao = new CacheFieldSettingDAO();


	/**
	 * Like every getter below, this returns the static field as is, with no lazy creation, no null
	 * check and no per-call state.
	 */
	public static JumpRuleDAO getJumpRuleDAO() {
		return jumpRuleDAO;
	}

	public static BasicProcedureDAO getBasicProcedureDAO() {
		return basicProcedureDAO;
	}

	public static BasicProcdureResultSetDAO getBasicProcedureResultSetDAO() {
		return basicProcedureResultSetDAO;
	}

	public static BasicProcedureFieldDAO getBasicProcedureFieldDAO() {
		return basicProcedureFieldDAO;
	}

	public static BasicProcedureParamDAO getBasicProcedureParamDAO() {
		return basicProcedureParamDAO;
	}

	public static BusinessViewDAO getBusinessViewDAO() {
		return businessViewDAO;
	}

	/**
	 * The name says view field, but the returned type is BusinessViewOutputFieldDAO.
	 */
	public static BusinessViewOutputFieldDAO getBusinessViewFieldDAO() {
		return businessViewFieldDAO;
	}

	public static CommonDAO getCommonDAO() {
		return commonDAO;
	}

	public static DataSourceDAO getDataSourceDAO() {
		return dataSourceDAO;
	}

	public static BasicFieldDAO getBasicFieldDAO() {
		return basicFieldDAO;
	}

	public static FilterDAO getFilterDAO() {
		return filterDAO;
	}

	public static BasicTableDAO getBasicTableDAO() {
		return basicTableDAO;
	}

	public static ParameterDAO getParameterDAO() {
		return parameterDAO;
	}

	public static ReportDAO getReportDAO() {
		return reportDAO;
	}

	public static RowPermissionDAO getRowPermissionDAO() {
		return rowPermissionDAO;
	}

	public static CalcFieldDAO getCalcFieldDAO() {
		return calcFieldDAO;
	}

	public static UserConfigDAO getUserConfigDAO() {
		return userConfigDAO;
	}

	public static TableLinkDAO getTableLinkDAO() {
		return tableLinkDAO;
	}

	public static TableLinkViewDAO getTableLinkViewDAO() {
		return tableLinkViewDAO;
	}

	public static UserPropertyDAO getUserPropertyDAO() {
		return userPropertyDAO;
	}

	public static BusinessAttributeDAO getBusinessAttributeDAO() {
		return businessAttributeDAO;
	}

	public static BusinessObjectDAO getBusinessObjectDAO() {
		return businessObjectDAO;
	}

	public static BusinessThemeDAO getBusinessThemeDAO() {
		return businessThemeDAO;
	}

	public static ExcelTemplateDAO getExcelTemplateDAO() {
		return excelTemplateDAO;
	}

	public static DataFormatDAO getDataFormatDAO() {
		return dataFormatDAO;
	}

	public static PortalDAO getPortalDAO() {
		return portalDAO;
	}

	public static URLLinkDAO getUrlLinkDAO() {
		return urlLinkDAO;
	}

	public static TransformRuleDAO getTransformRuleDAO() {
		return transformRuleDAO;
	}

	public static ScheduleTaskDAO getScheduleTaskDAO() {
		return scheduleTaskDAO;
	}

	/**
	 * Returns the ResAuditDAO instance; the getter name drops the Res prefix.
	 */
	public static ResAuditDAO getAuditDAO() {
		return auditDAO;
	}

	public static BusinessAttrRefParamDAO getBusinessAttrRefParamDAO() {
		return businessAttrRefParamDAO;
	}

	public static DatatypeRefParamConfigDAO getDatatypeRefParamConfigDAO() {
		return datatypeRefParamConfigDAO;
	}

	public static DBFunctionDAO getDBFunctionDAO() {
		return dbFunctionDAO;
	}

	public static MyfavoriteNodeDAO getMyfavoriteNodeDAO() {
		return myfavoriteNodeDAO;
	}

	public static PublishThemeDAO getPublishThemeDAO() {
		return publishThemeDAO;
	}

	public static PublishCatalogDAO getPublishCatalogDAO() {
		return publishCatalogDAO;
	}	

	/**
	 * Returns the instance captured from TempTableDAO.getInstance() at class initialization. A
	 * later change to what that method returns is not reflected here.
	 */
	public static TempTableDAO getTempTableDAO() {
		return tempTableDAO;
	}

	/**
	 * Returns the JavaQueryDefineDAO, whose package-private constructor can only be called from
	 * this package.
	 */
	public static JavaQueryDefineDAO getJavaQueryDefineDAO() {
		return javaQueryDefineDAO;
	}

	/**
	 * The name uses Files, while the type is FileResourceDAO.
	 */
	public static FileResourceDAO getFilesResourceDAO() {
		return filesResourceDAO;
	}

	public static JavaQueryDefineFieldDAO getJavaQueryDefineFieldDAO() {
		return javaQueryDefineFieldDAO;
	}
	public static OrderRuleDAO getOrderRuleDAO() {
		return orderRuleDAO;
	}

	public static WarningStyleDAO getWarningStyleDAO() {
		return warningStyleDAO;
	}

	public static PublishCatalogOrderDAO getPublishCatalogOrderDAO() {
		return publishCatalogOrderDAO;
	}

	public static ViewBindParamDAO getViewBindParamDAO() {
		return viewBindParamDAO;
	}
	
	public static DatasetExtractMarkDAO getDatasetExtractMarkDAO() {
		return datasetExtractMarkDAO;
	}

	/**
	 * Getter names in this group use Dao rather than DAO, matching their fields.
	 */
	public static ExtractTableDAO getExtractTableDao() {
		return extractTableDao;
	}

	public static RealExtractTableDAO getRealExtractTableDao() {
		return realExtractTableDao;
	}


	public static MaskingRuleDAO getMaskingRuleDAO() {
		return maskingRuleDAO;
	}


	public static MaskingRuleFieldDAO getMaskingRuleFieldDAO() {
		return maskingRuleFieldDAO;
	}

	/**
	 * These getter names are lowercase after get, as getCachefieldmappingdao and
	 * getCachefieldsettingdao, and callers must use that spelling.
	 */
	public static CacheFieldMappingDAO getCachefieldmappingdao() {
		return cacheFieldMappingDao;
	}
	
	public static CacheFieldSettingDAO getCachefieldsettingdao() {
		return cacheFieldSettingDao;
	}
	
}
