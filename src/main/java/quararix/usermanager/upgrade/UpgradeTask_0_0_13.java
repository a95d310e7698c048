/*
 * Creates index T_GRP_IDX on t_group.c_orgid, using SQL that UpgradeHelper builds for the given
 * database type. Unlike the column-adding tasks, this one does not first check whether the index
 * exists. Any error from execute is logged and makes the method return false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_13 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_13.class);

    public boolean doUpgrade(Connection conn, DBType type) {
    	try {
            String sql = UpgradeHelper.getAddIndexSQL(type, "t_group", "T_GRP_IDX", "c_orgid");
            log.debug(sql);
        	Statement st = null;
            st = conn.createStatement();
            // execute is enough here because this DDL returns no row count that the method needs.
            st.execute(sql);
            st.close();
            return true;
    	} catch (SQLException e) {
    		log.error("Error", e);
            return false;
    	}
    }

    public String getNewVersion() {
        return "0.0.14";
    }
}
