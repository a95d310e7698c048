/*
 * Creates the t_fileresource table, keyed on c_id, with c_content typed ASCII and the other
 * columns typed as strings. On success the statement is closed and set to null, so the finally
 * block closes it only when an exception left it open. A close failure in that block is ignored.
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
 * 新增文件资源表
 *
 */
public class UpgradeTask_2_1_101 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_1_101.class);

    public boolean doUpgrade(Connection conn, DBType type) {
    	Statement stat=null;
        try {
        	// The flags align with the columns by position: c_alias, c_desc and c_setting are
        	// true, and c_id, c_name, c_type, c_content and c_orgname are false.
        	String sql = UpgradeHelper.getCreateSQL(
        			type,
        			"t_fileresource",
        			new String[]{"c_id","c_name","c_alias","c_type","c_content", "c_desc", "c_setting", "c_orgname"},
        			new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.STRING},
        			new boolean[]{false,false,true,false,false, true, true, false},
        			new String[]{"c_id"});

			stat = conn.createStatement();
			stat.executeUpdate(sql);
			stat.close();
			// Setting the variable to null stops the finally block from closing the statement a
			// second time.
			stat=null;
            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        } finally{
        	try {
    			if(stat != null)
    				stat.close();
    		} catch (SQLException ignored) {}        	
        }        
    }


    public String getNewVersion() {
        return "2.1.102";
    }

}
