/*
 * Only on DB2, DB2_V9 or DB2_400 does this task widen a fixed list of text columns in fifteen
 * tables to CLOB(1000000000). Any other database type does no work and returns true. The tables
 * are altered one after another, and the first SQLException stops the rest, is logged, and makes
 * the method return false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_48 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		
		try{
			// Only these three DBType values run the ALTER statements; for every other value the
			// method returns true without touching the schema.
			if(type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400){
				changeClobLength(conn, "t_bizattr", "c_expression", "c_condition");
				changeClobLength(conn, "t_bizview", "c_viewdefine");
				changeClobLength(conn, "t_calcfield", "c_fieldexp", "c_condition");
				changeClobLength(conn, "t_exceltemplate", "c_exceltemplate", "c_exceldefine");
				changeClobLength(conn, "t_filter", "c_filterexp");
				changeClobLength(conn, "t_jumprule", "c_matcher", "c_display", "c_action");
				changeClobLength(conn, "t_parameter", "c_standby", "c_default", "c_compdefine", "c_root");
				changeClobLength(conn, "t_portal", "c_content");
				changeClobLength(conn, "t_report", "c_content", "c_storedresult");
				changeClobLength(conn, "t_rowpermission", "c_expression");
				changeClobLength(conn, "t_scheduletask", "c_scheduletaskdefine");
				changeClobLength(conn, "t_tablelink", "c_expression");
				changeClobLength(conn, "t_tablelinkview", "c_viewdefine", "c_tablelist");
				changeClobLength(conn, "t_transformrule", "c_transformrule");
				changeClobLength(conn, "t_urllink", "c_url", "c_setting");
			}
		}
		catch(SQLException ex){
			Logger.getLogger(getClass()).error(ex.getMessage(),ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds one ALTER TABLE ... ALTER COLUMN ... SET DATA TYPE statement per column by string
	 * concatenation and runs it on a single shared Statement. For example, ("t_portal",
	 * "c_content") runs one statement, and a call with no columns creates and closes the Statement
	 * without executing anything.
	 */
	private void changeClobLength(Connection conn,String tableName,String... columns) throws SQLException{
		Statement stat = conn.createStatement();
		for (String column:columns)
		{
			stat.executeUpdate("alter table "+tableName+" alter column "+column+" set data type CLOB(1000000000)");
		}
		stat.close();
	}

	@Override
	public String getNewVersion() {
		return "2.0.49";
	}

}
