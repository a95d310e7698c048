/*
 * Replaces the audit tables and functions. It drops t_audit if it can, creates t_resaudit, tries
 * to add c_status to t_restree, and then rebuilds the audit function entries and their ADMINS
 * grants. The drop and the column add each sit in their own catch blocks, so their failures are
 * ignored. The create and every later statement end the task with a logged false return.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_30 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_30.class);

	public UpgradeTask_2_0_30() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();

			String sql = null;
			// The empty catch lets the task go on when the drop fails, for example when t_audit
			// does not exist.
			try {
				sql = "drop table t_audit";
				stmt.executeUpdate(sql);
			} catch (Exception ex) {
			}

			// t_resaudit has nine columns keyed on c_id, and c_id is the only non-nullable one.
			sql = UpgradeHelper.getCreateSQL(type, "t_resaudit",
					new String[] {"c_id", "c_requser", "c_resid", "c_reqdate", "c_auditdate", "c_audituser", "c_status", "c_audittype", "c_remark"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[] {false, true, true, true, true, true, true, true, true},
					new String[] {"c_id"});

			stmt.executeUpdate(sql);

			// The finally block closes the shared Statement whether or not the column add worked.
			// From here on the task uses only PreparedStatements.
			try {
				sql = UpgradeHelper.getAddColumnSQL(type, "t_restree", "c_status", ValueType.STRING, true);
				stmt.executeUpdate(sql);
			} catch (Exception ex) {
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException ex) {
				}
			}

			// Removing every AUDIT grant first means the batch below leaves exactly one ADMINS and
			// AUDIT row, however many such rows existed before.
			PreparedStatement prep = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prep.setString(1, "AUDIT");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("delete from t_systemconfig where c_key = ?");
			prep.setString(1, "CHART_REFRESH_WITH_GRID");
			prep.executeUpdate();
			prep.close();

			// The three new function rows go in one batch, and each row's name, alias and
			// description share one property value.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?,?,?,?)");
			prep.setString(1, "AVOIDAUDIT");
			prep.setString(2, getProperty("FreeAudit"));
			prep.setString(3, getProperty("FreeAudit"));
			prep.setString(4, getProperty("FreeAudit"));
			prep.addBatch();
			prep.setString(1, "QUERYAUDIT");
			prep.setString(2, getProperty("Queryaudit"));
			prep.setString(3, getProperty("Queryaudit"));
			prep.setString(4, getProperty("Queryaudit"));
			prep.addBatch();
			prep.setString(1, "IMPORTAUDIT");
			prep.setString(2, getProperty("Importaudit"));
			prep.setString(3, getProperty("Importaudit"));
			prep.setString(4, getProperty("Importaudit"));
			prep.addBatch();
			prep.executeBatch();
			prep.close();

			// The four grants run as one batch and give ADMINS both the AUDIT entry from the
			// 2.0.19 task and the three entries inserted just above.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "AUDIT");
			prep.addBatch();
			prep.setString(1, "ADMINS");
			prep.setString(2, "AVOIDAUDIT");
			prep.addBatch();
			prep.setString(1, "ADMINS");
			prep.setString(2, "QUERYAUDIT");
			prep.addBatch();
			prep.setString(1, "ADMINS");
			prep.setString(2, "IMPORTAUDIT");
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.31";
	}
}
