/*
 * Adds a STRING-typed c_quote_string column to t_datasource when UpgradeHelper reports it missing,
 * and otherwise does nothing, so a rerun still returns true. An SQLException is logged with the
 * target version and yields false.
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

public class UpgradeTask_2_2_62 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_62.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        Statement stat = null;
        try {
            // 增加c_quote_string列
            boolean exist = UpgradeHelper.isFieldExists(conn, "t_datasource", "c_quote_string");
            if (!exist) {
                String sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_quote_string", ValueType.STRING, true);
                // stat is created only on this path; on the skip path it stays null when it
                // reaches the closeDBObject call in finally.
                stat = conn.createStatement();
                stat.executeUpdate(sql);
            }
            return true;
        } catch (SQLException e) {
            LOG.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }finally{
            closeDBObject(null, stat);
        }
    }

    @Override
    public String getNewVersion() {
        return "2.2.63";
    }

}
