/*
 * Removes duplicate rows from t_role_func in four ordered steps. The distinct (c_roleid, c_funcid)
 * pairs are copied into t_role_func_tmp, t_role_func is emptied, the pairs are copied back, and
 * the temporary table is dropped. t_role_func is deleted only after the copy has succeeded, so if
 * a later step fails the pairs are still held in the temporary table. doUpgrade returns false on
 * any SQLException and true otherwise.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_73 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_73.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement stmt = null;
		try {
            // 创建临时表
			stmt = conn.createStatement();
			// The create SQL is built for the given database type before the existence check, so
			// it is built even when the table is already there and the SQL is not run.
			sql = UpgradeHelper.getCreateSQL(type, "t_role_func_tmp",
					new String[] { "c_roleid", "c_funcid" },
					new ValueType[] { ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false }, new String[] { "c_roleid",
							"c_funcid" });
			// one left by an earlier failed run is used again, so a rerun can still refill t_role_func
			if (!UpgradeHelper.isTableExists(conn, "t_role_func_tmp"))
				stmt.executeUpdate(sql);
            stmt.close();
			
			// 拷贝到临时表
			stmt = conn.createStatement();
			// Grouping on both columns yields one row per distinct pair; for example, rows
			// (R1,F1), (R1,F1) and (R1,F2) become the two pairs (R1,F1) and (R1,F2).
			sql = "insert into t_role_func_tmp(c_roleid, c_funcid) select c_roleid, c_funcid from t_role_func group by c_roleid, c_funcid";
			stmt.executeUpdate(sql);
			stmt.close();
			
			// 清空t_role_func
			stmt = conn.createStatement();
			sql = "delete from t_role_func";
			stmt.executeUpdate(sql);
			stmt.close();
			
			// 恢复
			stmt = conn.createStatement();
			sql = "insert into t_role_func(c_roleid, c_funcid) select c_roleid, c_funcid from t_role_func_tmp";
			stmt.executeUpdate(sql);
			stmt.close();
			
			//删除临时表
			stmt = conn.createStatement();
			// Dropping the table last means that, after a successful run, a later run finds no
			// leftover table and creates a fresh one.
			sql = "drop table t_role_func_tmp";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			// A failure here leaves the temporary table in place, for a rerun to use.
			return false;
		} finally {
			// Closes a statement left open when an exception skipped its explicit close; on
			// success it closes an already closed statement, which JDBC treats as a no-op.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "2.0.74";
	}
}
