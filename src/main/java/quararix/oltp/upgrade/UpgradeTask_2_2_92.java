/*
 * Adds a nullable string c_drivercatalog column to t_datasource if it is missing, then reorganizes
 * that table, reporting version 2.2.93.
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

public class UpgradeTask_2_2_92 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_91.class);

    // 1.修改表字段
    // 2.执行对表t_datasource的reorg操作
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        try
        {
            // The existence check lets a rerun skip the add, but callReorg still runs every time.
            // UpgradeTask_2_2_94 fills this column, so it depends on the column being present.
            if(!UpgradeHelper.isFieldExists(conn, "t_datasource", "c_drivercatalog")) {
                String addProcDefine =  UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_drivercatalog", ValueType.STRING, true);
                prep = conn.prepareStatement(addProcDefine);
                prep.execute();
                prep.close();
                prep = null;
            }
            // An SQLException from the reorg is handled like a failed column add: it is logged and
            // false is returned.
            callReorg(conn, type, "t_datasource");
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally {
            closeDBObject(null, prep);
        }
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.93";
    }
}
