/*
 * Rebuilds the c_detail column of t_operationlog as ValueType.ASCII while keeping its data, by
 * copying through a temporary column. The steps are: add c_detail_temp, copy c_detail into it,
 * drop c_detail, add c_detail again, copy back, and drop c_detail_temp. The steps must run in this
 * order, since each depends on the columns the previous one left. Each DDL or update runs on its
 * own PreparedStatement, while a shared Statement issues the DB2_V9 reorg calls. An SQLException
 * at any step is logged and gives false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_13 extends UpgradeTask{
	public boolean doUpgrade(Connection conn, DBType type) {
		
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		PreparedStatement ps5 = null;
		PreparedStatement ps6 = null;
		Statement stmt = null;
		try {
			//1 Add field c_detail_temp
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_operationlog", "c_detail_temp", ValueType.ASCII, true);
			stmt = conn.createStatement();
			ps1 = conn.prepareStatement(sql);
			ps1.executeUpdate();
			// On DB2_V9 the table is reorganized through SYSPROC.ADMIN_CMD after every change,
			// before the next statement touches it.
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
			
			//2 Update field c_detail_temp value
			sql = "update t_operationlog set c_detail_temp = c_detail ";
			ps2 = conn.prepareStatement(sql);
			// Every row's value is copied, and the old column is dropped only after this update
			// has succeeded.
			ps2.executeUpdate();
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
			
			//3 Drop field c_detail
			sql = UpgradeHelper.getDropColumnSQL(type, "t_operationlog", "c_detail");
			ps3 = conn.prepareStatement(sql);
			ps3.executeUpdate();
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
			
			//4 Add field c_detail
			sql = UpgradeHelper.getAddColumnSQL(type, "t_operationlog", "c_detail", ValueType.ASCII, true);
			ps4 = conn.prepareStatement(sql);
			ps4.executeUpdate();
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
			//5 Update c_detail value
			sql = "update t_operationlog set c_detail = c_detail_temp ";
			ps5 = conn.prepareStatement(sql);
			ps5.executeUpdate();
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
			//6 Drop c_detail_temp field
			sql = UpgradeHelper.getDropColumnSQL(type, "t_operationlog", "c_detail_temp");
			ps6 = conn.prepareStatement(sql);
			ps6.executeUpdate();
			if(type == DBType.DB2_V9){
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table t_operationlog')";
				stmt.executeUpdate(sql);
			}
		} catch (SQLException e) {
		    Logger.getLogger(this.getClass()).error("upgrade failed", e);
		    return false;
		}finally{
			// Each close has its own try, so one failing close does not stop the others.
			try{if(ps1!=null) ps1.close();}catch(Exception e){}
			try{if(ps2!=null) ps2.close();}catch(Exception e){}
			try{if(ps3!=null) ps3.close();}catch(Exception e){}
			try{if(ps4!=null) ps4.close();}catch(Exception e){}
			try{if(ps5!=null) ps5.close();}catch(Exception e){}
			try{if(ps6!=null) ps6.close();}catch(Exception e){}
			try{stmt.close();}catch(Exception e){}
		}
		
		return true;
	}
	
	public String getNewVersion(){
		return "0.0.14";
	}
}
