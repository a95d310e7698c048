/*
 * Sets the parent function id of nine t_funclist entries, grouping them under QUERYMANAGER, TOOLS,
 * AUDIT and REPORT, targeting version 2.0.43. The updates run one after another. An SQLException
 * stops the remaining ones, is logged, and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_42 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_42.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try
		{
			// One prepared statement is reused throughout. Parameters keep their values until
			// overwritten, and each pair of setString calls sets both of them before the next
			// executeUpdate.
			PreparedStatement prefStmt = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			
			// BIZVIEWMANAGER, PROCQUERY and TEXTQUERY are placed under QUERYMANAGER.
			prefStmt.setString(1,"QUERYMANAGER");
			prefStmt.setString(2,"BIZVIEWMANAGER");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"QUERYMANAGER");
			prefStmt.setString(2,"PROCQUERY");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"QUERYMANAGER");
			prefStmt.setString(2,"TEXTQUERY");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"TOOLS");
			prefStmt.setString(2,"IMPORT_EXPORT");
			prefStmt.executeUpdate();
			
			// AVOIDAUDIT, QUERYAUDIT and IMPORTAUDIT are placed under AUDIT.
			prefStmt.setString(1,"AUDIT");
			prefStmt.setString(2,"AVOIDAUDIT");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"AUDIT");
			prefStmt.setString(2,"QUERYAUDIT");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"AUDIT");
			prefStmt.setString(2,"IMPORTAUDIT");
			prefStmt.executeUpdate();
			
			// The export and analysis entries inserted by the 2.0.35 task are placed under REPORT.
			prefStmt.setString(1,"REPORT");
			prefStmt.setString(2,"REPORTEXPORT");
			prefStmt.executeUpdate();
			
			prefStmt.setString(1,"REPORT");
			prefStmt.setString(2,"REPORTANALYZE");
			prefStmt.executeUpdate();
			
			prefStmt.close();
			
			return true;
		} 
		catch (SQLException e) {
			log.error("Upgrade module2.0.42 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.43";
	}

}
