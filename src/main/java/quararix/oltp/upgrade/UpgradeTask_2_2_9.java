/*
 * Adds an ASCII-typed, nullable c_extended column to t_myfavorite and reports version 2.2.10 on
 * success.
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

public class UpgradeTask_2_2_9 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_9.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type)
    {
        try
        {
            Statement stat = conn.createStatement();
            // Unlike the later tasks, there is no existence check before the add. Any SQLException
            // from the add or the close is logged and turned into a false result.
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_myfavorite", "c_extended", ValueType.ASCII, true);
            stat.executeUpdate(sql);
            
            stat.close();
            return true;
        }
        catch (SQLException e)
        {
            log.error("Error", e);
            return false;
        }
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.10";
    }
}
