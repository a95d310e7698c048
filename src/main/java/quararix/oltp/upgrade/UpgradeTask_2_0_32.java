/*
 * Deletes the resource audit query view and its report by fixed ids, then adds four nullable
 * string columns to t_resaudit: resource alias, resource type, requester alias and auditor alias.
 * The deletes use PreparedStatements and the four column adds share one Statement. Any SQL error
 * skips the remaining steps, is logged and returns false.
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

public class UpgradeTask_2_0_32 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_32.class);

	public UpgradeTask_2_0_32() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			// A delete that matches no row is not an error, so this step still succeeds where the
			// view or report was never stored.
			prep = conn.prepareStatement("delete from t_bizview where c_viewid=?");
			prep.setString(1, "SYSTEM资源审核查询");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("delete from t_report where c_reportid=?");
			prep.setString(1, "SYSTEM资源审核查询报表");
			prep.executeUpdate();
			prep.close();

			Statement stmt = conn.createStatement();
			// The helper builds each add-column statement for the given database type, and the
			// four statements run one after another on the same Statement.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_resaudit", "c_resalias", ValueType.STRING, true);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_resaudit", "c_restype", ValueType.STRING, true);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_resaudit", "c_requseralias", ValueType.STRING, true);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_resaudit", "c_audituseralias", ValueType.STRING, true);
			stmt.executeUpdate(sql);
			stmt.close();

			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.33";
	}
}
