/*
 * Creates the t_extract_table table with a required string key c_id, a nullable string c_tableName
 * and a required datetime c_time, reporting version 2.2.96.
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

public class UpgradeTask_2_2_95 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_81.class);

    // 1.添加表t_extract_table
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try
        {
            Statement stat = conn.createStatement();
            //创建抽取关系表
            String tableName = "t_extract_table";
            String[] columnNames = { "c_id", "c_tableName", "c_time" };
            ValueType[] types = { ValueType.STRING, ValueType.STRING, ValueType.DATETIME };
            // The nullable flags line up with columnNames by position, so c_id and c_time are
            // declared not nullable. primaryKeys names the key column separately.
            boolean[] nullable = {false, true, false };
            String[] primaryKeys = { "c_id" };
            String sql = UpgradeHelper.getCreateSQL(type, tableName, columnNames, types, nullable, primaryKeys);
            // The create runs without checking for an existing table. Any SQLException is logged
            // and the task returns false.
            stat.execute(sql);
            
            stat.close();
            return true;
        
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion()	 + " fail.", e);
            return false;
        }
        
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.96";
    }
}
