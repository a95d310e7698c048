/*
 * Adds an ASCII c_status column to t_dataset_extract_mark. The SQL is built before the try block,
 * and the statement is closed in finally through the inherited closeDBObject. A SQLException is
 * logged and makes the result false.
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

public class UpgradeTask_2_2_100 extends UpgradeTask{

    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_100.class);

    public boolean doUpgrade(Connection conn, DBType type) {
    	String sql = UpgradeHelper.getAddColumnSQL(type, "t_dataset_extract_mark", "c_status", ValueType.ASCII, true);
    	Statement stat = null;
        try {
        	stat = conn.createStatement();
        	stat.executeUpdate(sql);
            
    		return true;
		} catch (SQLException ex) {
			log.error("Error", ex);
			return false;
		} finally {
			if (stat != null) {
				closeDBObject(null, stat);
			}
		}
    }

    public String getNewVersion() {
        return "2.2.101";
    }

}
