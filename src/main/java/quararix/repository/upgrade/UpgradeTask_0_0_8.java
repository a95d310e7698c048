/*
 * Creates the t_operationlog_type table, with c_id as its key column plus six more columns, and
 * moves the version to 0.0.9. UpgradeHelper builds the SQL for the given database type, and a
 * failure is logged and returned as false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_8 extends UpgradeTask {

	 public boolean doUpgrade(Connection conn, DBType type){
		 PreparedStatement ps=null;
		 try {			 
			 
			 // The three arrays are parallel: index i gives a column's name, value type and flag.
			 // So c_write_log and c_order are the INTEGER columns, and only c_id has the flag
			 // false.
			 String sql=UpgradeHelper.getCreateSQL(type, "t_operationlog_type", 
					 new String[]{"c_id","c_name","c_alias","c_desc","c_pid","c_write_log","c_order"},
						 new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.INTEGER,ValueType.INTEGER},
						 new boolean[]{false, true,true,true, true,true,true},
						 new String[]{"c_id"});
			 			 
			 ps=conn.prepareStatement(sql);
			 ps.execute();

			 return true;
		 }   
		 catch (SQLException ex) {
			 Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			 return false;			 
		 } finally{
			 try {
				 ps.close();
			 } catch (Exception e) {
			 }
		 }
	   }
	
	
	public String getNewVersion() {
		return "0.0.9";
	}

}
