/*
 * Removes the BROWSE_FLEXIBLEREPORT_ANALYZEINEXCEL function, first from t_role_func and then from
 * t_funclist. Each delete is sent as a batch of one entry. An SQLException is logged and returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_60 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_60.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        try {
                // Role links are removed before the function entry itself, so no t_role_func row
                // is left pointing at a deleted function id.
                PreparedStatement prep = conn.prepareStatement("delete from t_role_func where c_funcid=?");
                // toUpperCase leaves this already upper-case literal unchanged.
                prep.setString(1, "BROWSE_FLEXIBLEREPORT_ANALYZEINEXCEL".toUpperCase());
                prep.addBatch();
                prep.executeBatch();
                prep.close();
                
                prep = conn.prepareStatement("delete from t_funclist where c_funcid=?");
                prep.setString(1, "BROWSE_FLEXIBLEREPORT_ANALYZEINEXCEL".toUpperCase());
                prep.addBatch();
                prep.executeBatch();
                prep.close();
            return true;
        } catch (SQLException e) {
            LOG.error("Error", e);
            return false;
        }
    }

    @Override
    public String getNewVersion() {
        return "2.2.61";
    }

}
