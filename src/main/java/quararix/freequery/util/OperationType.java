/*
 * Enumerates named operation types, each able to yield a localized label through
 * StringUtil.getLanguageValue. A constant either carries its own message key or none. Keyless
 * constants are named BASE_ACTION: getMsg picks an action word from the name's suffix, finds the
 * BASE constant with valueOf and appends that constant's label, recursing as needed. getDetail
 * puts the constant name in front of that label. Adding a keyless constant therefore requires a
 * matching base constant and one of the recognised suffixes.
 */
package quararix.freequery.util;

import quararix.util.StringUtil;

public enum OperationType
{
  /**
   * A constant with a key is a base: its label is the lookup of that key alone, and keyless
   * constants sharing its name prefix reuse that label.
   */
  SIMPLE_REPORT("Flexibleanalysis"),
  /**
   * Keyless, so getMsg ends in CREATE, takes the word "New", strips the last _CREATE segment to
   * find SIMPLE_REPORT and appends its label.
   */
  SIMPLE_REPORT_CREATE,
  SIMPLE_REPORT_DELETE,
  SIMPLE_REPORT_UPDATE,
  SIMPLE_REPORT_SEARCH,
  
  EXPORT_SIMPLE_REPORT("Exportflexibleanalysis"),

  URL("WebLink"),
  URL_CREATE,
  URL_UPDATE,
  URL_DELETE,
  URL_OPEN,


  BUSINESS_VIEW("Visualquery"),
  BUSINESS_VIEW_CREATE,
  BUSINESS_VIEW_UPDATE,
  BUSINESS_VIEW_DELETE,
  BUSINESS_VIEW_SEARCH,
  
  BUSINESS_VIEW_EXPLAIN("Displayestimatedexecutionplan"),
  
  EXECUTE_SQL("ExecuteSQL"),
  
  TEXT_BUSINESS_VIEW("SQLQuery"),
  TEXT_BUSINESS_VIEW_CREATE,
  TEXT_BUSINESS_VIEW_UPDATE,
  TEXT_BUSINESS_VIEW_DELETE,
  TEXT_BUSINESS_VIEW_SEARCH,
  
  RAWSQL_BUSINESS_VIEW("RawSQL"),
  RAWSQL_BUSINESS_VIEW_CREATE,
  RAWSQL_BUSINESS_VIEW_UPDATE,
  RAWSQL_BUSINESS_VIEW_DELETE,
  RAWSQL_BUSINESS_VIEW_SEARCH,
  
  PROC_BUSINESS_VIEW("StoredProcedureQuery"),
  PROC_BUSINESS_VIEW_CREATE,
  PROC_BUSINESS_VIEW_UPDATE,
  PROC_BUSINESS_VIEW_DELETE,
  PROC_BUSINESS_VIEW_SEARCH,

  JAVA_BUSINESS_VIEW("JavaQuery"),
  JAVA_BUSINESS_VIEW_CREATE,
  JAVA_BUSINESS_VIEW_UPDATE,
  JAVA_BUSINESS_VIEW_DELETE,
  JAVA_BUSINESS_VIEW_SEARCH,

  SECURITY_MANAGER_USER_ROLE("UpdateUserRole"),

  DATASOURCES_DATASOURCE("Datasource"),
  DATASOURCES_DATASOURCE_CREATE,
  DATASOURCES_DATASOURCE_UPDATE,
  DATASOURCES_DATASOURCE_DELETE,
  /**
   * Ends with UPDATE but must carry its own key, because no DATASOURCES_SCHEMA constant exists for
   * valueOf to find.
   */
  DATASOURCES_SCHEMA_UPDATE("ModifySCHEMA"),
  DATASOURCES_SCHEMA_DELETE("DeleteSCHEMA"),
  DATASOURCES_SCHEMA_SYNCHRONIZATION("SynchronizationSchema"),
  DATAOURCES_MANAGER("Databasemanagement"),
  DATASOURCES_TABLE_UPDATE("Modifytablefieldproperties"),
  DATASOURCES_TABLE_SYNCHRONIZATION("Synchronizationtable"),
  DATASOURCES_TABLE_COPY("Copyatable"),
  DATASOURCES_LINK_VIEW("Relationgraph"),
  DATASOURCES_LINK_VIEW_CREATE,
  DATASOURCES_LINK_VIEW_UPDATE,
  DATASOURCES_LINK_VIEW_DELETE,
  DATASOURCES_CALC_FIELD("CalcField"),
  DATASOURCES_CALC_FIELD_CREATE,
  DATASOURCES_CALC_FIELD_UPDATE,
  DATASOURCES_CALC_FIELD_DELETE,
  DATASOURCES_FILTER("Filter"),
  DATASOURCES_FILTER_CREATE,
  DATASOURCES_FILTER_UPDATE,
  DATASOURCES_FILTER_DELETE,

