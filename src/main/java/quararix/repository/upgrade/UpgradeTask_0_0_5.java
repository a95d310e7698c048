/*
 * Widens the c_long column of t_systemconfig to CLOB(1000000000) on the DB2 family and reports
 * 0.0.6 as the version reached. Other database types succeed without any change. A SQLException is
 * logged and turned into a false result rather than thrown.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask {

	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#doUpgrade(java.sql.Connection, quararix.util.DBType)
	 */
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
		if(type==DBType.DB2||type==DBType.DB2_V9||type==DBType.DB2_400){
			changeClobLength(conn, "t_systemconfig", "c_long");
		}
		return true;
		}catch(SQLException ex){
			Logger.getLogger(this.getClass()).error(ex.getMessage(),ex);
		}
		return false;
	}
	/**
	 * Runs one ALTER ... SET DATA TYPE statement per column name through a single Statement; an
	 * empty columns list runs none.
	 */
	private void changeClobLength(Connection conn, String tableName,String... columns) throws SQLException{
		Statement stat = conn.createStatement();
		for(String column:columns){
			stat.executeUpdate("alter table "+tableName+" alter column "+column+" set data type CLOB(1000000000)");
		}
		stat.close();
	}
	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#getNewVersion()
	 */
	public String getNewVersion() {
		return "0.0.6";
	}

}
