/*
 * Rewrites the c_standby text of one t_parameter row, found by its fixed id, into a union query. A
 * select by that id runs first, and if no row comes back the task returns true with nothing
 * changed. A SQL error is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_27 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_27.class);

	public UpgradeTask_2_0_27() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn.prepareStatement("select * from t_parameter where c_paramid=?");
			//查询是否为已安装的知识库，如果是则需要更新其查询语句，否则不需要更新。
			prep.setString(1,  "PARAM.SYSTEM知识库.SYSTEM操作日志类型");
			ResultSet rs = prep.executeQuery();
			if (!rs.next()) {
				rs.close();
				prep.close();
				prep = null;
				return true;
			}
			// prep is never null on this path, so the select statement is always closed before the
			// variable is reused.
			if (prep != null)
				prep.close();
				
			prep = conn.prepareStatement("update t_parameter set c_standby=? where c_paramid='PARAM.SYSTEM知识库.SYSTEM操作日志类型'");
			// The stored value is itself a query. It returns one constant row, aliased with the
			// All property text and named ALL, followed by each distinct t_operationlog type used
			// as both its alias and its name.
			prep.setString(1, "select '" + getProperty("All") + "' as Alias, 'ALL' as Name from t_test union select distinct c_type, c_type from t_operationlog");

			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.28";
	}
}
