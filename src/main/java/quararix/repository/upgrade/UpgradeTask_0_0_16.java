/*
 * Registers operation log types in t_operationlog_type. It adds two new top-level rows, PAGE and
 * RULES, with their children. It also adds children under IMPORTANDEXPORT, DASHBOARD and MAP,
 * whose parent rows this task does not insert. All rows go through one insert PreparedStatement,
 * are queued by the helper pair and are sent in a single executeBatch. An SQLException is logged
 * and yields false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_16 extends UpgradeTask {

	/**
	 * Short form that uses the getProperty text for name, alias and description alike.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String pid, int writelog, int order) throws SQLException {
		insertOperationLogType(ps, id, name, name, name, pid, writelog, order);
	}
	
	/**
	 * Binds the seven insert parameters in column order and adds the row to the batch. A null pid,
	 * used for top-level rows, is bound as a VARCHAR-typed null.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int writelog, int order) throws SQLException {
		ps.setString(1, id);
		ps.setString(2, name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		if (pid == null)
			ps.setNull(5, java.sql.Types.VARCHAR);
		else
			ps.setString(5, pid);
		ps.setInt(6, writelog);
		ps.setInt(7, order);
		ps.addBatch();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps1 = null;	
		try {
		    ps1 = conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)");
			
		    //cockpitLog
		    insertOperationLogType(ps1, "PAGE", getProperty("Page"), null, 1, 1);			
		    // Children carry their parent id in c_pid. Every row here uses write_log 1 and order
		    // 1, except COLUMNLENGTHMSG, which has order 2.
		    insertOperationLogType(ps1, "ADDPAGE", getProperty("Newpage"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "BROWSEPAGE", getProperty("Browsepage"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "UPDATEPAGEINFO", getProperty("Updatepageinfo"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "UPDATEUSERLAYOUT", getProperty("Updatepagelayout"), "PAGE", 1, 1);			
		    insertOperationLogType(ps1, "UPDATEUSERRESOURCE", getProperty("Updatepageresourceinfo"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "UPDATEUSERPARAM", getProperty("Updatepageparameterinfo"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "UPDATEPAGETHEME", getProperty("Modifypagetheme"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "CREATEPAGETHEME", getProperty("NewPageTheme"), "PAGE", 1, 1);			
		    insertOperationLogType(ps1, "UPDATEPAGELAYOUT", getProperty("Modifypagelayout"), "PAGE", 1, 1);
		    insertOperationLogType(ps1, "CREATEPAGELAYOUT", getProperty("Newpagelayout"), "PAGE", 1, 1);
		    // These two rows name IMPORTANDEXPORT as parent, a row this task does not insert.
		    insertOperationLogType(ps1, "EXPORT_DASHBOARD", getProperty("Exportdashboard"), "IMPORTANDEXPORT", 1, 1);
		    insertOperationLogType(ps1, "EXPORT_MAP", getProperty("Exportmap"), "IMPORTANDEXPORT", 1, 1);			
		    // RULES is a second top-level row with a null c_pid, queued before the three rows that
		    // name it as parent.
		    insertOperationLogType(ps1, "RULES", getProperty("Rules"), null, 1, 1);
		    insertOperationLogType(ps1, "UPDATEUSERRULES", getProperty("Updateuserrules"), "RULES", 1, 1);
		    insertOperationLogType(ps1, "SAVEINTERACT", getProperty("Newinteractiverules"), "RULES", 1, 1);			
		    insertOperationLogType(ps1, "UPDATEINTERACT", getProperty("Updateinteractiverules"), "RULES", 1, 1);			
		    // These last three rows sit under the DASHBOARD and MAP types of UpgradeTask_0_0_9.
		    insertOperationLogType(ps1, "UPDATEDASHBOARD", getProperty("Updateinstrumentanalysis"), "DASHBOARD", 1, 1);			
		    insertOperationLogType(ps1, "ADDMAP", getProperty("Newmapanalysis"), "MAP", 1, 1);
		    insertOperationLogType(ps1, "COLUMNLENGTHMSG", getProperty("Instrumentobjectfieldlengthinfo"), "DASHBOARD", 1, 2);

		    // The batch runs the inserts in the order they were queued. A failing row raises
		    // BatchUpdateException, an SQLException, which the catch below logs.
		    ps1.executeBatch();
		    ps1.close();
		    
		    return true;
		} catch (SQLException e) {
		    Logger.getLogger(this.getClass()).error("upgrade failed", e);
		    return false;
		}
		
	}

	public String getNewVersion() {
		return "0.0.17";
	}
	
}