  BUSINESS_THEME("Businesstheme"),
  BUSINESS_THEME_CREATE,
  BUSINESS_THEME_UPDATE,
  BUSINESS_THEME_DELETE,
  BUSINESS_THEME_OPEN("Openbusinesstheme"),
  BUSINESS_OBJECT_CREATE("Newbusinessobject"),

  PARAMS_PARAM("Parameters"),
  PARAMS_PARAM_CREATE,
  PARAMS_PARAM_UPDATE,
  PARAMS_PARAM_DELETE,

  /**
   * Needs an explicit key since there is no FILE_RESOURCE constant to derive a label from.
   */
  FILE_RESOURCE_CREATE("CreateLocalFile"),
  FILE_RESOURCE_UPDATE("EditLocalFile"),
  FILE_RESOURCE_DELETE("DeleteLocalFile"),
  FILE_RESOURCE_DOWNLOAD("DownloadLocalFile"),
  FILE_RESOURCE_OPEN("OpenLocalFile"),

  ADVANCED_SECURITY_USER_PROPERTY("Userproperties"),
  ADVANCED_SECURITY_USER_PROPERTY_CREATE,
  ADVANCED_SECURITY_USER_PROPERTY_UPDATE,
  ADVANCED_SECURITY_USER_PROPERTY_DELETE,
  ADVANCED_SECURITY_ROW_PERMISSION_UPDATE("Setrowpermissions"),
  ADVANCED_SECURITY_ROW_PERMISSION_DELETE("Detelerowpermissions"),
  ADVANCED_SECURITY_MACRO("Reportmacros"),
  ADVANCED_SECURITY_MACRO_CREATE,
  ADVANCED_SECURITY_MACRO_UPDATE,
  ADVANCED_SECURITY_MACRO_DELETE,
  ADVANCED_SECURITY_JUMPRULE("Skiprule"),
  ADVANCED_SECURITY_JUMPRULE_CREATE,
  ADVANCED_SECURITY_JUMPRULE_UPDATE,
  ADVANCED_SECURITY_JUMPRULE_DELETE,
  ADVANCED_SECURITY_TRANSFORMRULE("Conversionrules"),
  ADVANCED_SECURITY_TRANSFORMRULE_CREATE,
  ADVANCED_SECURITY_TRANSFORMRULE_UPDATE,
  ADVANCED_SECURITY_TRANSFORMRULE_DELETE,
  ADVANCED_SECURITY_DATAFORMATS("DataFormat"),
  ADVANCED_SECURITY_DATAFORMATS_CREATE,
  ADVANCED_SECURITY_DATAFORMATS_UPDATE,
  ADVANCED_SECURITY_DATAFORMATS_DELETE,
  ADVANCED_SECURITY_ORDERRULE("Orderrules"),
  ADVANCED_SECURITY_ORDERRULE_CREATE,
  ADVANCED_SECURITY_ORDERRULE_UPDATE,
  ADVANCED_SECURITY_ORDERRULE_DELETE,

  FUNCTION_PERMISSION("Modifyoperationrights"),

  RESAUDIT_PASSED("Auditby"),
  RESAUDIT_NOPASS("Auditnotthrough"),
  RESAUDIT_DELETE("Deleteauditinformation"),
  RESAUDIT_SUBMIT("Submitauditinformation"),

  SYSTEM_CONFIG("Modifysystemsettings"),
  STARTUP("Serverstartup"),
  STOP("Serverstop"),
  
  ADVANCED_SECURITY_MASKINGRULE("MASKINGRULE"),
  ADVANCED_SECURITY_MASKINGRULE_CREATE,
  ADVANCED_SECURITY_MASKINGRULE_UPDATE,
  ADVANCED_SECURITY_MASKINGRULE_DELETE,

  JAVA_DATASOURCES_DATASOURCE("Javadatasource"),
  JAVA_DATASOURCES_DATASOURCE_CREATE,
  JAVA_DATASOURCES_DATASOURCE_DELETE,
  JAVA_DATASOURCES_DATASOURCE_UPDATE,
  
  JAVA_QUERYOBJECT("JavaQueryobject"),
  JAVA_QUERYOBJECT_CREATE,
  JAVA_QUERYOBJECT_DELETE,
  JAVA_QUERYOBJECT_UPDATE,

  SMARTBIX_DATASET("Smartbixdataset"),
  SMARTBIX_DATASET_CREATE,
  SMARTBIX_DATASET_DELETE,
  SMARTBIX_DATASET_OPEN,
  SMARTBIX_DATASET_UPDATE,
  SMARTBIX_PAGE("Smartbixdashboard"),
  SMARTBIX_PAGE_CREATE,
  SMARTBIX_PAGE_DELETE,
  SMARTBIX_PAGE_OPEN,
  SMARTBIX_PAGE_UPDATE,
  
