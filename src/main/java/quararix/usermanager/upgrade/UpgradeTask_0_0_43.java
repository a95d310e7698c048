/*
 * Registers function entries in t_funclist by handing a two-column table of function id and
 * localized name to the inherited createFunctions. Three ids are included only when hasFunction
 * reports them absent, and the fixed rows follow them. A SQLException from any step is logged and
 * becomes a false result.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_43 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_43.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		try {
			insertFunctions(conn);
    	}
    	catch(SQLException ex){
    		LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}		

		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.44";
	}
	
	private void insertFunctions(Connection conn) throws SQLException{
		// Each row is {function id, display name from getProperty}. MANAGE_TOOLKIT_REPOSITORY
		// joins two property values into one name.
		String[][] funcsTemp = new String[][] {
			// the parents of the functions below that no other task creates
			{"CREATENEW", 							getProperty("Newing")},
			{"CREATENEW_DATASOURCE", 				getProperty("Datasource")},
			{"BROWSE_DASHBOARD", 					getProperty("Dashboard")},
			{"BROWSE_DMAP", 						getProperty("Map")},
			{"BROWSE_SPREADSHEET", 					getProperty("SpreadsheetReport")},
			{"BROWSE_ANALYSISREPORT", 				getProperty("Analysisreport")},
			{"BROWSE_OFFICEREPORT", 				getProperty("Officereport")},
			{"CREATENEW_DATASOURCE_DATABASE", 		getProperty("Datasource")},
			{"DATAPROVIDER", 						getProperty("Datapreparation")},
			{"MANAGE_TOOLKIT_RESOURCEMIGRATION", 	getProperty("ResourceMigration")},
			{"MANAGE_TOOLKIT_REPOSITORY", 			getProperty("KnowledgeBase") + getProperty("Management")},
			{"MANAGE_TOOLKIT_OPERATIONLOG", 		getProperty("Operationlog")},
			{"BROWSE_FLEXIBLEREPORT_OTHER",			getProperty("Otheroperations")},
			{"BROWSE_DASHBOARD_OTHER",				getProperty("Otheroperations")},
			{"BROWSE_DMAP_OTHER",					getProperty("Otheroperations")},
			{"BROWSE_SPREADSHEET_OTHER",			getProperty("Otheroperations")},
			{"BROWSE_ANALYSISREPORT_OTHER",			getProperty("Otheroperations")},
			{"BROWSE_OFFICEREPORT_OTHER",			getProperty("Otheroperations")}
		};
		
		
		// Conditional entries are kept as id::name strings and split back into the two columns
		// when the final table is filled.
		List<String> funcsList = new ArrayList<String>();
		if(!hasFunction(conn, "CREATENEW_MASKINGRULE")) {
			funcsList.add("CREATENEW_MASKINGRULE::" + getProperty("MASKINGRULE"));
		}
		if(!hasFunction(conn, "CREATENEW_MACROCODELIB")) {
			funcsList.add("CREATENEW_MACROCODELIB::" + getProperty("Themacrocodelibrary"));
		}
		if (!hasFunction(conn, "CREATENEW_MACRORESOURCEPKG")) {
			funcsList.add("CREATENEW_MACRORESOURCEPKG::" + getProperty("Macroresourcepackage"));
		}
		
		// Sized for the conditional entries plus the fixed ones; for example, 3 missing plus 18
		// fixed gives 21 rows.
		String[][] funcs = new String[funcsTemp.length + funcsList.size()][2];
		// A single index runs through both loops. Conditional rows fill slots 0 to
		// funcsList.size()-1, and the fixed rows continue from there, so with 2 missing ids the
		// first fixed row lands in slot 2.
		int i = 0;
		for (String temp : funcsList) {
			funcs[i][0] = temp.split("::")[0];
			funcs[i][1] = temp.split("::")[1];
			i++;
		}		
		for (String[] temp : funcsTemp) {
			// Fixed rows are placed by reference, replacing the empty two-element array allocated
			// for that slot.
			funcs[i] = temp;
			i++;
		}
		
		// The combined table goes to createFunctions in one call, conditional ids first and fixed
		// ids after, in array order.
		createFunctions(conn, funcs);
		
    }
	
	
}
