/*
 * Adds c_user and c_password string columns to t_sessionconfig, logging each generated statement
 * at debug level before running it. Both ALTER statements share one Statement, so if the first one
 * fails the second is not attempted and the task returns false. The 2.2.10 task later reads these
 * two columns and folds them into JSON.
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
 * 会话配置表增加c_user和c_password列
 */
public class UpgradeTask_2_1_102 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_1_102.class);
    
    public boolean doUpgrade(Connection conn, DBType type) {
    	Statement stat=null;
        try {
        	stat = conn.createStatement();
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_sessionconfig", "c_user", ValueType.STRING,true);
            log.debug(sql);
			stat.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_sessionconfig", "c_password", ValueType.STRING,true);
            log.debug(sql);
			stat.executeUpdate(sql);		
			stat.close();
			// Nulled so that the finally block skips a second close.
			stat = null;
            return true;
        } catch (SQLException e) {
            log.error("Error",e);
            return false;
        }
        finally
    	{
    		try {
    			if(stat != null)
    				stat.close();
			} catch (SQLException e) {
			}
    	}
    }

    public String getNewVersion() {
        return "2.2.1";
    }
}
