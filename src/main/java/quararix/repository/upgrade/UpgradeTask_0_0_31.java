/*
 * Migrates the operation-log category table t_operationlog_type over one JDBC connection in a
 * single pass. It deletes retired category ids, inserts new categories and parent folders,
 * rewrites labels and parents of existing rows, re-parents more rows, and finally ranks the
 * top-level rows. Each phase prepares one statement, queues parameter sets through small private
 * helpers that call addBatch, then runs and closes it with executeStatement before the next phase
 * prepares its own. One existence check on the EXPORT_INSIGHT row decides whether the insert phase
 * and the ranking phase run, so once that row exists later runs repeat only the delete and update
 * phases. Labels come from the inherited single-key getProperty, and two-key labels are joined
 * with a locale-dependent separator kept in a static field.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.DbUtil;

/**
 * Upgrade step built on the UpgradeTask base. All its database work happens in doUpgrade, and the
 * private helpers below only bind parameters or run batches for the statements that method
 * prepares.
 */
public class UpgradeTask_0_0_31 extends UpgradeTask {

	/**
	 * Separator placed between the two halves of a combined label. It stays empty unless the
	 * static block finds an English locale, so for every other locale the two looked-up labels are
	 * joined with nothing between them.
	 */
	private static String space = "";
	static {
		// Read once, when the class is initialized, so a locale change in configuration after that
		// point does not alter the separator while this class stays loaded.
		Locale locale = CommonConfiguration.getInstance().getLocale();
		// Compares the whole locale string, so only a bare language tag matches. A locale whose
		// toString is "en" turns on the space, but "en_US" or "en_GB" fail the equals test and
		// leave the separator empty.
		if ("en".equals(locale.toString())) {
			space = " ";
		}
	}
	
