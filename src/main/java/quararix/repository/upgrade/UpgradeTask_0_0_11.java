/*
 * Removes three rows from t_operationlog_type by id, sending the three deletes as one JDBC batch
 * from a single PreparedStatement. An id with no matching row deletes nothing without raising an
 * error. An SQLException is logged and yields false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_11 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		// delete changepassword log type
		// delete assignrolestouser log type
		// delete olap_report_discover log type
		try {
		    ps = conn.prepareStatement("delete from t_operationlog_type where c_id = ?");
		    ps.setString(1, "CHANGEPASSWORD");
		    // addBatch captures the current binding, so parameter 1 can be rebound for the next
		    // id.
		    ps.addBatch();
		    ps.setString(1, "ASSIGNROLESTOUSER");
		    ps.addBatch();
		    ps.setString(1, "OLAP_REPORT_DISCOVER");
		    ps.addBatch();
		    ps.executeBatch();
		    ps.close();
		    return true;
		} catch (SQLException e) {
		    Logger.getLogger(this.getClass()).error("upgrade failed", e);
		    return false;
		}
	}

	public String getNewVersion() {
		return "0.0.12";
	}

}
