/*
 * Adds a STRING-typed c_aggregationmode column to t_bizattr when UpgradeHelper reports it missing.
 * It then sets the column to 'none' on every row of the table. Any SQLException is logged with the
 * target version and turns into false, and the finally block closes whatever statement prep still
 * holds.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_58 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_58.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        String tableName = "t_bizattr";
        String columnName = "c_aggregationmode";
        PreparedStatement prep = null;
        String sql = null;
        try{
            if(!UpgradeHelper.isFieldExists(conn, tableName, columnName)){
                sql = UpgradeHelper.getAddColumnSQL(type, tableName, columnName, ValueType.STRING, true);
                prep = conn.prepareStatement(sql);
                LOG.debug(sql);
                prep.execute();
                prep.close();
                // After this, prep is null unless the update below gets prepared, which is the
                // only statement finally needs to close.
                prep = null;
            }
            
            // The same value goes to all rows regardless of whether the column was just created; a
            // rerun resets every row to 'none' again.
            sql = "update "+tableName+" set "+columnName+"='none'";
            prep = conn.prepareStatement(sql);
            prep.execute();
            return true;
        }catch (SQLException e){
            LOG.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }finally{
            closeDBObject(null, prep);
        }
    }

    @Override
    public String getNewVersion() {
        return "2.2.59";
    }

}
