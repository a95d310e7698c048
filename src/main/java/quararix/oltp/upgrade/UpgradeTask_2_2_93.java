/*
 * Adds two nullable columns to t_bizattr, a string c_orderby and an ASCII c_orderby_settings,
 * through one statement that the finally block releases.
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

public class UpgradeTask_2_2_93 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_93.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        try
        {
            stat = conn.createStatement();
            //添加自定义维度排序字段
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_bizattr", "c_orderby", ValueType.STRING, true);
            stat.executeUpdate(sql);
            
          //添加自定义维度排序范围字段
            sql = UpgradeHelper.getAddColumnSQL(type, "t_bizattr", "c_orderby_settings", ValueType.ASCII, true);
            stat.executeUpdate(sql);
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally {
            closeDBObject(null, stat);
        }
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.94";
    }
}
