/*
 * Makes three changes for the operation log, run in order on one Statement. The EXECUTE_SQL row of
 * t_operationlog_type gets c_write_log 0. t_operationlog gains c_has_more if a probe select on
 * that column fails. Then t_operationlog_detail is created. An SQLException in any of these steps
 * is logged and gives false, and the finally block closes the Statement on every path.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_10 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_10.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try{
			stat = conn.createStatement();
			String sql = "";
			sql = "update t_operationlog_type set c_write_log = 0 where c_id = 'EXECUTE_SQL'";
			log.debug(sql);
			stat.executeUpdate(sql);
			
			boolean isHasMoreFieldExist = false;
			try {
				// The probe reuses stat. Its SQLException is caught here, so a missing column
				// marks the field absent instead of aborting the upgrade.
				stat.executeQuery("select c_has_more from t_operationlog").close();
				isHasMoreFieldExist = true;
			}catch(SQLException ex){
				isHasMoreFieldExist = false;
			}
			
			if (!isHasMoreFieldExist){
				sql = UpgradeHelper.getAddColumnSQL(type, "t_operationlog", "c_has_more", ValueType.INTEGER, true);
				log.debug(sql);
				stat.executeUpdate(sql);
			}
			
			// Only c_id is flagged false, and it is also the key. c_value is ASCII and c_order is
			// INTEGER.
			sql = UpgradeHelper.getCreateSQL(type, "t_operationlog_detail", new String[] { "c_id", "c_name", "c_type", "c_value", "c_order", "c_log_id" },
					new ValueType[] { ValueType.STRING,ValueType.STRING, ValueType.STRING, ValueType.ASCII,ValueType.INTEGER, ValueType.STRING},
					new boolean[] {false, true, true, true, true, true}, new String[] {"c_id"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// stat is closed here and again in finally, and under JDBC closing a Statement that is
			// already closed has no effect.
			stat.close();
		}catch(SQLException ex){
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		}finally{
			try{if(stat!=null) stat.close();}catch(Exception e){}
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.11";
	}	
}
