/*
 * Adds three string columns, c_usernames, c_useraliass and c_remoteips, to t_session in that order
 * through one Statement. Each generated statement is written to the debug log before it runs. A
 * failure stops the sequence at that point, the error is logged and the task returns false. The
 * finally block closes the statement if it is still open.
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
 * t_session表增加3个列c_usernames,c_useraliass,c_remoteips
 */
public class UpgradeTask_2_2_1 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_1.class);
    
    public boolean doUpgrade(Connection conn, DBType type) {
    	Statement stat=null;
        try {
        	stat = conn.createStatement();
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_session", "c_usernames", ValueType.STRING,true);
            log.debug(sql);
			stat.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_session", "c_useraliass", ValueType.STRING,true);
            log.debug(sql);
			stat.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_session", "c_remoteips", ValueType.STRING,true);
            log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			// Nulling after the close tells the finally block there is nothing left to close.
			stat = null;
            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        } finally {
        	try {
    			if(stat != null)
    				stat.close();
    		} catch (SQLException ignored) {}        	
        }
    }

    public String getNewVersion() {
        return "2.2.2";
    }
}
