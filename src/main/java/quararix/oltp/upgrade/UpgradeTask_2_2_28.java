/*
 * Upgrade step that deletes orphaned t_restree rows, meaning rows whose non-null c_pid matches no
 * existing c_resid. The SQL depends on the database type. MySQL goes through a scratch table named
 * t_restree_temp. Sybase, MSSQL and the two GBASE types use a NOT IN delete, and every other type
 * uses a correlated NOT EXISTS delete. Any SQLException is logged and returns false.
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

public class UpgradeTask_2_2_28 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_28.class);
	
	public boolean doUpgrade(Connection conn,DBType dbtype)
	{
		try{
			PreparedStatement prep = null;
			// MySQL does not allow a delete to select from the table it is modifying, so the
			// orphan ids are first copied into a separate table.
			if(dbtype == DBType.MYSQL){
				
				Statement stmt = null;
				// Drops any t_restree_temp left over from an earlier run. If the select throws
				// because the table is absent, the catch only closes the statements and execution
				// continues to the create.
				try{
					stmt = conn.createStatement();
					stmt.executeQuery("select * from t_restree_temp");
					stmt.close();
					prep = conn.prepareStatement("drop table t_restree_temp");
					prep.executeUpdate();
					prep.close();
				}catch(SQLException e){
					if(stmt != null){
						stmt.close();
					}
					if(prep != null){
						prep.close();
					}
				}
				String sql = UpgradeHelper.getCreateSQL(dbtype, "t_restree_temp", new String[]{"c_resid"}, new ValueType[]{ValueType.STRING}, new boolean[]{false}, new String[]{"c_resid"});
				prep = conn.prepareStatement(sql);
				prep.executeUpdate();
				prep.close();
				// Example: a row with c_pid 'X' is copied when no row has c_resid 'X'. Rows with a
				// null c_pid are never copied.
				prep = conn.prepareStatement("insert into t_restree_temp select c_resid from t_restree b where not exists  (select a.c_resid from t_restree a where a.c_resid = b.c_pid) and b.c_pid is not null");
				prep.executeUpdate();
				prep.close();
				
				// Each statement makes a single pass, so a child of a row deleted here is not
				// itself chosen by that same statement.
				prep = conn.prepareStatement("delete from t_restree where c_resid in (select c_resid from t_restree_temp)");
				prep.executeUpdate();
				prep.close();
				
				// The scratch table is dropped so the next run starts without it.
				prep = conn.prepareStatement("drop table t_restree_temp");
				prep.executeUpdate();
				prep.close();
			}else if(dbtype == DBType.SYBASE || dbtype == DBType.MSSQL || dbtype == DBType.GBASE8T || dbtype == DBType.GBASE8S_V84){
				prep = conn.prepareStatement("delete from t_restree where c_pid not in (select c_resid from t_restree) and c_pid is not null");
				prep.executeUpdate();
				prep.close();
			}else{
				prep = conn.prepareStatement("delete from t_restree b where not exists  (select a.c_resid from t_restree a where a.c_resid = b.c_pid) and b.c_pid is not null");
				prep.executeUpdate();
				prep.close();
			}
			return true;
		}catch(SQLException e){
			log.error("Error", e);
			return false;
		}
	}
	
	@Override
	public String getNewVersion() {

		return "2.2.29";
	}

}