  EXCEL_IMPORT_EMPLATE("ExcelImportTemplate"),
  EXCEL_IMPORT_EMPLATE_CREATE,
  EXCEL_IMPORT_EMPLATE_DELETE,
  EXCEL_IMPORT_EMPLATE_UPDATE,
  EXCEL_IMPORT_EMPLATE_IMPORT("Implementimport"),
  
  PC_THEME("Pctheme"),
  PC_THEME_CREATE,
  PC_THEME_DELETE,
  PC_THEME_UPDATE,
  
  PAD_THEME("Padtheme"),
  PAD_THEME_CREATE,
  PAD_THEME_DELETE,
  PAD_THEME_UPDATE,
  
  PHONE_THEME("Phonetheme"),
  PHONE_THEME_CREATE,
  PHONE_THEME_DELETE,
  PHONE_THEME_UPDATE,
  
  CHART_THEME("Charttheme"),
  CHART_THEME_CREATE,
  CHART_THEME_DELETE,
  CHART_THEME_UPDATE,

  MAP_INTERVAL_COLOR("MapIntervalColors2"),
  MAP_INTERVAL_COLOR_CREATE,
  MAP_INTERVAL_COLOR_DELETE,
  MAP_INTERVAL_COLOR_UPDATE,

  MAP_AREA("Maparea"),
  MAP_AREA_CREATE,
  MAP_AREA_DELETE,
  MAP_AREA_UPDATE,

  FUNCTION_LIST("Functionlist"),
  
  MDX_TEMPLATE("MdxTemplate2"),
  MDX_TEMPLATE_DELETE,

  RANGE("Range"),
  RANGE_CREATE,
  RANGE_DELETE,
  RANGE_UPDATE,

  TASK("Task"),
  TASK_CREATE,
  TASK_DELETE,
  TASK_UPDATE,

  PLAN("Plan"),
  PLAN_CREATE,
  PLAN_DELETE,
  PLAN_UPDATE,
  
  DRAW_GEO_MAP_AREA("DrawGeoMapArea"),

  SVG_MAP_EDITOR("SVGMapEditor"),
  
  MANAGEMENT_TOOL("Managementtool"),
  SYSTEM_OPTIONS("Systemoptions"),
  EMPTY_THE_CACHE("Emptythecache"),
  REBUILD_THE_INDEX("Rebuildtheindex"),
  DISCONNECT_A_SESSION("Disconnectasession"),
  SESSION_HISTORY_DELETE("Deletesessionhistory"),
  MULTICAST_TEST("MulticastTest"),
  RECORD_DATA("RecordData"),
  RESTORE_DATA("RestoreData"),
  LOAD_DATA_PACKAGE("Loaddatapackage"),
  DATA_PUMP("BusinessView.template.s21"),
  MOBILE_DEVICE_HISTORY_DELETE("DeleteMobileDeviceHistory"),
  TRACKING_CONNECTION_POOL_INFOMATION("TrackingConnectionPoolInformation"),
  TRACKING_OBJECT_POOL_INFOMATION("TrackingObjectPoolInformation"),
  MANAGEMENT_AND_MAINTENANCE_CUBE("ManagementAndMaintenanceCube"),
  
  MONDRIANSQL_LOG("Mondriansql"),
  /**
   * Cutting at the last underscore yields MONDRIANSQL_LOG, not MONDRIANSQL, so the base here is
   * the two-part constant above.
   */
  MONDRIANSQL_LOG_OPEN,
  
  GENERATED_PARAMETER("GeneratedParameter"),
  
  EXPORT_COMBINED_QUERY("ExportCombinedquery"),
  
  OLAP_REPORT("OlapAnalysis"),
  OLAP_REPORT_DELETE,
  OLAP_DATASOURCE("Amultidimensionaldatasource"),
  OLAP_DATASOURCE_DELETE,
  
