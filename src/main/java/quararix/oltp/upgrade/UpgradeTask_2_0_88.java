/*
 * Deletes t_restree rows whose c_pid names a c_resid that is not in the table, with SQL chosen by
 * database type. MySQL goes through a helper table t_restree_temp, Sybase, MSSQL and the two GBase
 * types use NOT IN, and every other type uses a correlated NOT EXISTS delete. Every branch keeps
 * rows whose c_pid is null. Reports 2.0.89.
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

public class UpgradeTask_2_0_88 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_88.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			if(type == DBType.MYSQL){
				//先把父节点不存在的记录放入临时表，再据此删除
				PreparedStatement prep = null;
				Statement stmt = null;
				// Probes for a leftover t_restree_temp: if the SELECT succeeds the table is
				// dropped, and if it fails the exception is swallowed after closing, so the CREATE
				// below starts with no such table.
				try {
					stmt = conn.createStatement();
					stmt.executeQuery("select * from t_restree_temp");
					stmt.close();
					prep = conn.prepareStatement("drop table t_restree_temp");
					prep.executeUpdate();
					prep.close();
				} catch (SQLException e) {
					if(stmt != null)
						stmt.close();
					if(prep != null)
						prep.close();
				}
				// Builds a one-column table holding string ids in c_resid.
				String sql = UpgradeHelper.getCreateSQL(type, "t_restree_temp", new String[]{"c_resid"}, 
						new ValueType[]{ValueType.STRING}, 
						new boolean[]{false}, new String[]{"c_resid"});
				prep = conn.prepareStatement(sql);
				prep.executeUpdate();
				prep.close();
				
				// Example: A has a null pid, B has pid X where X does not exist, and C has pid B;
				// only B is copied and then deleted, while C stays because the check is made once.
				prep = conn.prepareStatement("insert into t_restree_temp select c_resid from t_restree b where not exists " +
				" (select a.c_resid from t_restree a where a.c_resid = b.c_pid) and b.c_pid is not null");
				prep.executeUpdate();
				prep.close();
				
				prep = conn.prepareStatement("delete from t_restree where c_resid in (select c_resid from t_restree_temp)");
				prep.executeUpdate();
				prep.close();
				
				prep = conn.prepareStatement("drop table t_restree_temp");
				prep.executeUpdate();
				prep.close();
				
			}else if(type == DBType.SYBASE || type == DBType.MSSQL ||
					type == DBType.GBASE8T || type == DBType.GBASE8S_V84){
				// This is the same orphan test as the other branches, written with NOT IN instead
				// of NOT EXISTS.
				PreparedStatement prep = conn.prepareStatement("delete from t_restree where c_pid not in (select c_resid from t_restree) and c_pid is not null");
				prep.executeUpdate();
				prep.close();	
			}
			else{
				PreparedStatement prep = conn.prepareStatement("delete from t_restree b where not exists " +
					" (select a.c_resid from t_restree a where a.c_resid = b.c_pid) and b.c_pid is not null");
				prep.executeUpdate();
				prep.close();
			}
			return true;
		}
		catch(SQLException ex){
			// An SQL failure in any branch, including one thrown while closing in the probe's
			// catch, is logged and returned as false.
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.89";
	}

}