	/**
	 * Used only in the catch block of doUpgrade, to record the failure together with its stack
	 * trace.
	 */
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_31.class);
	
	/**
	 * Runs five phases in a fixed order: delete retired ids, conditionally insert new rows, update
	 * labels and parents, update parents only, and conditionally set display order. The order
	 * matters. The parent-only phase runs after the label phase, so when both touch one id its
	 * final c_pid comes from the later phase. The ranking phase runs last, so rows left without a
	 * parent by earlier phases receive the root value. Returns true when every phase finished and
	 * false after any exception.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// Holds whichever batch statement is currently being filled. Each phase sets it back to
		// null after executeStatement has closed it, so the finally block closes only a statement
		// left open by an exception.
		PreparedStatement ps = null;
		// Used only for the single existence query, and closed right after its first row is read.
		Statement stat=null;
		try{
			//删除日志类别
			ps = conn.prepareStatement("delete from t_operationlog_type where c_id = ?");
			// Each call binds one id and queues it. Nothing reaches the database until
			// executeStatement runs the batch, so all these deletes are sent together.
			deleteOperationLogType(ps, "DATASOURCES_SCHEMA_CREATE");
			deleteOperationLogType(ps, "OLAP_CUBE_DELETE");
			deleteOperationLogType(ps, "SPREAD_SHEET_REPORT_SAVE_WRITE_BACK");
			deleteOperationLogType(ps, "CREATEMACROCODEPACK");
			deleteOperationLogType(ps, "DELETEMACROCODEPACK");
			deleteOperationLogType(ps, "SETROLERIGHT");
			deleteOperationLogType(ps, "SECURITY_MANAGER_ROLE_CREATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_ROLE_DELETE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_ROLE_UPDATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_USER_CREATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_USER_DELETE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_USER_UPDATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_GROUP_CREATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_GROUP_DELETE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_GROUP_UPDATE");
			deleteOperationLogType(ps, "UPDATEMACROCODEPACK");
			deleteOperationLogType(ps, "OLAP_DATASOURCE");
			deleteOperationLogType(ps, "OLAP_PARAM_CREATE");
			deleteOperationLogType(ps, "OLAP_PARAM_DELETE");
			deleteOperationLogType(ps, "OLAP_PARAM_UPDATE");
			deleteOperationLogType(ps, "SECURITY_MANAGER_USER_ROLE");
			deleteOperationLogType(ps, "EXPORT_MAP");
			deleteOperationLogType(ps, "IMPORTANDEXPORT");
			deleteOperationLogType(ps, "METRICREPORT");
			deleteOperationLogType(ps, "METRICREPORT_MODIFY_GETDATA");
			deleteOperationLogType(ps, "METRICREPORT_MODIFY_SUMMARY");
			deleteOperationLogType(ps, "DATASOURCES");
			deleteOperationLogType(ps, "SAVEINTERACT");
			deleteOperationLogType(ps, "UPDATEINTERACT");
			deleteOperationLogType(ps, "UPDATEUSERRULES");
			deleteOperationLogType(ps, "RULES");
			deleteOperationLogType(ps, "UPDATERESOURCENODE");
			deleteOperationLogType(ps, "DELETERESOURCENODE");
			deleteOperationLogType(ps, "ADDRESOURCENODE");
			// Executes the queued deletes and closes the statement. Nulling ps on the next line
			// keeps the finally block from closing it a second time.
			executeStatement(ps);
			ps = null;
			
			// Set true when the marker row EXPORT_INSIGHT already exists. That row is itself one
			// of the rows inserted below, so its presence shows the insert phase has already run.
			boolean isUpdate = false;
			// The id is a fixed literal, so a plain Statement serves here instead of a prepared
			// one.
			String selectSql = "select * from t_operationlog_type where c_id = 'EXPORT_INSIGHT'";
			stat = conn.createStatement();
			ResultSet resultSet = stat.executeQuery(selectSql);
			// Only the existence of a first row matters; none of its columns are read.
			if(resultSet.next()){
				isUpdate = true;
			}
			// Closes the result set and statement together before any other statement is prepared.
			// stat is not used again after this.
			DbUtil.closeDBObject(resultSet, stat, null);
			// Skips both the bulk insert and the later ranking phase when the marker row was
			// found, so a rerun does not insert the same ids again.
			if(!isUpdate){
				//新增t_operationlog_type记录
				ps = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)");
				//公共枚举值------------------
				insertOperationLogType(ps, "DATASOURCES_TABLE_COPY", getProperty("Copyatable"), "DATASOURCES_DATASOURCE"); // 格式为 复制一个表
				// Every insert goes through the short helper. It stores the one label in name,
				// alias and description, sets c_write_log to 1 and c_order to 1, and takes the
				// parent id as its last argument. For a two-key label the text is the first
				// lookup, the separator, then the second lookup: for lookups "A" and "B" that
				// gives "A B" under an "en" locale and "AB" otherwise.
				insertOperationLogType(ps, "JAVA_DATASOURCES_DATASOURCE_CREATE", 
									   getProperty("New","Javadatasource"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "JAVA_DATASOURCES_DATASOURCE_DELETE", 
									   getProperty("Delete","Javadatasource"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "JAVA_DATASOURCES_DATASOURCE_UPDATE",
									   getProperty("Modify","Javadatasource"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "JAVA_QUERYOBJECT_CREATE",
									   getProperty("New","JavaQueryobject"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "JAVA_QUERYOBJECT_DELETE",
									   getProperty("Delete","JavaQueryobject"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "JAVA_QUERYOBJECT_UPDATE",
									   getProperty("Modify","JavaQueryobject"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "ADVANCED_SECURITY_DATAFORMATS_SETTING",
						getProperty("Setthedataformat"), "DATASOURCES_DATASOURCE"); //放到数据源下
				insertOperationLogType(ps, "ALIAS_SETTING",
									getProperty("Setthealias"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "SAP_Variables",
									   getProperty("SAPVariables"), "DATASOURCES_DATASOURCE");
				insertOperationLogType(ps, "OLAP_DATASET_CREATE",
									   getProperty("New","MultiDimensionQuery"), "OLAP_DATASET");
				insertOperationLogType(ps, "OLAP_DATASET_DELETE",
									   getProperty("Delete","MultiDimensionQuery"), "OLAP_DATASET");
				insertOperationLogType(ps, "SMARTBIX_DATASET_CREATE",
									    getProperty("New","Smartbixdataset"), "SMARTBIX_DATASET");
				insertOperationLogType(ps, "SMARTBIX_DATASET_DELETE",
									   getProperty("Delete","Smartbixdataset"), "SMARTBIX_DATASET");
				insertOperationLogType(ps, "SMARTBIX_DATASET_OPEN",
									   getProperty("Browse2","Smartbixdataset"), "SMARTBIX_DATASET");
				insertOperationLogType(ps, "SMARTBIX_DATASET_UPDATE", 
									   getProperty("Modify","Smartbixdataset"), "SMARTBIX_DATASET");
				insertOperationLogType(ps, "SPREAD_SHEET_REPORT_OFFINE",
						getProperty("Offinespreadsheetreport"), "SPREADSHEET_REPORT"); // 格式为：离线电子表格
				insertOperationLogType(ps, "SPREAD_SHEET_TEMPLATE_DELETE",
						getProperty("Deletespreadsheettemplate"), "SPREADSHEET_REPORT");
				insertOperationLogType(ps, "ADDDASHBOARD",
									   getProperty("Newinstrumentanalysis"), "DASHBOARD");
				insertOperationLogType(ps, "DELETEDASHBOARD",
									   getProperty("Deleteinstrumentanalysis"), "DASHBOARD");
				insertOperationLogType(ps, "DELETEMAP",	
									   getProperty("Deletemapanalysis"), "MAP");
				insertOperationLogType(ps, "UPDATEMAP",
									   getProperty("Updatemapanalysis"), "MAP");
				insertOperationLogType(ps, "EXPORTMAP", 
									   getProperty("Exportmapanalysis"), "MAP");
				insertOperationLogType(ps, "WORD_REPORT_CREATE",	
									   getProperty("New","WordReport"), "WORD_REPORT");
				insertOperationLogType(ps, "WORD_REPORT_DELETE",
									   getProperty("Delete","WordReport"), "WORD_REPORT");
				insertOperationLogType(ps, "WORD_REPORT_OPEN", 
									   getProperty("Browse2","WordReport"), "WORD_REPORT");
				insertOperationLogType(ps, "WORD_REPORT_UPDATE", 
									   getProperty("Modify","WordReport"), "WORD_REPORT");
				insertOperationLogType(ps, "WORD_REPORT_EXPORT",
									   getProperty("Export","WordReport"), "WORD_REPORT");
				insertOperationLogType(ps, "PPT_REPORT_CREATE", 
									   getProperty("New","PPTReport"), "PPT_REPORT");
				insertOperationLogType(ps, "PPT_REPORT_DELETE",
									   getProperty("Delete","PPTReport"), "PPT_REPORT");
				insertOperationLogType(ps, "PPT_REPORT_OPEN", 
									   getProperty("Browse2","PPTReport"), "PPT_REPORT");
				insertOperationLogType(ps, "PPT_REPORT_UPDATE", 
									   getProperty("Modify","PPTReport"), "PPT_REPORT");
				insertOperationLogType(ps, "PPT_REPORT_EXPORT", 
				  	  				   getProperty("Export","PPTReport"), "PPT_REPORT");
				insertOperationLogType(ps, "DELETEPAGE",
									   getProperty("Deletepages"), "PAGE");
				insertOperationLogType(ps, "EXPORTPAGE", 
									   getProperty("Pageexport"), "PAGE");
				insertOperationLogType(ps, "OFFLINEPAGE",
									   getProperty("OfflinePage"), "PAGE");
				insertOperationLogType(ps, "SMARTBIX_PAGE_CREATE", 
									   getProperty("New","Smartbixdashboard"), "SMARTBIX_PAGE");
				insertOperationLogType(ps, "SMARTBIX_PAGE_DELETE",
					    			   getProperty("Delete","Smartbixdashboard"), "SMARTBIX_PAGE");
				insertOperationLogType(ps, "SMARTBIX_PAGE_OPEN",
									   getProperty("Browse2","Smartbixdashboard"), "SMARTBIX_PAGE");
				insertOperationLogType(ps, "SMARTBIX_PAGE_UPDATE", 
									   getProperty("Modify","Smartbixdashboard"), "SMARTBIX_PAGE");
				  
				insertOperationLogType(ps, "EXCEL_IMPORT_EMPLATE_CREATE", 
									   getProperty("New","ExcelImportTemplate"), "EXCEL_IMPORT_EMPLATE");
				insertOperationLogType(ps, "EXCEL_IMPORT_EMPLATE_DELETE", 
									   getProperty("Delete","ExcelImportTemplate"), "EXCEL_IMPORT_EMPLATE");
				insertOperationLogType(ps, "EXCEL_IMPORT_EMPLATE_UPDATE", 
									   getProperty("Modify","ExcelImportTemplate"), "EXCEL_IMPORT_EMPLATE");
				insertOperationLogType(ps, "EXCEL_IMPORT_EMPLATE_IMPORT", 
									   getProperty("Implementimport"), "EXCEL_IMPORT_EMPLATE");
				insertOperationLogType(ps, "NewDataAuditingLogType",
									   getProperty("NewDataAuditing"), "DataAuditing");
				insertOperationLogType(ps, "DeleteDataAuditingLogType",
									   getProperty("DeleteDataAuditing"), "DataAuditing");
				insertOperationLogType(ps, "ModifyDataAuditingLogType", 
									   getProperty("ModifyDataAuditing"), "DataAuditing");
				insertOperationLogType(ps, "BindingDataAuditingLogType", 
									   getProperty("BindingProcess"), "DataAuditing");
				insertOperationLogType(ps, "PC_THEME_CREATE", 
									   getProperty("New","Pctheme"), "PC_THEME");
				insertOperationLogType(ps, "PC_THEME_DELETE",
									   getProperty("Delete","Pctheme"), "PC_THEME");
				insertOperationLogType(ps, "PC_THEME_UPDATE", 
									   getProperty("Modify","Pctheme"), "PC_THEME");
				insertOperationLogType(ps, "PAD_THEME_CREATE", 
									   getProperty("New","Padtheme"), "PAD_THEME");
				insertOperationLogType(ps, "PAD_THEME_DELETE", 
									   getProperty("Delete","Padtheme"), "PAD_THEME");
				insertOperationLogType(ps, "PAD_THEME_UPDATE", 
									   getProperty("Modify","Padtheme"), "PAD_THEME");
				insertOperationLogType(ps, "PHONE_THEME_CREATE",
									   getProperty("New","Phonetheme"), "PHONE_THEME");
				insertOperationLogType(ps, "PHONE_THEME_DELETE",
									   getProperty("Delete","Phonetheme"), "PHONE_THEME");
				insertOperationLogType(ps, "PHONE_THEME_UPDATE", 
									   getProperty("Modify","Phonetheme"), "PHONE_THEME");
				insertOperationLogType(ps, "OLAP_WARNING_STYLE_DELETE", 
									   getProperty("Deletealertformat"), "OLAP_WARNING_STYLE");
				insertOperationLogType(ps, "OLAP_WARNING_STYLE_UPDATE",
									   getProperty("Modifyalertformat"), "OLAP_WARNING_STYLE");
				insertOperationLogType(ps, "DELETEPAGELAYOUT", 
									   getProperty("DeletePageLayout"), "PAGELAYOUT");
				insertOperationLogType(ps, "DELETEPAGETHEME", 
									   getProperty("DeletePageThemes"), "PAGETHEME");
				insertOperationLogType(ps, "CHART_THEME_CREATE", 
	 								   getProperty("New","Charttheme"), "CHART_THEME");
				insertOperationLogType(ps, "CHART_THEME_DELETE", 
									   getProperty("Delete","Charttheme"), "CHART_THEME");
				insertOperationLogType(ps, "CHART_THEME_UPDATE", 
									   getProperty("Modify","Charttheme"), "CHART_THEME");
				insertOperationLogType(ps, "MAP_INTERVAL_COLOR_CREATE", 
									   getProperty("New","MapIntervalColors2"), "MAP_INTERVAL_COLOR");
				insertOperationLogType(ps, "MAP_INTERVAL_COLOR_DELETE", 
									   getProperty("Delete","MapIntervalColors2"), "MAP_INTERVAL_COLOR");
				insertOperationLogType(ps, "MAP_INTERVAL_COLOR_UPDATE",
									   getProperty("Modify","MapIntervalColors2"), "MAP_INTERVAL_COLOR");
				insertOperationLogType(ps, "MAP_AREA_CREATE",
									   getProperty("New","Maparea"), "MAP_AREA");
				insertOperationLogType(ps, "MAP_AREA_DELETE", 
									   getProperty("Delete","Maparea"), "MAP_AREA");
				insertOperationLogType(ps, "MAP_AREA_UPDATE", 
									   getProperty("Modify","Maparea"), "MAP_AREA");
				insertOperationLogType(ps, "IMPORT_DATABASE_FUNCTIONS", 
									   getProperty("Importdatabasefunctions"), "FUNCTION_LIST");
				insertOperationLogType(ps, "MDX_TEMPLATE_CREATE",
									   getProperty("New","MdxTemplate2"), "MDX_TEMPLATE");
				insertOperationLogType(ps, "MDX_TEMPLATE_DELETE",
									   getProperty("Delete","MdxTemplate2"), "MDX_TEMPLATE");
				insertOperationLogType(ps, "MDX_TEMPLATE_UPDATE",
									   getProperty("Modify","MdxTemplate2"), "MDX_TEMPLATE");
				insertOperationLogType(ps, "RANGE_CREATE", 
									   getProperty("New","Range"), "RANGE");
				insertOperationLogType(ps, "RANGE_DELETE",
									   getProperty("Delete","Range"), "RANGE");
				insertOperationLogType(ps, "RANGE_UPDATE",
									   getProperty("Modify","Range"), "RANGE");
				insertOperationLogType(ps, "TASK_CREATE",
									   getProperty("New","Task"), "TASK");
				insertOperationLogType(ps, "TASK_DELETE", 
									   getProperty("Delete","Task"), "TASK");
				insertOperationLogType(ps, "TASK_UPDATE", 
									   getProperty("Modify","Task"), "TASK");
				insertOperationLogType(ps, "PLAN_CREATE",
									   getProperty("New","Plan"), "PLAN");
				insertOperationLogType(ps, "PLAN_DELETE",
									   getProperty("Delete","Plan"), "PLAN");
				insertOperationLogType(ps, "PLAN_UPDATE",
									   getProperty("Modify","Plan"), "PLAN");
				insertOperationLogType(ps, "MANAGE_USERMANAGEMENT_USER_IMPORT", 
									   getProperty("Importusers"), "ROLE");
				insertOperationLogType(ps, "DRAW_GEO_MAP_AREA", 
									   getProperty("DrawGeoMapArea"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "SVG_MAP_EDITOR", 
									   getProperty("SVGMapEditor"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "EMPTY_THE_CACHE",
									   getProperty("Emptythecache"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "REBUILD_THE_INDEX", 
									   getProperty("Rebuildtheindex"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "SYSCHECK_EXECUTE", 
									   getProperty("ExecuteSysCheck"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "DISCONNECT_A_SESSION", 
									   getProperty("Disconnectasession"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "SESSION_HISTORY_DELETE",
									   getProperty("Deletesessionhistory"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "MOBILE_DEVICE_HISTORY_DELETE", 
									   getProperty("DeleteMobileDeviceHistory"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "VIEW_MACRO_CODE_BACKGROUND_LOG", 
									   getProperty("Viewmacrocodebackgroundlog"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "ONECLICK_REGENERATE_MACRO_WIZARD", 
									   getProperty("OneClickRegenerateMacroWizard"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "MULTICAST_TEST", 
									   getProperty("MulticastTest"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "RECORD_DATA",
									   getProperty("RecordData"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "RESTORE_DATA",
									   getProperty("RestoreData"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "TRACKING_CONNECTION_POOL_INFOMATION",
									   getProperty("TrackingConnectionPoolInformation"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "TRACKING_OBJECT_POOL_INFOMATION",
									   getProperty("TrackingObjectPoolInformation"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "MANAGEMENT_AND_MAINTENANCE_CUBE", 
									   getProperty("ManagementAndMaintenanceCube"), "MANAGEMENT_TOOL");
				insertOperationLogType(ps, "MONDRIANSQL_LOG_OPEN", 
									   getProperty("Browse2","Mondriansql"), "MANAGEMENT_TOOL");
				// A null parent is bound as SQL NULL, which makes this row a root. Roots get
				// c_order 1 in the ranking phase unless they appear in its list, and this id does
				// not, so it keeps 1.
				insertOperationLogType(ps, "LOAD_DATA_PACKAGE", getProperty("Loaddatapackage"), null);
				insertOperationLogType(ps, "DATA_PUMP", getProperty("BusinessView.template.s21"), null); //数据泵
				insertOperationLogType(ps, "GENERATED_PARAMETER", getProperty("GeneratedParameter"), null); //生成参数
				
				
    			// These rows name COMBINED_QUERY and INSIGHT as parents, and those rows are queued
    			// further down in this same batch. Nothing here checks that a parent row exists
    			// when a child is bound.
    			insertOperationLogType(ps, "CREATE_COMBINED_QUERY", getProperty("New","Combinedquery"), "COMBINED_QUERY"); //新建一个连接查询
				insertOperationLogType(ps, "DELETE_COMBINED_QUERY", getProperty("Delete","Combinedquery"), "COMBINED_QUERY");
				insertOperationLogType(ps, "OPEN_COMBINED_QUERY", getProperty("Browse2","Combinedquery"), "COMBINED_QUERY");
				insertOperationLogType(ps, "UPDATE_COMBINED_QUERY", getProperty("Modify","Combinedquery"), "COMBINED_QUERY");
				insertOperationLogType(ps, "EXPORT_COMBINED_QUERY", getProperty("Export","Combinedquery"), "COMBINED_QUERY");
				insertOperationLogType(ps, "CREATE_INSIGHT", getProperty("New","Insight"), "INSIGHT");
				insertOperationLogType(ps, "DELETE_INSIGHT", getProperty("Delete","Insight"), "INSIGHT");
				insertOperationLogType(ps, "OPEN_INSIGHT", getProperty("Browse2","Insight"), "INSIGHT");
				insertOperationLogType(ps, "UPDATE_INSIGHT", getProperty("Modify","Insight"), "INSIGHT");
				// Once this batch has run, the existence check above finds this row, and every
				// later run takes the update-only path.
				insertOperationLogType(ps, "EXPORT_INSIGHT", getProperty("Export","Insight"), "INSIGHT");   //升级可能不能插入该记录，以此判断
				
				//假目录插入--------------------
				insertOperationLogType(ps, "DATASOURCES_DATASOURCE", getProperty("Datasource"), null);
				// From here on each row is a folder with a null parent. It becomes a root that the
				// ranking phase can later give its own position.
				insertOperationLogType(ps, "BUSINESS_THEME", getProperty("Businesstheme"), null); 
				insertOperationLogType(ps, "BUSINESS_VIEW", getProperty("Visualquery"), null);
				insertOperationLogType(ps, "TEXT_BUSINESS_VIEW", getProperty("SQLQuery"), null);
				insertOperationLogType(ps, "RAWSQL_BUSINESS_VIEW", getProperty("RawSQL"), null);
				insertOperationLogType(ps, "PROC_BUSINESS_VIEW", getProperty("StoredProcedureQuery"), null);
				insertOperationLogType(ps, "JAVA_BUSINESS_VIEW", getProperty("JavaQuery"), null);
				insertOperationLogType(ps, "OLAP_DATASET", getProperty("MultiDimensionQuery"), null);
				insertOperationLogType(ps, "SMARTBIX_DATASET", getProperty("Smartbixdataset"), null);
				insertOperationLogType(ps, "SMARTBIX_PAGE", getProperty("Smartbixdashboard"), null);
				insertOperationLogType(ps, "COMBINED_QUERY", getProperty("Combinedquery"), null);
				insertOperationLogType(ps, "INSIGHT", getProperty("Insight"), null);
				insertOperationLogType(ps, "WORD_REPORT", getProperty("WordReport"), null);
				insertOperationLogType(ps, "PPT_REPORT", getProperty("PPTReport"), null);
				insertOperationLogType(ps, "DataAuditing", getProperty("DataAuditing"), null);
				insertOperationLogType(ps, "PC_THEME", getProperty("Pctheme"), null);
				insertOperationLogType(ps, "PAD_THEME", getProperty("Padtheme"), null);
				insertOperationLogType(ps, "PHONE_THEME", getProperty("Phonetheme"), null);
				insertOperationLogType(ps, "PARAMS_PARAM", getProperty("Parameters"), null);
				insertOperationLogType(ps, "ADVANCED_SECURITY_DATAFORMATS", getProperty("DataFormat"), null);
				insertOperationLogType(ps, "ADVANCED_SECURITY_MASKINGRULE", getProperty("MASKINGRULE"), null);
				insertOperationLogType(ps, "ADVANCED_SECURITY_USER_PROPERTY", getProperty("Userproperties"), null);
				insertOperationLogType(ps, "OLAP_WARNING_STYLE", getProperty("Alarmformat"), null);
				insertOperationLogType(ps, "ADVANCED_SECURITY_TRANSFORMRULE", getProperty("Conversionrules"), null);
				insertOperationLogType(ps, "MACROCODELIB", getProperty("Themacrocodelibrary"), null);
				insertOperationLogType(ps, "RESCOURCEPACK", getProperty("Macroresourcepackage"), null);
				insertOperationLogType(ps, "PAGELAYOUT", getProperty("PageLayoutType"), null);
				insertOperationLogType(ps, "PAGETHEME", getProperty("PageTheme"), null);
				insertOperationLogType(ps, "CHART_THEME", getProperty("Charttheme"), null);
				insertOperationLogType(ps, "MAP_INTERVAL_COLOR", getProperty("MapIntervalColors2"), null);
				insertOperationLogType(ps, "MAP_AREA", getProperty("Maparea"), null);
				insertOperationLogType(ps, "MDX_TEMPLATE", getProperty("MdxTemplate2"), null);
				insertOperationLogType(ps, "RANGE", getProperty("Range"), null);
				insertOperationLogType(ps, "TASK", getProperty("Task"), null);
				insertOperationLogType(ps, "PLAN",  getProperty("Plan"), null);
				insertOperationLogType(ps, "FUNCTION_LIST", getProperty("Functionlist"), null);
				insertOperationLogType(ps, "MANAGEMENT_TOOL", getProperty("Managementtool"), null);
				insertOperationLogType(ps, "EXCEL_IMPORT_EMPLATE", getProperty("ExcelImportTemplate"), null);
				
				
				// Runs every queued insert in one batch. If it throws, ps is still non-null, so
				// the finally block closes it and the method returns false.
				executeStatement(ps);
				// Cleared so the finally block cannot close this already-closed statement.
				ps = null;	
			}
			
			
			// Rewrites name, alias, description and parent for existing ids. An id with no
			// matching row simply updates nothing, because an UPDATE that matches zero rows is not
			// an error in SQL.
			ps = conn.prepareStatement("update t_operationlog_type set c_name=? ,c_alias = ?, c_desc =?, c_pid=? where c_id=?");
			// The short update helper copies one label into name, alias and description, as the
			// insert helper does, so all three columns stay equal.
			updateOperationLogType(ps, "DATASOURCES_SCHEMA_DELETE", getProperty("DeleteSCHEMA"), "DATASOURCES_DATASOURCE"); //包含数据源，放到数据源下
			updateOperationLogType(ps, "DATASOURCES_SCHEMA_UPDATE", getProperty("ModifySCHEMA"), "DATASOURCES_DATASOURCE"); //包含数据源，放到数据源下
			updateOperationLogType(ps, "DATASOURCES_SCHEMA_SYNCHRONIZATION", getProperty("SynchronizationSchema"), "DATASOURCES_DATASOURCE");
			// Two-key label: under an "en" locale it stores the first lookup, a space, then the
			// second; in any other locale the two are joined directly.
			updateOperationLogType(ps, "DATASOURCES_LINK_VIEW_CREATE", getProperty("New","Relationgraph"), "DATASOURCES_DATASOURCE");
			updateOperationLogType(ps, "DATASOURCES_LINK_VIEW_DELETE", getProperty("Delete","Relationgraph"), "DATASOURCES_DATASOURCE");
			updateOperationLogType(ps, "DATASOURCES_LINK_VIEW_UPDATE", getProperty("Modify","Relationgraph"), "DATASOURCES_DATASOURCE");
			updateOperationLogType(ps, "OLAP_CUBE_ADD", getProperty("Datasetmanagement"), "DATASOURCES_DATASOURCE");
			updateOperationLogType(ps, "OLAP_CUBE_SYNCHRONIZATION", getProperty("Refreshmetadata"), "DATASOURCES_DATASOURCE"); //格式为 刷新元数据
			updateOperationLogType(ps, "SIMPLE_REPORT_SEARCH", getProperty("Browse2","Flexibleanalysis"), "SIMPLE_REPORT");
			updateOperationLogType(ps, "FILE_RESOURCE_CREATE", getProperty("CreateLocalFile"), "FILE_RESOURCE"); //文件资源
			updateOperationLogType(ps, "FILE_RESOURCE_OPEN", getProperty("OpenLocalFile"), "FILE_RESOURCE");
			updateOperationLogType(ps, "UPDATEPAGEINFO", getProperty("Updatepageinfo"), "PAGE"); 
			updateOperationLogType(ps, "UPDATEUSERPARAM", getProperty("Updatepageparameterinfo"), "PAGE"); 
			updateOperationLogType(ps, "UPDATEUSERLAYOUT", getProperty("Updatepagelayout"), "PAGE"); 
			updateOperationLogType(ps, "UPDATEUSERRESOURCE", getProperty("Updatepageresourceinfo"), "PAGE");
			updateOperationLogType(ps, "CREATERESCOURCEPACK", getProperty("Newresourcepack"), "RESCOURCEPACK"); 
			updateOperationLogType(ps, "DELETERESCOURCEPACK", getProperty("Deleteresourcepack"), "RESCOURCEPACK"); 
			updateOperationLogType(ps, "UPDATERESCOURCEPACK", getProperty("Updateresourcepack"), "RESCOURCEPACK"); 
			updateOperationLogType(ps, "ADDUSER", getProperty("AddUser"), "USER");
			updateOperationLogType(ps, "UPDATEUSER", getProperty("UpdateUser"), "USER");
			updateOperationLogType(ps, "ADDGROUP", getProperty("AddUserGroup"), "GROUP");
			updateOperationLogType(ps, "UPDATEGROUP", getProperty("UpdateUserGroup"), "GROUP");
			updateOperationLogType(ps, "ADDROLE", getProperty("AddRole"), "ROLE");
			updateOperationLogType(ps, "UPDATEROLE", getProperty("UpdateRole"), "ROLE");
			updateOperationLogType(ps, "RESOURCE_PERMISSION", getProperty("Modifyresourcepermissions"), "ROLE");
			updateOperationLogType(ps, "FUNCTION_PERMISSION", getProperty("Modifyoperationrights"), "ROLE");
			updateOperationLogType(ps, "EXPORT_SIMPLE_REPORT", getProperty("Exportflexibleanalysis"), "SIMPLE_REPORT");
			updateOperationLogType(ps, "UPDATEDASHBOARD", getProperty("Updateinstrumentanalysis"), "DASHBOARD");
			updateOperationLogType(ps, "SIMPLE_REPORT_CREATE", getProperty("New","Flexibleanalysis"), "SIMPLE_REPORT");
			updateOperationLogType(ps, "SIMPLE_REPORT_DELETE", getProperty("Delete","Flexibleanalysis"), "SIMPLE_REPORT");
			updateOperationLogType(ps, "SIMPLE_REPORT_UPDATE", getProperty("Modify","Flexibleanalysis"), "SIMPLE_REPORT");
			// This id was already queued a few entries above with a different label and parent.
			// Batched sets execute in queue order, so this later entry's values win. The
			// parent-only phase below then sets c_pid once more, to DATASOURCES_DATASOURCE.
			updateOperationLogType(ps, "DATASOURCES_LINK_VIEW_UPDATE", getProperty("Modifyrelationgraph"), "DATASOURCES");
			updateOperationLogType(ps, "UPDATEMACROCODELIB", getProperty("Updatemacrolibrary"), "MACROCODELIB");
			updateOperationLogType(ps, "SPREAD_SHEET_REPORT_UPDATE", getProperty("Modifyspreadsheetreport"), "SPREADSHEET_REPORT"); // 格式为：修改电子表格
			// Its parent ADVANCED_SECURITY_USER_PROPERTY is one of the folders inserted above. On
			// a first run that parent row therefore exists by the time this update executes.
			updateOperationLogType(ps, "ADVANCED_SECURITY_USER_PROPERTY_CREATE", 
										getProperty("New","Userproperties"), "ADVANCED_SECURITY_USER_PROPERTY"); //新建一个 XXX
			//假目录取值
			updateOperationLogType(ps, "PAGE", getProperty("Page"), null);
			// Folder rows updated with a null parent, so they become or stay roots. When the
			// ranking phase runs, both PAGE and OLAP_REPORT also appear in its list and receive
			// their own rank there.
			updateOperationLogType(ps, "OLAP_REPORT", getProperty("OlapAnalysis"), null);

			   
			updateOperationLogType(ps, "BUSINESS_THEME_CREATE", getProperty("New","Businesstheme"), "BUSINESS_THEME");
			updateOperationLogType(ps, "URL_CREATE", getProperty("New","WebLink"), "URL");
			updateOperationLogType(ps, "URL_DELETE", getProperty("Delete","WebLink"), "URL");
			updateOperationLogType(ps, "URL_UPDATE", getProperty("Modify","WebLink"), "URL");
			updateOperationLogType(ps, "URL_OPEN", getProperty("Browse2","WebLink"), "URL");
			updateOperationLogType(ps, "OLAP_DATASET_OPEN", 
														getProperty("Browse2","MultiDimensionQuery"), "OLAP_DATASET");
			updateOperationLogType(ps, "OLAP_DATASET_UPDATE", 
														getProperty("Modify","MultiDimensionQuery"), "OLAP_DATASET");			
			updateOperationLogType(ps, "SETROLERIGHT", getProperty("SetRoleFunctions"), "ROLE");
			updateOperationLogType(ps, "SETROLERIGHT", getProperty("SetRoleFunctions"), "ROLE");
			updateOperationLogType(ps, "SETRESOURCERIGHT", getProperty("Modifyresourcepermissions"), "ROLE");
			updateOperationLogType(ps, "SYSTEM_CONFIG", getProperty("Modifysystemsettings"), "MANAGEMENT_TOOL");
			updateOperationLogType(ps, "SIMPLE_REPORT_SEARCH", getProperty("Browse2","Flexibleanalysis"), "SIMPLE_REPORT");
			// Second update for this id in the same batch. It executes after the earlier one, so
			// this label and the RESOURCENODE parent are the values left in place.
			updateOperationLogType(ps, "RESOURCE_PERMISSION", getProperty("Resourceauthorization"), "RESOURCENODE");
	    	
			// Runs the label-and-parent batch and closes it before the parent-only statement is
			// prepared.
			executeStatement(ps);
			// Cleared for the same reason as after the other batches: the finally block closes
			// only statements left open.
			ps = null;	
	
			//更新上级类别
			ps = conn.prepareStatement("update t_operationlog_type set c_pid=? where c_id=?");
			// Changes only c_pid, leaving names and order as they were. Values are bound parent
			// first and id second, matching the placeholders in the SQL text.
			updateOperationLogTypeParent(ps, "DATASOURCES_DATASOURCE_CREATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_DATASOURCE_DELETE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_DATASOURCE_UPDATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_LINK_VIEW_UPDATE", "DATASOURCES_DATASOURCE"); //"修改关联关系"
			updateOperationLogTypeParent(ps, "DATASOURCES_CALC_FIELD_CREATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_CALC_FIELD_DELETE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_CALC_FIELD_UPDATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "DATASOURCES_TABLE_UPDATE", "DATASOURCES_DATASOURCE");
			

			updateOperationLogTypeParent(ps, "OLAP_DATASOURCE_CREATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_DATASOURCE_DELETE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_DATASOURCE_UPDATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_NAMED_SET_CREATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_NAMED_SET_DELETE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_NAMED_SET_UPDATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_CUSTOM_MEMBER_CREATE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_CUSTOM_MEMBER_DELETE", "DATASOURCES_DATASOURCE");
			updateOperationLogTypeParent(ps, "OLAP_CUSTOM_MEMBER_UPDATE", "DATASOURCES_DATASOURCE");
			// BUSINESS_THEME and the business-view parents were inserted as folders above, so on a
			// first run these children are attached to folders this task created.
			updateOperationLogTypeParent(ps, "BUSINESS_THEME_OPEN", "BUSINESS_THEME");
			updateOperationLogTypeParent(ps, "BUSINESS_THEME_DELETE", "BUSINESS_THEME");
			updateOperationLogTypeParent(ps, "BUSINESS_THEME_UPDATE", "BUSINESS_THEME");
			updateOperationLogTypeParent(ps, "BUSINESS_VIEW_CREATE", "BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "BUSINESS_VIEW_DELETE", "BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "BUSINESS_VIEW_SEARCH", "BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "BUSINESS_VIEW_UPDATE", "BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "TEXT_BUSINESS_VIEW_CREATE", "TEXT_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "TEXT_BUSINESS_VIEW_DELETE", "TEXT_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "TEXT_BUSINESS_VIEW_SEARCH", "TEXT_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "TEXT_BUSINESS_VIEW_UPDATE", "TEXT_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "RAWSQL_BUSINESS_VIEW_CREATE", "RAWSQL_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "RAWSQL_BUSINESS_VIEW_DELETE", "RAWSQL_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "RAWSQL_BUSINESS_VIEW_SEARCH", "RAWSQL_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "RAWSQL_BUSINESS_VIEW_UPDATE", "RAWSQL_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "PROC_BUSINESS_VIEW_CREATE", "PROC_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "PROC_BUSINESS_VIEW_DELETE", "PROC_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "PROC_BUSINESS_VIEW_SEARCH", "PROC_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "PROC_BUSINESS_VIEW_UPDATE", "PROC_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "JAVA_BUSINESS_VIEW_CREATE", "JAVA_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "JAVA_BUSINESS_VIEW_DELETE", "JAVA_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "JAVA_BUSINESS_VIEW_SEARCH", "JAVA_BUSINESS_VIEW");
			updateOperationLogTypeParent(ps, "JAVA_BUSINESS_VIEW_UPDATE", "JAVA_BUSINESS_VIEW");

			updateOperationLogTypeParent(ps, "SPREAD_SHEET_REPORT_CREATE", "SPREADSHEET_REPORT");
			updateOperationLogTypeParent(ps, "SPREAD_SHEET_REPORT_DELETE", "SPREADSHEET_REPORT");
			updateOperationLogTypeParent(ps, "SPREAD_SHEET_REPORT_EXPORT", "SPREADSHEET_REPORT");
			updateOperationLogTypeParent(ps, "SPREAD_SHEET_TEMPLATE_CREATE", "SPREADSHEET_REPORT");
			updateOperationLogTypeParent(ps, "SPREAD_SHEET_TEMPLATE_UPDATE", "SPREADSHEET_REPORT");
			
			updateOperationLogTypeParent(ps, "OLAP_REPORT_UPDATE", "OLAP_REPORT");
			updateOperationLogTypeParent(ps, "EXPORT_OLAP_REPORT", "OLAP_REPORT");
			updateOperationLogTypeParent(ps, "OLAP_REPORT_DISCOVER", "OLAP_REPORT");
			updateOperationLogTypeParent(ps, "OLAP_REPORT_CREATE", "OLAP_REPORT");
			updateOperationLogTypeParent(ps, "OLAP_REPORT_DELETE", "OLAP_REPORT");

			updateOperationLogTypeParent(ps, "FILE_RESOURCE_DELETE", "FILE_RESOURCE");
			updateOperationLogTypeParent(ps, "FILE_RESOURCE_UPDATE", "FILE_RESOURCE");
			updateOperationLogTypeParent(ps, "PARAMS_PARAM_CREATE", "PARAMS_PARAM");
			updateOperationLogTypeParent(ps, "PARAMS_PARAM_DELETE", "PARAMS_PARAM");
			updateOperationLogTypeParent(ps, "PARAMS_PARAM_UPDATE", "PARAMS_PARAM");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_DATAFORMATS_CREATE", "ADVANCED_SECURITY_DATAFORMATS");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_DATAFORMATS_DELETE", "ADVANCED_SECURITY_DATAFORMATS");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_DATAFORMATS_UPDATE", "ADVANCED_SECURITY_DATAFORMATS");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_USER_PROPERTY_DELETE", "ADVANCED_SECURITY_USER_PROPERTY");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_USER_PROPERTY_UPDATE", "ADVANCED_SECURITY_USER_PROPERTY");
			updateOperationLogTypeParent(ps, "OLAP_WARNING_STYLE_CREATE", "OLAP_WARNING_STYLE");
			updateOperationLogTypeParent(ps, "RESAUDIT_SUBMIT", "DataAuditing");
			updateOperationLogTypeParent(ps, "RESAUDIT_NOPASS", "DataAuditing");
			updateOperationLogTypeParent(ps, "RESAUDIT_PASSED", "DataAuditing");
			updateOperationLogTypeParent(ps, "RESAUDIT_DELETE", "DataAuditing");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_TRANSFORMRULE_CREATE", "ADVANCED_SECURITY_TRANSFORMRULE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_TRANSFORMRULE_DELETE", "ADVANCED_SECURITY_TRANSFORMRULE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_TRANSFORMRULE_UPDATE", "ADVANCED_SECURITY_TRANSFORMRULE");
			updateOperationLogTypeParent(ps, "CREATEMACROCODELIB", "MACROCODELIB");
			updateOperationLogTypeParent(ps, "DELETEMACROCODELIB", "MACROCODELIB");

			updateOperationLogTypeParent(ps, "SECURITY_MANAGER_USER_DELETE", "USER");
			updateOperationLogTypeParent(ps, "SECURITY_MANAGER_GROUP_DELETE", "GROUP");
			updateOperationLogTypeParent(ps, "MOVEUSER", "GROUP");
			updateOperationLogTypeParent(ps, "SECURITY_MANAGER_ROLE_DELETE", "ROLE");
			updateOperationLogTypeParent(ps, "ASSIGNROLESTOUSER", "ROLE");

			// System events are moved under MANAGEMENT_TOOL, a folder the insert phase creates on
			// a first run.
			updateOperationLogTypeParent(ps, "STOP", "MANAGEMENT_TOOL");
			updateOperationLogTypeParent(ps, "STARTUP", "MANAGEMENT_TOOL");
			updateOperationLogTypeParent(ps, "LOGIN", "MANAGEMENT_TOOL"); //登录
			updateOperationLogTypeParent(ps, "LOGOUT", "MANAGEMENT_TOOL"); //登出
			updateOperationLogTypeParent(ps, "SYSTEM_CONFIG", "MANAGEMENT_TOOL"); //"修改系统设置"
			updateOperationLogTypeParent(ps, "BACKUP", "MANAGEMENT_TOOL");
			updateOperationLogTypeParent(ps, "RESTORE", "MANAGEMENT_TOOL");
			updateOperationLogTypeParent(ps, "DELETELOG", "MANAGEMENT_TOOL");  //查看并删除日志流水
			updateOperationLogTypeParent(ps, "EXPORTLOG", "MANAGEMENT_TOOL"); //导出日志流水
			updateOperationLogTypeParent(ps, "CHANGEPASSWORD", "MANAGEMENT_TOOL"); //修改密码
			
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_MACRO_CREATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_MACRO_DELETE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_MACRO_UPDATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_JUMPRULE_CREATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_JUMPRULE_DELETE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_JUMPRULE_UPDATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_ORDERRULE_CREATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_ORDERRULE_DELETE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_ORDERRULE_UPDATE", "RESOURCENODE");
			updateOperationLogTypeParent(ps, "DUPLICATERESOURCE", "RESOURCENODE");
			
			// A null parent detaches these rows to the top level. This phase runs before the
			// ranking phase, so they are caught by its c_pid is null step and get c_order 1.
			updateOperationLogTypeParent(ps, "EXECUTE_SQL", null);
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_ROW_PERMISSION_UPDATE", null); 
			updateOperationLogTypeParent(ps, "ADVANCED_SECURITY_ROW_PERMISSION_DELETE", null); 
			updateOperationLogTypeParent(ps, "BUSINESS_VIEW_EXPLAIN", null); 
			
			
			updateOperationLogTypeParent(ps, "BROWSEPAGE", "PAGE"); //访问了页面
			updateOperationLogTypeParent(ps, "ADDMAP", "MAP"); //新建了地图分析
			updateOperationLogTypeParent(ps, "EXPORT_DASHBOARD", "DASHBOARD"); //导出了仪表板分析

			updateOperationLogTypeParent(ps, "DATAOURCES_MANAGER", "DATASOURCES_DATASOURCE"); //访问了数据源管理
			
			
			updateOperationLogTypeParent(ps, "SPREAD_SHEET_REPORT_WRITEBACK_LOG", "SPREADSHEET_REPORT"); 
			updateOperationLogTypeParent(ps, "CREATEPAGELAYOUT", "PAGELAYOUT");
			updateOperationLogTypeParent(ps, "UPDATEPAGELAYOUT", "PAGELAYOUT");
			updateOperationLogTypeParent(ps, "CREATEPAGETHEME", "PAGETHEME");
			updateOperationLogTypeParent(ps, "UPDATEPAGETHEME", "PAGETHEME");
			updateOperationLogTypeParent(ps, "DATASOURCES_TABLE_SYNCHRONIZATION", "DATASOURCES_DATASOURCE");  //表同步，数据源下
			
			updateOperationLogTypeParent(ps, "IMPORT", "MANAGEMENT_TOOL"); 
			updateOperationLogTypeParent(ps, "EXPORT", "MANAGEMENT_TOOL"); 
			
			
			
			// Runs the parent-only batch. After this every re-parenting is in place, and the
			// ranking step below relies on that when it selects rows whose parent is null.
			executeStatement(ps);
			ps = null;	
			
			// Runs only on the same first-run path as the insert phase, so a rerun does not reset
			// existing c_order values.
			if(!isUpdate){
				//新增的t_operationlog_type设置层级和order值
				
				//设置层级
				ps = conn.prepareStatement("update t_operationlog_type set c_order=1 where c_pid is null");
				// Gives every root row order 1 first, including roots the list below does not
				// name. The named roots are then overwritten with higher ranks.
				ps.executeUpdate();
				// Executed and closed directly rather than through executeStatement, because this
				// statement has no batch.
				ps.close();
				ps = null;
				//设置order
				ps = conn.prepareStatement("update t_operationlog_type set c_order=? where c_id=?");
				// Starts at 1 so that the pre-increment in the first call gives ROLE rank 2,
				// leaving 1 for the unnamed roots. The 44 calls assign ranks 2 through 45, ending
				// with INSIGHT at 45.
				int order=1;
				updateOrder(ps,++order, "ROLE");
				updateOrder(ps,++order, "GROUP");
				updateOrder(ps,++order, "USER");
				updateOrder(ps,++order, "PLAN");
				updateOrder(ps,++order, "TASK");
				updateOrder(ps,++order, "RANGE");
				updateOrder(ps,++order, "MAP_INTERVAL_COLOR");
				updateOrder(ps,++order, "CHART_THEME");
				updateOrder(ps,++order, "PAGETHEME");
				updateOrder(ps,++order, "PAGELAYOUT");
				updateOrder(ps,++order, "RESCOURCEPACK");
				updateOrder(ps,++order, "MACROCODELIB");
				updateOrder(ps,++order, "ADVANCED_SECURITY_TRANSFORMRULE");
				updateOrder(ps,++order, "OLAP_WARNING_STYLE");
				updateOrder(ps,++order, "ADVANCED_SECURITY_USER_PROPERTY");
				updateOrder(ps,++order, "ADVANCED_SECURITY_MASKINGRULE");
				updateOrder(ps,++order, "ADVANCED_SECURITY_DATAFORMATS");
				updateOrder(ps,++order, "PARAMS_PARAM");
				updateOrder(ps,++order, "PHONE_THEME");
				updateOrder(ps,++order, "PAD_THEME");
				updateOrder(ps,++order, "PC_THEME");
				updateOrder(ps,++order, "BUSINESS_THEME");
				updateOrder(ps,++order, "DATASOURCES_DATASOURCE");
				updateOrder(ps,++order, "SMARTBIX_DATASET");
				updateOrder(ps,++order, "OLAP_QUERY");
				updateOrder(ps,++order, "JAVA_BUSINESS_VIEW");
				updateOrder(ps,++order, "PROC_BUSINESS_VIEW");
				updateOrder(ps,++order, "RAWSQL_BUSINESS_VIEW");
				updateOrder(ps,++order, "TEXT_BUSINESS_VIEW");
				updateOrder(ps,++order, "BUSINESS_VIEW");
				updateOrder(ps,++order, "EXCEL_IMPORT_EMPLATE");
				updateOrder(ps,++order, "FILE_RESOURCE");
				updateOrder(ps,++order, "PPT_REPORT");
				updateOrder(ps,++order, "WORD_REPORT");
				updateOrder(ps,++order, "URL");
				updateOrder(ps,++order, "PAGE");
				updateOrder(ps,++order, "SIMPLE_REPORT");
				updateOrder(ps,++order, "OLAP_REPORT");
				updateOrder(ps,++order, "SMARTBIX_DASHBOARD");
				updateOrder(ps,++order, "DASHBOARD");
				updateOrder(ps,++order, "MAP");
				updateOrder(ps,++order, "SPREADSHEET_REPORT");
				updateOrder(ps,++order, "COMBINED_QUERY");
				updateOrder(ps,++order, "INSIGHT");
				
				
				// Runs the ranking batch and closes it. This is the last database work of the
				// method.
				executeStatement(ps);
				ps = null;
			}
			
		}
		
		catch(Exception ex){
			// Catches any exception, including SQL errors from any phase and runtime errors from
			// label lookups, logs it, and reports failure through the return value instead of
			// propagating it. Whether earlier phases stay applied depends on the connection's
			// transaction settings, which this method never changes.
			log.error("upgrade failed",ex);
			return false;
		}finally{
			// ps is non-null here only if an exception struck while a statement was open, because
			// every normal path nulls it after closing.
			if(ps!=null)
				closeDBObject(null, ps);
		}
		// Reached only when every phase completed without throwing.
		return true;
	}
	
	/**
	 * Shared ending for each batch phase: it executes all queued parameter sets, then closes the
	 * statement, and does nothing when given null. If executeBatch throws, close is skipped here
	 * and the caller's finally block does the closing.
	 */
	private void executeStatement(PreparedStatement ps) throws SQLException
	{
		if(ps!=null) {
			// The update counts returned by executeBatch are not examined, so a queued set that
			// matched no rows is not reported.
			ps.executeBatch();
			ps.close();
		}
	}
	/**
	 * Short form that stores one label in all three text columns.
	 */
	private void updateOperationLogType(PreparedStatement ps, String id, String name, String pid) throws SQLException {
		updateOperationLogType(ps, id,name,name,name,pid);
	}
	
	/**
	 * Binds the five placeholders of the label-and-parent update prepared in doUpgrade and queues
	 * the set. Its indexes follow that statement's column order (name, alias, description, parent,
	 * id), so it fits only that statement.
	 */
	private void updateOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid) throws SQLException {
		ps.setString(1, name);
		ps.setString(2, alias);
		ps.setString(3, desc);
		// A null parent is bound with setNull and VARCHAR type, giving the driver an explicit
		// typed SQL NULL, so the row is left with no parent.
		if(pid==null)
			ps.setNull(4, Types.VARCHAR);
		else
			ps.setString(4, pid);
		ps.setString(5, id);
		ps.addBatch();
	}
	/**
	 * Binds parent then id for the two-placeholder parent-only update. A null parent follows the
	 * same typed-NULL rule as the other helpers.
	 */
	private void updateOperationLogTypeParent(PreparedStatement ps, String id, String pid) throws SQLException {
		if(pid==null)
			ps.setNull(1, Types.VARCHAR);
		else
			ps.setString(1, pid);
		ps.setString(2, id);
		ps.addBatch();
	}
	
	/**
	 * Queues one id for the delete statement. A repeated id would queue a second delete that
	 * matches no remaining row.
	 */
	private void deleteOperationLogType(PreparedStatement ps, String id) throws SQLException {
		ps.setString(1,id);
		ps.addBatch();
	}
	
	/**
	 * Every row inserted by this task gets c_write_log 1 and c_order 1 from this helper. The
	 * ranking phase later replaces c_order for the root rows it names.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String pid) throws SQLException
	{
		insertOperationLogType(ps, id, name, name, name, pid, 1, 1);
	}
	/**
	 * Binds all seven columns in the order of the insert SQL (id, name, alias, description,
	 * parent, write-log flag, order), then queues the set.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int writelog, int order) throws SQLException
	{
		ps.setString(1, id);
		ps.setString(2, name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		// Same typed-NULL binding as the update helpers, so an inserted folder has no parent.
		if(pid==null)
			ps.setNull(5, Types.VARCHAR);
		else
			ps.setString(5, pid);
		ps.setInt(6, writelog);
		ps.setInt(7, order);
		ps.addBatch();
	}
	
    /**
     * Binds rank then id for the ranking statement. The caller passes a pre-incremented counter,
     * so each call gets a distinct rank.
     */
    private void updateOrder(PreparedStatement ps, int order, String id) throws SQLException {
        ps.setInt(1, order);
        ps.setString(2, id);
        ps.addBatch();
        
    }
	
		
	//拼接两个属性值，英文环境下以空格分隔
	private String getProperty(String key1, String key2)
	{
		// Both halves come from the inherited single-key getProperty. If a lookup returned null,
		// string concatenation would turn it into the text "null" rather than throwing.
		return getProperty(key1) + space + getProperty(key2);
	}
	

	/**
	 * Fixed target version string this task reports to its UpgradeTask base.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.32";
	}

	public String getDate() {
		return "2019-10-25 17:00:00";
	}

}
