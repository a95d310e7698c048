/*
 * Inserts three report function entries into t_funclist and grants each of them to every role in
 * t_role, targeting version 2.0.36. The function rows go in first, so the t_role_func rows added
 * afterwards refer to ids that already exist. Any SQLException is logged and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 功能：报表升级任务
 */
public class UpgradeTask_2_0_35 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_35.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			//添加报表相关的3个权限
			PreparedStatement prep = conn.prepareStatement(
				"insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?,?,?,?)");
			prep.setString(1, "REPORT");
			prep.setString(2, getProperty("Report"));
			prep.setString(3, getProperty("Report"));
			prep.setString(4, getProperty("Report"));
			// addBatch captures the current parameter values, so the one statement can be refilled
			// for the next row. Only REPORTEXPORT uses a different key for its description.
			prep.addBatch();
			prep.setString(1, "REPORTEXPORT");
			prep.setString(2, getProperty("Export"));
			prep.setString(3, getProperty("Export"));
			prep.setString(4, getProperty("ExportReportData"));
			prep.addBatch();
			prep.setString(1, "REPORTANALYZE");
			prep.setString(2, getProperty("ExcelAnalysis"));
			prep.setString(3, getProperty("ExcelAnalysis"));
			prep.setString(4, getProperty("ExcelAnalysis"));
			prep.addBatch();
			// All three inserts are sent in one batch; a failure raises an SQLException that is
			// caught below.
			prep.executeBatch();
			prep.close();
			
			//给所有角色授权
			PreparedStatement prep2 = conn.prepareStatement("select c_roleid from t_role");
			ResultSet rs = prep2.executeQuery();
			// Three grant rows are queued per role: for example, 4 roles give 12 inserts. With no
			// roles, nothing is queued.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			while(rs.next()){
				String roleId = rs.getString(1);
				prep.setString(1, roleId);
				prep.setString(2, "REPORT");
				prep.addBatch();
				prep.setString(1, roleId);
				prep.setString(2, "REPORTEXPORT");
				prep.addBatch();
				prep.setString(1, roleId);
				prep.setString(2, "REPORTANALYZE");
				prep.addBatch();
			}
			rs.close();
			prep2.close();
			// The role query is closed first, and then all the grants are sent together in one
			// batch.
			prep.executeBatch();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.36";
	}

}