  OLAP_NAMED_SET("Globalnamedset"),
  OLAP_NAMED_SET_DELETE,
  OLAP_CUSTOM_MEMBER("GlobalCustomMember"),
  OLAP_CUSTOM_MEMBER_DELETE,
  OLAP_DATASET("MultiDimensionQuery"),
  OLAP_DATASET_DELETE,
  SPREAD_SHEET_REPORT_DELETE("Deletespreadsheetreport"),
  SPREAD_SHEET_REPORT_OFFINE("Offinespreadsheetreport"),
  SPREAD_SHEET_TEMPLATE_DELETE("Deletespreadsheettemplate"),
  DELETEDASHBOARD("Deleteinstrumentanalysis"),
  DELETEMAP("Deletemapanalysis"),
  DELETEPAGE("Deletepages"),
  OFFLINEPAGE("OfflinePage"),
  EXPORTPAGE("Pageexport"),
  OLAP_WARNING_STYLE("Alertformat"),
  OLAP_WARNING_STYLE_CREATE,
  OLAP_WARNING_STYLE_UPDATE,
  /**
   * Has its own key, so getMsg uses it directly and never applies the DELETE suffix rule.
   */
  OLAP_WARNING_STYLE_DELETE("Deletealertformat"),
  DELETEMACROCODELIB("Deletemacrolibrary"),
  DELETERESCOURCEPACK("Deleteresourcepack"),
  DELETEPAGETHEME("DeletePageThemes"),
  DELETERESOURCENODE("Deleteresourcenode"),
  
  Table_OF_CONTENTS("Tableofcontents"),
  /**
   * valueOf is case-sensitive, so the derived base must be spelled exactly Table_OF_CONTENTS,
   * mixed case included.
   */
  Table_OF_CONTENTS_DELETE,
  DELETELOG("Deletelog"),
  WORD_REPORT("WordReport"),
  WORD_REPORT_CREATE,
  WORD_REPORT_DELETE,
  WORD_REPORT_OPEN,
  WORD_REPORT_UPDATE,
  WORD_REPORT_EXPORT,
  
  PPT_REPORT("PPTReport"),
  PPT_REPORT_CREATE,
  PPT_REPORT_DELETE,
  PPT_REPORT_OPEN,
  PPT_REPORT_UPDATE,
  PPT_REPORT_EXPORT,
  SYSCHECK_EXECUTE("ExecuteSysCheck"),
  DeleteDataAuditingLogType("DeleteDataAuditing"),
  EXCEEDS_AUTHORIZED_ACCESS("ExceedsAuthorizedAccess"),
  DELETEPAGELAYOUT("DeletePageLayout"),
  EXECUTE_UPGRADE_TASK("Executeupgradetask");
  
  /**
   * Lookup key for the label, or null for constants whose label getMsg derives from the name.
   */
  private final String msgKey;
  
  /**
   * Used by keyless constants; the null key is what makes getMsg derive a label.
   */
  private OperationType()
  {
    this.msgKey = null;
  }
  
  /**
   * Used by base constants and by constants whose name has no usable base; the key is looked up as
   * given.
   */
  private OperationType(String msgKey)
  {
    this.msgKey = msgKey;
  }
  
  /**
   * Returns the localized label, or null when the constant has no key and its name ends in none of
   * the recognised action suffixes.
   */
  public String getMsg()
  {
    String name = name();
    if (this.msgKey == null)
    {
      // Without its own key, the message is the action (from the name suffix) plus the base type's message
      String key = null;
      // Suffixes are tested in this order, and only the end of the whole name counts, not the
      // segment after the last underscore.
      if (name.endsWith("CREATE")) {
        key = "New";
      } else if ((name.endsWith("UPDATE")) || (name.endsWith("MODIFY"))) {
        key = "Modify";
      } else if ((name.endsWith("OPEN")) || (name.endsWith("SEARCH"))) {
        key = "Browse2";
      } else if (name.endsWith("DELETE")) {
        key = "Delete";
      } else if (name.endsWith("EXPORT")) {
        key = "Export";
      }
      if (key != null)
      {
        // Cuts at the last underscore, so DATASOURCES_LINK_VIEW_DELETE gives
        // DATASOURCES_LINK_VIEW. A keyless name must contain an underscore, or lastIndexOf returns
        // -1 and substring throws.
        String content = name.substring(0, name.lastIndexOf("_"));
        // Enum valueOf throws IllegalArgumentException when no constant has exactly this name, so
        // every keyless constant's prefix must itself be a constant.
        OperationType type = valueOf(content);
        if (type != null) {
          // Recurses into the base's getMsg and joins with no separator. Example: URL_CREATE gives
          // the lookup of "New" directly followed by the lookup of "WebLink".
          return StringUtil.getLanguageValue(key) + type.getMsg();
        }
      }
    }
    // Reached for keyed constants, and for keyless ones whose name matched no suffix, which get
    // null.
    return (this.msgKey == null) ? null : StringUtil.getLanguageValue(this.msgKey);
  }
  
  public String getDetail()
  {
    String msg = getMsg();
    // Yields NAME:label, for example URL_OPEN: followed by the lookups of "Browse2" and "WebLink",
    // or just the bare name with no colon when getMsg returns null.
    return name() + (msg == null ? "" : new StringBuilder(":").append(msg).toString());
  }
}
