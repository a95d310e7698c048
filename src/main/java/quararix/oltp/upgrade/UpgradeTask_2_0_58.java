/*
 * Replaces the function list with an upper-cased hierarchy whose parent ids come from the ids
 * themselves, and carries existing role grants over to it. First, the nine rows version 2.0.57
 * added are deleted. Then the new functions are inserted and granted to ADMINS. Next, each role
 * holding one of the older function ids receives the new ids mapped to it. Finally, those older
 * ids are deleted. The order matters: grants are copied before their source ids disappear. Any
 * SQLException is logged and yields false, and the remaining steps are skipped.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_58 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_58.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// Removes the nine functions added by version 2.0.57, their role grants first and then
			// their list rows.
			deleteFunctions(conn, new String[]{"CUSTOM", "DISPLAYCUSTOM", "DEFINEDATASET", "COMMONSETTINGS", "PORTALMANAGER", "CATALOGPUBLISH", "MANAGER", "USERMANAGER", "METADATAANALYSIS", });
			
			// Each entry is an id and its display text. Ids are stored upper-cased, and the part
			// before the last underscore becomes the parent id. Each parent is therefore listed as
			// its own entry, for example custom, custom_defineDataset and
			// custom_defineDataset_visualQuery.
			String[][] funcs = new String[][]{
					{"browse", getProperty("Browse")},
					{"browse_flexibleReport", getProperty("FlexibleReport")},
					{"browse_flexibleReport_refresh", getProperty("Refresh")},
					{"browse_flexibleReport_save", getProperty("Save")},
					{"browse_flexibleReport_saveAs", getProperty("Saveas")},
					{"browse_flexibleReport_graph", getProperty("Graphics")},
					{"browse_flexibleReport_chooseFields", getProperty("AddRemoveFields")},
					{"browse_flexibleReport_chooseViewPanel", getProperty("Views")},
					{"browse_flexibleReport_parameterSetting", getProperty("Parametersettings")},
					{"browse_flexibleReport_summary", getProperty("Subtotals")},
					{"browse_flexibleReport_analyzeInExcel", getProperty("ExcelAnalysis")},
					{"browse_flexibleReport_export", getProperty("Export")},
					{"browse_flexibleReport_print", getProperty("Print")},
					{"browse_flexibleReport_gotoQuery", getProperty("Positioningbusinessquery")},
					{"browse_flexibleReport_reportSetting", getProperty("Reportsettings")},
					{"browse_flexibleReport_addToFavorite", getProperty("AddtoFavorites")},

					{"custom", getProperty("Customquery")},
					{"custom_defineDataset", getProperty("Datasetdefinition")},
					{"custom_defineDataset_visualQuery", getProperty("Visualquery")},
					{"custom_defineDataset_SqlQuery", getProperty("SQLQuery")},
					{"custom_defineDataset_procedureQuery", getProperty("Storedprocedurequery")},
					{"custom_defineDataset_multiDimensionQuery", getProperty("MultiDimensionQuery")},
					
					{"custom_displayCustom", getProperty("Showcustom")},
					{"custom_displayCustom_flexibleReport", getProperty("FlexibleReport")},
					{"custom_displayCustom_indicateReport", getProperty("MetricReport")},
					{"custom_displayCustom_freeReport", getProperty("FreeReport")},
					{"custom_displayCustom_multiDimensionReport", getProperty("MultiDimensionReport")},
					{"custom_displayCustom_webLink", getProperty("WebLink")},
					{"custom_displayCustom_dashboard", getProperty("Instrument")},
					
					{"custom_commonSettings", getProperty("Publicsettings")},
					{"custom_commonSettings_parameter", getProperty("Parameters")},
					{"custom_commonSettings_reportMacro", getProperty("Reportmacros")},
					{"custom_commonSettings_jumpRule", getProperty("Skiprule")},
					{"custom_commonSettings_transformRule", getProperty("Conversionrules")},
					{"custom_commonSettings_dataFormat", getProperty("DataFormat")},
					{"custom_commonSettings_regionalMap", getProperty("Maparea")},
					
					{"custom_portalManager", getProperty("PortalManagement")},
					{"custom_catalogPublish", getProperty("Catalogpublishing")},
					{"resourceAudit", getProperty("Resourcesaudit")},
					{"resourceAudit_queryAvoidAudit", getProperty("Query_freeaudit")},
					{"resourceAudit_importAudit", getProperty("Importaudit")},
					{"resourceAudit_queryAudit", getProperty("Queryaudit")},
					{"manage", getProperty("Management")},
					{"manage_userManagement", getProperty("Usermanagement")},
					{"manage_systemManagement", getProperty("Systemmanagement")},
					{"manage_metadataAnalysis", getProperty("Metadataanalysis")},
					{"manage_toolkit", getProperty("ToolKit")},
					{"manage_toolkit_importResource", getProperty("Importresources")},
					{"manage_toolkit_exportResource", getProperty("Exportresources")},
					{"manage_toolkit_repositoryBackup", getProperty("BackupRepository")},
					{"manage_toolkit_repositoryRestore", getProperty("RestoreRepository")},
					{"manage_toolkit_importDatabaseFunction", getProperty("ImportDBFunction")},
					{"manage_toolkit_viewOperationLog", getProperty("ViewLog")},
					{"manage_toolkit_deleteOperationLog", getProperty("CleanLog")}
					};
			// After this call ADMINS holds every new function, so the mapping below adds nothing
			// for that role.
			addFunctions(conn, funcs);
			
			// Keys are older function ids, already upper case, because doMapping queries them
			// unchanged. Values are new ids, upper-cased later in doMapping. A role granted a key
			// receives every id in its list, including the parent entries such as custom and
			// manage.
			Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
			ArrayList<String> tempList = new ArrayList<String>();
			tempList.add("resourceAudit");
			map.put("AUDIT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("resourceAudit_queryAvoidAudit");
			map.put("AVOIDAUDIT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("resourceAudit_importAudit");
			map.put("IMPORTAUDIT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("resourceAudit_queryAudit");
			map.put("QUERYAUDIT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("manage");
			tempList.add("manage_toolkit");
			tempList.add("manage_toolkit_importDatabaseFunction");
			map.put("IMPORTFUNCTION", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("browse");
			tempList.add("browse_flexibleReport");
			tempList.add("browse_flexibleReport_refresh");
			tempList.add("browse_flexibleReport_graph");
			tempList.add("browse_flexibleReport_chooseFields");
			tempList.add("browse_flexibleReport_chooseViewPanel");
			tempList.add("browse_flexibleReport_parameterSetting");
			tempList.add("browse_flexibleReport_summary");
			tempList.add("browse_flexibleReport_print");
			tempList.add("browse_flexibleReport_gotoQuery");
			tempList.add("browse_flexibleReport_reportSetting");
			tempList.add("browse_flexibleReport_addToFavorite");
			map.put("QUERYBROWSER", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("custom");
			tempList.add("custom_displayCustom");
			tempList.add("custom_displayCustom_flexibleReport");
			tempList.add("custom_displayCustom_webLink");
			map.put("QUERYMANAGER", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("custom");
			tempList.add("custom_defineDataset");
			tempList.add("custom_defineDataset_visualQuery");
			map.put("BIZVIEWMANAGER", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("custom");
			tempList.add("custom_defineDataset");
			tempList.add("custom_defineDataset_procedureQuery");
			map.put("PROCQUERY", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("custom");
			tempList.add("custom_defineDataset");
			tempList.add("custom_defineDataset_SqlQuery");
			map.put("TEXTQUERY", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("browse");
			tempList.add("browse_flexibleReport");
			map.put("REPORT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("browse_flexibleReport_analyzeInExcel");
			map.put("REPORTANALYZE", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("browse_flexibleReport_export");
			map.put("REPORTEXPORT", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("browse_flexibleReport_save");
			map.put("REPORT_SAVE", tempList);

			// The lowercase saveas still matches the BROWSE_FLEXIBLEREPORT_SAVEAS row, because
			// doMapping upper-cases every new id before inserting.
			tempList = new ArrayList<String>();
			tempList.add("browse_flexibleReport_saveas");
			map.put("REPORT_SAVEAS", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("custom");
			tempList.add("custom_commonSettings");
			tempList.add("custom_commonSettings_parameter");
			tempList.add("custom_commonSettings_reportMacro");
			tempList.add("custom_commonSettings_jumpRule");
			tempList.add("custom_commonSettings_transformRule");
			tempList.add("custom_commonSettings_dataFormat");
			tempList.add("custom_commonSettings_regionalMap");
			tempList.add("manage");
			tempList.add("manage_userManagement");
			tempList.add("manage_systemManagement");
			map.put("SYSTEMMANAGER", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("manage");
			tempList.add("manage_toolkit");
			map.put("TOOLS", tempList);
			
			tempList = new ArrayList<String>();
			tempList.add("manage");
			tempList.add("manage_toolkit");
			tempList.add("manage_toolkit_importResource");
			tempList.add("manage_toolkit_exportResource");
			map.put("IMPORT_EXPORT", tempList);
			
			// This must run before the delete below, since doMapping finds roles by the older ids
			// that the delete removes.
			doMapping(conn, map);
			
			// Deletes the older ids from role grants and from the function list once their grants
			// have been copied.
			deleteFunctions(conn, new String[]{"AUDIT", "AVOIDAUDIT", "IMPORTAUDIT", "QUERYAUDIT", "IMPORTFUNCTION", "QUERYBROWSER", 
					"QUERYMANAGER", "BIZVIEWMANAGER", "PROCQUERY", "TEXTQUERY", "REPORT", "REPORTANALYZE", "REPORTEXPORT", "SYSTEMMANAGER", "TOOLS", "IMPORT_EXPORT"});
			return true;
		}catch(SQLException e) {
			log.error("Error", e);
			return false;
		}
	}
	
	/**
	 * Each id is upper-cased to match stored ids. For every id, the t_role_func rows are removed
	 * before the t_funclist row, so no grant outlives the deletion of its function.
	 */
	private void deleteFunctions(Connection conn, String[] functionIds) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("delete from t_role_func where c_funcid=?");
		for (String functionId : functionIds) {
			prep.setString(1, functionId.toUpperCase());
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
		
		prep = conn.prepareStatement("delete from t_funclist where c_funcid=?");
		for (String functionId : functionIds) {
			prep.setString(1, functionId.toUpperCase());
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
	}
	
	/**
	 * Inserts each function with its display text as name, alias and description under system
	 * DEFAULT_SYS, then grants every inserted id to ADMINS.
	 */
	private void addFunctions(Connection conn, String[][] funcs) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
		for (int i = 0; i < funcs.length; ++i) {
			String id = funcs[i][0].toUpperCase();
			
			prep.setString(1, id);
			prep.setString(2, funcs[i][1]);
			prep.setString(3, funcs[i][1]);
			prep.setString(4, funcs[i][1]);
			prep.setString(5, "DEFAULT_SYS");
			
			// The parent is the id cut at its last underscore. For example,
			// MANAGE_TOOLKIT_IMPORTRESOURCE gets MANAGE_TOOLKIT, while BROWSE has no underscore
			// and gets null, making it top level.
			String pid = id;
			int index = id.lastIndexOf("_");
			if(index == -1) {
				pid = null;
			}
			else {
				pid = id.substring(0, index);
			}
			
			prep.setString(6, pid);
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
		
		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
		for (int i = 0; i < funcs.length; ++i) {
			prep.setString(1, "ADMINS");
			prep.setString(2, funcs[i][0].toUpperCase());
			prep.addBatch();
		}
		prep.executeBatch();
		prep.close();
	}
	
	/**
	 * For each older id, reads every role that holds it and passes each mapped new id through
	 * doInsert. Several keys list the same parents, such as custom for BIZVIEWMANAGER, PROCQUERY
	 * and TEXTQUERY. doInsert's existence check keeps a role holding several of those keys from
	 * receiving duplicate grants.
	 */
	private void doMapping(Connection conn, Map<String, ArrayList<String>> map) throws SQLException {
		for(String oldFuncId : map.keySet()) {
			PreparedStatement prep = conn.prepareStatement("select c_roleid from t_role_func where c_funcid=?");
			prep.setString(1, oldFuncId);
			ResultSet rs = prep.executeQuery();
			while(rs.next()) {
				String roleId = rs.getString(1);
				ArrayList<String> list = map.get(oldFuncId);
				for(String newFuncId: list) {
					doInsert(conn, roleId, newFuncId.toUpperCase());
				}
			}
			rs.close();
			prep.close();
		}
	}
	
	/**
	 * Check-then-insert: adds the role and function pair only when no row for that exact pair
	 * exists, so calling it again with the same arguments leaves the table unchanged.
	 */
	private void doInsert(Connection conn, String rid, String fid) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("select * from t_role_func where c_roleid=? and c_funcid=?");
		prep.setString(1, rid);
		prep.setString(2, fid);
		ResultSet rs = prep.executeQuery();
		if(!rs.next()) {
			PreparedStatement prep2 = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep2.setString(1, rid);
			prep2.setString(2, fid);
			prep2.executeUpdate();
			prep2.close();
		}
		rs.close();
		prep.close();
	}

	/**
	 * Each task here returns the patch number after its own class suffix, 2.0.58 giving 2.0.59.
	 */
	@Override
	public String getNewVersion() {
		return "2.0.59";
	}

}
