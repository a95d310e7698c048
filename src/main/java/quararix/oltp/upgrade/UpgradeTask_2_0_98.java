/*
 * Adds a c_id column to t_session and then makes it the table's primary key, running both
 * statements in that order on one Statement. A SQLException from either step is logged, and the
 * task returns false. The finally block closes the statement and ignores any error from the close.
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

/**
 * t_session表增加一列主键c_id
 */
public class UpgradeTask_2_0_98 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_0_98.class);
    
    public boolean doUpgrade(Connection conn, DBType type) {
    	Statement stat=null;
        try {
        	//1,增加一个c_id列,改为主键
        	String sql = UpgradeHelper.getAddColumnSQL(type, "t_session","c_id", ValueType.STRING, false);
        	stat = conn.createStatement();
        	stat.executeUpdate(sql);
        	// This runs only after the column is added, since the key refers to c_id.
        	sql=UpgradeHelper.getAddPrimaryKeySQL(type, null, "t_session", new String[]{"c_id"});
        	stat.executeUpdate(sql);
            return true;
        } catch (SQLException e) {
            log.error("Error",e);
            return false;
        }
        finally{
        	try{
	        	if(stat!=null)
	        	{
	        		stat.close();
	        	}
        	}catch(SQLException ignored) {}
        }
    }

    public String getNewVersion() {
        return "2.0.99";
    }
}
