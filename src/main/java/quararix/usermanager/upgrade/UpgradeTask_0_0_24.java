/*
 * Removes duplicate (c_roleid, c_funcid) rows from t_role_func in five steps, each in its own try
 * block with its own statement: create or reuse t_role_func_tmp, copy the distinct pairs into it,
 * empty t_role_func, copy the pairs back, then drop the temporary table. An SQLException in any
 * step, or while closing that step's statement, makes doUpgrade return false at once with nothing
 * logged, and the later steps do not run.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 对T_ROLE_FUNC表的(C_ROLEID, C_FUNCID)记录去重：先建以其为主键的临时表并存入无重复的记录，
 * 然后将主表中内容清空，再用临时表内无重复记录回填数据
 */
public class UpgradeTask_0_0_24 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_24.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement stmt  = null;			
			
		try {
			stmt  = conn.createStatement();
			sql = UpgradeHelper.getCreateSQL(type, "t_role_func_tmp"
					, new String[] {"c_roleid", "c_funcid"}
					, new ValueType[] {ValueType.STRING, ValueType.STRING}
					, new boolean[] {false, false}
					, new String[] {"c_roleid", "c_funcid"});
			// A T_ROLE_FUNC_TMP left by an earlier failed run is used again, with the pairs it
			// may hold, so a rerun can still refill T_ROLE_FUNC.
			if (!UpgradeHelper.isTableExists(conn, "t_role_func_tmp"))
				stmt.executeUpdate(sql);
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(stmt!=null) 
					stmt.close();
			}catch(SQLException e) {
				return false;
			}
		}
			
		try {
			stmt  = conn.createStatement();
			// The group by turns each repeated pair into a single row. For example, three rows of
			// ('R1','F1') become one row in the temporary table.
			sql = "insert into t_role_func_tmp(c_roleid, c_funcid) select c_roleid, c_funcid from t_role_func group by c_roleid, c_funcid";
			stmt.executeUpdate(sql); 
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e) {
				return false;
			}
		}
		
		try {
			stmt  = conn.createStatement();
			// This runs only after the copy has succeeded, so the distinct pairs are already held
			// in t_role_func_tmp before the originals are deleted.
			sql = "delete from t_role_func";
			stmt.executeUpdate(sql); 
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e) {
				return false;
			}
		}

		try {
			stmt  = conn.createStatement();
			// Only the two key columns are copied back into t_role_func.
			sql = "insert into t_role_func(c_roleid, c_funcid) select c_roleid, c_funcid from t_role_func_tmp";
			stmt.executeUpdate(sql); 
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e) {
				return false;
			}
		}
		
		try {
			stmt  = conn.createStatement();
			// The drop comes last, so if any earlier step fails the temporary table and its pairs
			// are still there for the existence check in the first step.
			sql = "drop table t_role_func_tmp";
			stmt.executeUpdate(sql); 
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
			}catch(SQLException e) {
				return false;
			}
		}
		
		return true;		
	}

	public String getNewVersion() {
		return "0.0.25";
	}

}
